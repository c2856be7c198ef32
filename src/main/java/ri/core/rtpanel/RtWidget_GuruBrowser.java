/*
 * Embeds a GuruBrowserPanel constructed with null and reports no selection; the "acommand" message
 * is consumed without effect, so it never reaches the base class handler.
 */
package ri.core.rtpanel;

import ri.app.guru.browser.GuruBrowserPanel;

public class RtWidget_GuruBrowser extends RtWidget_ {

	protected RtWidget_GuruBrowser(RtPanel rtPanel) {

		super(rtPanel, "GuruBrowser");

		GuruBrowserPanel guiView = new GuruBrowserPanel(null);
		setGuiComponent(guiView);

	}

	//--------------------------------------------------------------------------------
	// Accessors and methods
	//--------------------------------------------------------------------------------

	@Override
	public Object getSelection() {
		// Always null, whatever the embedded panel shows.
		return null;
	}

	//--------------------------------------------------------------------------------
	// Message handling
	//--------------------------------------------------------------------------------

	@Override
	protected boolean parseSubMsg(String cmd, String val) {

		if (cmd.equals("acommand")) {
			return true;
		}

		return super.parseSubMsg(cmd, val);
	}

}
