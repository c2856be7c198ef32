package ri.core.rtpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ri.core.panel.Emit;
import ri.core.riri.RiriSep;

class WhiteboardAppTest {

	@Test
	void configStringShowsTheLabel() throws Exception {
		try(ServerSocket s = new ServerSocket(0)) {	// no Guru there
			System.setProperty("ri.guru", "127.0.0.1:" + s.getLocalPort());
		}
		String cfg = RiriSep.convertAsciiToRiri("^create+type=Label+name=title+contents=Hello board^title=Demo");
		WhiteboardApp app = new WhiteboardApp(false, false, cfg);
		try {
			SwingUtilities.invokeAndWait(() -> {});
			SwingUtilities.invokeAndWait(() -> {});
			assertTrue(app.isVisible());
			assertEquals("Demo", app.getTitle());
			RtPanel panel = RtPanelTest.find(app.getContentPane(), RtPanel.class).get(0);
			List<JLabel> labels = RtPanelTest.find(panel, JLabel.class);
			assertEquals("Hello board", labels.get(0).getText());
			assertTrue(labels.get(0).isShowing());
		} finally {
			SwingUtilities.invokeAndWait(() -> app.dispose());
			Emit.checkinTextArea(app.getContentPane());
		}
	}
}
