/*
 * Hosts child widgets in a JPanel whose layout is picked by "layout" messages: the default
 * RtPanelLayout, a wrapping flow, or a grid. Each added child goes in through its scroll pane when
 * it has one, with its frame ratio as the layout constraint, while a menu child becomes the pane's
 * menu instead. A "singleselect" message makes later button children share one ButtonGroup, so at
 * most one of them is selected.
 */
package ri.core.rtpanel;

import java.awt.GridLayout;
import java.awt.LayoutManager;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ri.core.panel.Emit;
import ri.core.panel.WrapLayout;
import ri.core.util.Csv;

public class RtWidget_GroupPane extends RtWidget_ {

	/**
	 * Only buttons added while _singleSelect is true join this group, because the flag is read at
	 * add time, so "singleselect" must arrive before the children are added.
	 */
	private ButtonGroup _butnGroup = new ButtonGroup();
	private AbstractButton _lastButton = null;
	boolean _singleSelect = false;

	//--------------------------------------------------------------------------------
	// Construction
	//--------------------------------------------------------------------------------

	protected RtWidget_GroupPane(RtPanel rtPanel) {

		super(rtPanel, "GroupPane");

		JPanel pnl = new JPanel(new RtPanelLayout());
		setGuiComponent(pnl);
	}

	//--------------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------------

	@Override
	public boolean isSingleSelectPane() {
		return _singleSelect;
	}
	public AbstractButton getlastSelection() { return _lastButton; }
	public void setlastSelection(AbstractButton butn) { _lastButton = butn; }

	@Override
	public void addWidgetComponent(RtWidget_ childWidget) {

		if (childWidget instanceof RtWidget_Menu) {
			setMenuWidget((RtWidget_Menu) childWidget);
		} else {
			JComponent comp = childWidget.getGuiComponent();
			JScrollPane spane = childWidget.getScrollPane();
			if (_singleSelect && comp instanceof AbstractButton) {
				_butnGroup.add((AbstractButton) comp);				
			}
			String frameRatio = childWidget.getFrameRatio();			
			// The frame ratio goes through add(String, Component), which passes it to the layout
			// manager as the constraint name; a null ratio is still added and then warned about.
			getGuiComponent().add(frameRatio, (spane == null) ? comp : spane);
			if (frameRatio == null) {
				Emit.out("Warning: "+childWidget._widgetDescription+" placed inside of " +_widgetDescription+ " w/o layout info (i.e. frameRatio)");
			}
		}
	}

	//--------------------------------------------------------------------------------
	// Message handling
	//--------------------------------------------------------------------------------

	@Override
	protected boolean parseSubMsg(String cmd, String val) {

		if (cmd.equals("singleselect")) {
			if (val.equalsIgnoreCase("true")) {
				_singleSelect = true;
			} else {
				_singleSelect = false;
			}

			return true;
		}

		if (cmd.equals("layout")) {
			JPanel jpanel = (JPanel) getGuiComponent();
			LayoutManager layout = jpanel.getLayout();
			val = val.toLowerCase();

			// Default and flow keep the current manager when it already has that type, so its
			// settings survive; an unrecognized value leaves the layout alone but is still
			// consumed.
			if (val.equalsIgnoreCase("default")) {
				if (!(layout instanceof RtPanelLayout))
					jpanel.setLayout(new RtPanelLayout());
			}
			else if (val.equalsIgnoreCase("flow")) {
				if (!(layout instanceof WrapLayout))
					jpanel.setLayout(new WrapLayout());
			}
			else if (val.startsWith("grid")) {
				int rows = 0;
				int cols = 0;
				// A gap of -1 means none was given, and if only hgap is given vgap copies it, so
				// parts "grid","3","2","5" produce GridLayout(3, 2, 5, 5).
				int hgap = -1;
				int vgap = -1;
				String[] parts = Csv.toArray(val, '\u001E');
				int partCount = (parts == null) ? 0 : parts.length;
				if (partCount > 1) rows = intFor(parts[1], 0);
				if (partCount > 2) cols = intFor(parts[2], 0);
				if (partCount > 3) hgap = intFor(parts[3], 0);
				if (partCount > 4) vgap = intFor(parts[4], 0);
				GridLayout gridLayout = null;
				if (layout instanceof GridLayout)
					gridLayout = (GridLayout) layout;
				if (gridLayout == null) {
					if (hgap >= 0) {
						if (vgap < 0) vgap = hgap;
						jpanel.setLayout(new GridLayout(rows, cols, hgap, vgap));
					} else {
						jpanel.setLayout(new GridLayout(rows, cols));
					}
				} else {
					// GridLayout rejects rows and columns that are both zero, so nonzero rows are
					// set first: going from 0x3 to rows 2, cols 0 passes through 2x3 instead of
					// 0x0.
					if (rows != 0) gridLayout.setRows(rows);
					gridLayout.setColumns(cols);
					gridLayout.setRows(rows);
					if (hgap >= 0) gridLayout.setHgap(hgap);
					if (vgap >= 0) gridLayout.setVgap(vgap);
				}
			}

			return true;
		}

		return super.parseSubMsg(cmd, val);
	}

}
