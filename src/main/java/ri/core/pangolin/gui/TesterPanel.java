/*
 * Builds a tabbed pane with its tabs on the left, one tab per instrument of the tester, above an
 * AutoPaste checkbox. Every tab's TesterStatesPanel receives this panel and one shared
 * ButtonGroup. A null tester or a null instrument map gives an empty tab pane.
 */
package ri.core.pangolin.gui;

import java.awt.BorderLayout;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import ri.core.container.OrderedMapG;
import ri.core.pangolin.model.PangoTester;
import ri.core.pangolin.model.RiInstrument;

public class TesterPanel
	extends JPanel {

	/**
	 * Shared by all instrument tabs, so the panels can join their buttons into one selection
	 * group.
	 */
	private JTabbedPane _tabdPane = new JTabbedPane(JTabbedPane.LEFT);
	private JCheckBox _chkAutoPaste = new JCheckBox("AutoPaste", true);
	private ButtonGroup _butnGroup = new ButtonGroup();
	
	public TesterPanel(PangoTester tester){
		populateFrom(tester);
		guiInit();
	}
	
	private void guiInit() {
		_chkAutoPaste.setToolTipText(
			"If selected then items are immediately pasted into the destination panel upon being selected");
		setLayout(new BorderLayout());
		JPanel pnlS = new JPanel();
		pnlS.add(_chkAutoPaste);
		add(_tabdPane, BorderLayout.CENTER);
		add(pnlS, BorderLayout.SOUTH);
	}

	private void populateFrom(PangoTester tester) {
		if (tester != null) {
			OrderedMapG<RiInstrument> map = tester.getInstruments();
			if (map != null) {
				Iterator<RiInstrument> iter = map.values().iterator();
				while (iter.hasNext()) {
					RiInstrument instr = iter.next();
					// Tabs follow the map's iteration order, titled with the instrument name and
					// with its description as the tooltip.
					TesterStatesPanel statesPanel = new TesterStatesPanel(this, instr, _butnGroup);
					_tabdPane.addTab(instr.getName(), null, statesPanel, instr.getDescription());
				}
			}
		}
	}
	
	
	/**
	 * Read live from the checkbox, which starts selected, so a change takes effect at once.
	 */
	public boolean isAutoPaste() {
		return _chkAutoPaste.isSelected();
	}
	
	
}
