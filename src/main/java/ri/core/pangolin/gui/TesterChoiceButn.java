/*
 * A button that stands for one changer. Its text combines the changer's label parameter, name and
 * value. Its text colour marks the changer's type while unselected; when selected it shows the
 * default foreground on light gray. getChangerModel hands the changer to tables that accept
 * dropped buttons.
 */
package ri.core.pangolin.gui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JButton;

import ri.core.pangolin.model.RiChgr;
import ri.core.pangolin.model.RiChgr_Math;
import ri.core.pangolin.model.RiChgr_Meas;
import ri.core.pangolin.model.RiChgr_State;

public class TesterChoiceButn
	extends JButton
	implements ChgrButnBase_ {
	
	private RiChgr _model;
	private static TesterChoiceButnExpandPanel _expandPnl;
	private Color _kindColor;
	private Color _defaultFgColor;
	private Color _defaultBgColor;
	
	

	public TesterChoiceButn(RiChgr chgr) {
		// The superclass call must come first, so the text is built from chgr before _model is
		// assigned.
		super(chgr.getParam("label","") + " " + chgr.getTheName() + ": " + chgr.getTheValue());
		init();
		_model = chgr;
		setToolTipText(_model.getParam("help"));
		// Types are tested in this order and the first match wins: RiChgr_State red, RiChgr_Meas
		// blue, RiChgr_Math orange, any other green.
		if (chgr instanceof RiChgr_State) {
			_kindColor = Color.red;
		} else if (chgr instanceof RiChgr_Meas) {
			_kindColor = Color.blue;
		} else if (chgr instanceof RiChgr_Math) {
			_kindColor = Color.orange;
		} else {
			_kindColor = Color.green;
		}
	}
	
	private void init() {
		// Captured straight after the superclass constructor, before this class changes any
		// colour, so these are the look-and-feel defaults.
		_defaultFgColor = getForeground();
		_defaultBgColor = getBackground();
	}
	
	public RiChgr getChangerModel() {
		return _model;
	}

	
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The colours used at each paint follow isSelected().
		if (isSelected()) {
			setForeground(_defaultFgColor);
			setBackground(Color.lightGray);
		} else {
			setForeground(_kindColor);
			setBackground(_defaultBgColor);
		}
	}
	

}
