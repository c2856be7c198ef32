/*
 * Hosts a TesterPanel under the type name "Tester", built from the _tester field, which is still
 * null when the constructor passes it.
 */
package ri.core.rtpanel;

import ri.core.pangolin.gui.TesterPanel;
import ri.core.pangolin.model.PangoTester;

public class RtWidget_PangoTester extends RtWidget_ {

	private PangoTester _tester = null;

	protected RtWidget_PangoTester(RtPanel rtPanel) {
		super(rtPanel, "Tester");
		TesterPanel testerPanel = new TesterPanel(_tester);
		setGuiComponent(testerPanel);
	}

}
