/*
 * Hosts a new PangoEditor as the widget's component under the type name "TestplanEditor".
 */
package ri.core.rtpanel;

import ri.core.pangolin.gui.PangoEditor;

public class RtWidget_PangoEditor extends RtWidget_ {

	protected RtWidget_PangoEditor(RtPanel rtPanel) {
		super(rtPanel, "TestplanEditor");
		PangoEditor editor = new PangoEditor();
		setGuiComponent(editor);
	}

}
