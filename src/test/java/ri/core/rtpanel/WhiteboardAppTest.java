/*
 * Starts a WhiteboardApp from a riri config string and checks the window it builds. A second test
 * checks that a SimpleChooser on the board sends its queries with the scope of its local checkbox.
 * Both tests first set the ri.guru property to a port that was opened and then closed, so no
 * server is listening there. They let the Swing event queue drain before reading components, and
 * dispose the windows and check in the text area in finally blocks.
 */
package ri.core.rtpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ri.core.panel.Emit;
import ri.core.riri.RiriSep;
import ri.core.rtpanel.dialogs.SimpleChooser;

import rtalk.sm.SmOmap;
import rtalk.sm.SystemMessage;

class WhiteboardAppTest {

	@Test
	void configStringShowsTheLabel() throws Exception {
		// Binding port 0 gets a free port from the system; closing it at once leaves an address
		// with nothing behind it, which the app is then given as its Guru.
		try(ServerSocket s = new ServerSocket(0)) {	// no Guru there
			System.setProperty("ri.guru", "127.0.0.1:" + s.getLocalPort());
		}
		// The config is written in readable ASCII and converted to riri form: one create command
		// for a Label named title with its contents, then a title setting for the window.
		String cfg = RiriSep.convertAsciiToRiri("^create+type=Label+name=title+contents=Hello board^title=Demo");
		WhiteboardApp app = new WhiteboardApp(false, false, cfg);
		try {
			// Two empty invokeAndWait calls let the work the constructor queued run, and then any
			// work that work queued in turn, before the checks read the window.
			SwingUtilities.invokeAndWait(() -> {});
			SwingUtilities.invokeAndWait(() -> {});
			assertTrue(app.isVisible());
			assertEquals("Demo", app.getTitle());
			// The board's RtPanel is looked up under the content pane and its labels under that
			// panel; the first label is the one the config created.
			RtPanel panel = RtPanelTest.find(app.getContentPane(), RtPanel.class).get(0);
			List<JLabel> labels = RtPanelTest.find(panel, JLabel.class);
			assertEquals("Hello board", labels.get(0).getText());
			assertTrue(labels.get(0).isShowing());
		} finally {
			SwingUtilities.invokeAndWait(() -> app.dispose());
			Emit.checkinTextArea(app.getContentPane());
		}
	}

	@Test
	void chooserOnTheBoardAsksWithTheScopeOfItsLocalBox() throws Exception {
		try(ServerSocket s = new ServerSocket(0)) {	// no Guru there
			System.setProperty("ri.guru", "127.0.0.1:" + s.getLocalPort());
		}
		// Filled by the overridden sendSyncSm whenever the chooser queries, and read only after
		// the click has returned.
		List<String> scopes = new ArrayList<String>();
		WhiteboardApp app = new WhiteboardApp(false, false, RiriSep.convertAsciiToRiri("^title=Demo")) {
			@Override
			public SystemMessage sendSyncSm(SystemMessage sm) {		// records the scope asked for; no rbank replies
				sm.getPayload()._contents.getObject();		// the name "KT"; its omap follows
				List<String> kt = ((SmOmap) sm.getPayload()._contents.getObject())._contents.toList();
				// The omap contents are a flat key, value list, so the value sits one past the
				// key; without a "scope" key indexOf gives -1 and this reads the first element.
				scopes.add(kt.get(kt.indexOf("scope") + 1));
				return null;
			}
		};
		SimpleChooser chooser = new SimpleChooser(app);
		try {
			// The test thread cannot wait on this call, so it polls below for the dialog to show.
			SwingUtilities.invokeLater(() -> chooser.showOpen());	// modal: returns when the chooser closes
			// Polls up to 250 times at 20 ms, about 5 seconds, for the dialog to appear.
			for(int i=0; i<250 && !chooser.isShowing(); i++) {
				Thread.sleep(20);
			}
			assertTrue(chooser.isShowing());
			// Opening the chooser made one query with scope all; clicking its first checkbox makes
			// a second query with scope local, which is what the assertion expects.
			SwingUtilities.invokeAndWait(() -> RtPanelTest.find(chooser.getContentPane(), JCheckBox.class).get(0).doClick());
			assertEquals(List.of("all", "local"), scopes);
		} finally {
			SwingUtilities.invokeAndWait(() -> { chooser.dispose(); app.dispose(); });
			Emit.checkinTextArea(app.getContentPane());
		}
	}
}
