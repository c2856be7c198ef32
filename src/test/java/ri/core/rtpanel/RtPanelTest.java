/*
 * Drives RtPanel with system messages in the form the whiteboard passes on, then checks the Swing
 * widgets built and the messages sent back. Top records every byte message the panel sends. feed
 * adds a header on channel wb1, converts the ^ + ~ text to riri and waits for the EDT, and find
 * walks the component tree. The tests cover create, update and close, list and grid selection
 * events, replyto routing, grid selection colours, and the reporting of unknown types and
 * commands.
 */
package ri.core.rtpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.panel.Emit;
import ri.core.riri.RiriSep;
import ri.core.rtpanel.gridpane.GridJTable;

import rtalk.sm.SystemMessage;

class RtPanelTest {

	/** Records the SMs the panel sends. */
	static class Top implements WbTopPanelInterface {
		/**
		 * Only sendSm(byte[]) records anything; every other interface method does nothing or
		 * returns false or null.
		 */
		List<GuruSystemMessage> sent = new ArrayList<GuruSystemMessage>();
		public void setUpdateChannel(String smChannel, ActionListener l) {}
		public boolean smEchoMode() { return false; }
		public String getSmReceiveChannel() { return "wb1"; }
		public boolean isRtalk() { return false; }
		public boolean sendSm(SystemMessage sm) { return false; }
		public SystemMessage sendSyncSm(SystemMessage sm) { return null; }
		public void addSubscription(String sub) {}
		public void sendSm(byte[] smBytes) { sent.add(new GuruSystemMessage(smBytes)); }
		public void doExit(WindowEvent e, boolean promptUser) {}
	}

	/** Feeds the panel an SM in the ^ + ~ notation, the way WhiteboardApp passes one on, and waits for the EDT. */
	static void feed(RtPanel panel, String visual) throws Exception {
		ByteArrayOutputStream bb = new ByteArrayOutputStream();
		// The header is addressed to wb1, the same receive channel that Top reports.
		bb.write(new GuruSystemMessage(null, null, "wb1", null).getAsRiriBytes());
		bb.write(RiriSep.convertAsciiToRiri(visual).getBytes(StandardCharsets.ISO_8859_1));
		panel.receiveGuruSystemMessage(new GuruSystemMessage(bb.toByteArray()));
		// An empty invokeAndWait returns only after the widget work already queued on the EDT has
		// run.
		SwingUtilities.invokeAndWait(() -> {});
	}

	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The search is depth-first and includes nested matches, so get(0) is the first match in
		// component order.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	static String text(SmContent smc) {
		// Turns riri back into the spaced visual form, for example " ^ +select +name=lots
		// +value=%3 lot C".
		return RiriSep.getVisualAsciiFromRiri(smc.toString());
	}

	/**
	 * The list and the grid sit inside grp. The list shows item text without its %n key ("lot D"),
	 * yet selection=%2 x still selects index 1, which has key %2. Two column titles split
	 * setcontents A~1~B~2 into two rows.
	 */
	static final String EXAMPLE =
			"^create+type=Label+name=title+frameratio=0~0~1~0.15+contents=Lots today+align=center"
			+ "^create+type=GroupPane+name=grp+frameratio=0~0.15~1~0.85+replyto=prog1"
			+ "^create+type=ListPane+name=lots+parent=grp+frameratio=0~0~0.5~1+contents=%1 lot A~%2 lot B~%3 lot C"
			+ "^create+type=GridPane+name=grid+parent=grp+frameratio=0.5~0~0.5~1+columntitles=lot~qty+setcontents=A~1~B~2"
			+ "^update+name=lots+append=%4 lot D"
			+ "^update+name=lots+selection=%2 x";

	@Test
	void smBuildsTheNamedWidgetsWithTheirContents() throws Exception {
		Top top = new Top();
		RtPanel panel = new RtPanel(top);
		feed(panel, EXAMPLE);

		// The list and the grid are children of grp, so the panel itself holds only two
		// components.
		assertEquals(2, panel.getComponentCount());		// the label and the group
		JLabel label = (JLabel) panel.getComponent(0);
		assertEquals("Lots today", label.getText());
		assertEquals(SwingConstants.CENTER, label.getHorizontalAlignment());

		JList<?> list = find(panel, JList.class).get(0);
		assertEquals(4, list.getModel().getSize());
		assertEquals("lot D", list.getModel().getElementAt(3).toString());
		assertEquals(1, list.getSelectedIndex());
		assertTrue(top.sent.isEmpty());					// a selection set by SM is not echoed

		GridJTable grid = find(panel, GridJTable.class).get(0);
		assertEquals(2, grid.getRowCount());
		assertEquals("qty", grid.getColumnName(1));
		assertEquals("2", grid.getValueAt(1, 1));

		// clear empties the list, and close removes the grid from the component tree.
		feed(panel, "^update+name=lots+clear^close+name=grid");
		assertEquals(0, list.getModel().getSize());
		assertTrue(find(panel, GridJTable.class).isEmpty());
		feed(panel, "^update+name=grid+clear");			// closed: no longer known
	}

	@Test
	void listSelectionEmitsTheSelectionSm() throws Exception {
		Top top = new Top();
		RtPanel panel = new RtPanel(top);
		feed(panel, EXAMPLE);
		JList<?> list = find(panel, JList.class).get(0);

		// A user selection sends one message on the group's replyto, prog1, carrying the chosen
		// item with its %3 key.
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(2));
		assertEquals(1, top.sent.size());
		GuruSystemMessage sm = top.sent.get(0);
		assertEquals("prog1", sm.getChannelAsString());	// the group's replyto
		assertEquals(" ^ +select +name=lots +value=%3 lot C", text(sm.getMessageContent()));

		// An "acommand" word replaces "select"; closing the board unsubscribes from every replyto.
		feed(panel, "^update+name=lots+acommand=picked+replyto=prog2");
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
		assertEquals("prog2", top.sent.get(1).getChannelAsString());
		assertEquals(" ^ +picked +name=lots +value=%1 lot A", text(top.sent.get(1).getMessageContent()));
		panel.smUnsubscribe();
		// Unsubscribing adds two messages after the two selections, which makes four. The first
		// goes to prog1, and the second carries unsubscribe with the board's channel wb1.
		assertEquals(4, top.sent.size());
		assertEquals("prog1", top.sent.get(2).getChannelAsString());
		assertEquals(" ^ +unsubscribe +wb1", text(top.sent.get(3).getMessageContent()));
	}

	@Test
	void gridSetcontentsFillsRowsByColumnCountAndSelectmode() throws Exception {
		Top top = new Top();
		RtPanel panel = new RtPanel(top);
		// The leading ^replyto sets the board's reply channel. Three column titles split seven
		// values into rows 1–3, 4–6 and 7, so the last row's other cells are null.
		feed(panel, "^replyto=prog1^create+type=GridPane+name=g+columntitles=a~b~c+setcontents=1~2~3~4~5~6~7");
		GridJTable grid = find(panel, GridJTable.class).get(0);
		assertEquals(3, grid.getColumnCount());
		assertEquals(3, grid.getRowCount());
		assertEquals("4", grid.getValueAt(1, 0));
		assertEquals("7", grid.getValueAt(2, 0));
		assertNull(grid.getValueAt(2, 1));

		// Selection events are off until enableevent=select.
		SwingUtilities.invokeAndWait(() -> grid.setRowSelectionInterval(0, 0));
		// No message is sent because select events are still off.
		assertTrue(top.sent.isEmpty());
		feed(panel, "^update+name=g+enableevent=select+selectmode=row");
		assertEquals(ListSelectionModel.SINGLE_SELECTION, grid.getSelectionModel().getSelectionMode());
		assertFalse(grid.getColumnSelectionAllowed());
		Thread.sleep(100);									// past the 20 ms hold-off
		SwingUtilities.invokeAndWait(() -> grid.setRowSelectionInterval(1, 1));
		assertEquals(1, top.sent.size());
		// In row mode the message carries ~row followed by the three cells of row 1.
		assertEquals(" ^ +select +name=g +value=~row~4~5~6", text(top.sent.get(0).getMessageContent()));

		// Cells mode allows column selection and multiple selection intervals.
		feed(panel, "^update+name=g+selectmode=cells");
		assertTrue(grid.getColumnSelectionAllowed());
		assertEquals(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, grid.getSelectionModel().getSelectionMode());
	}

	@Test
	void gridSelectnamesSelectsTheNamedCellsOfTheRow() throws Exception {
		RtPanel panel = new RtPanel(new Top());
		feed(panel, "^create+type=GridPane+name=g+columntitles=a~b~c+setcontents=a~b~c~d~e~f+selectmode=cells");
		// In row 0 this selects the column titled b, which is column 1; column 2 stays unselected.
		feed(panel, "^update+name=g+selectnames=0~b");
		GridJTable grid = find(panel, GridJTable.class).get(0);
		assertTrue(grid.isCellSelected(0, 1));
		assertFalse(grid.isCellSelected(0, 2));
	}

	@Test
	void aSelectedGridRowIsPaintedInTheSelectionColours() throws Exception {
		RtPanel panel = new RtPanel(new Top());
		feed(panel, "^create+type=GridPane+name=g+columntitles=a~b+setcontents=1~2~3~4");
		GridJTable grid = find(panel, GridJTable.class).get(0);
		// The renderer is prepared on the EDT right after the selection; the cell must take the
		// table's selection colours.
		SwingUtilities.invokeAndWait(() -> {
			grid.setRowSelectionInterval(1, 1);
			Component cell = grid.prepareRenderer(grid.getCellRenderer(1, 0), 1, 0);
			assertEquals(grid.getSelectionBackground(), cell.getBackground());
			assertEquals(grid.getSelectionForeground(), cell.getForeground());
		});
	}

	@Test
	void aWidgetsReplytoLeavesTheBoardsChannelToTheOthers() throws Exception {
		Top top = new Top();
		RtPanel panel = new RtPanel(top);
		// The grid has no parent=grp, so it is top-level and the group's replyto ops2 does not
		// apply to it.
		feed(panel, "^replyto=prog1^create+type=GroupPane+name=grp+replyto=ops2"
				+ "^create+type=GridPane+name=g+columntitles=a+setcontents=1~2+enableevent=select");
		GridJTable grid = find(panel, GridJTable.class).get(0);
		SwingUtilities.invokeAndWait(() -> grid.setRowSelectionInterval(1, 1));
		assertEquals(1, top.sent.size());
		assertEquals("prog1", top.sent.get(0).getChannelAsString());	// the board's, not the group's
	}

	@Test
	void unknownWidgetTypeAndSubCommandAreReportedAndSkipped() throws Exception {
		// Emit's reports go to a text area that is read below; the area is handed back in finally
		// even if an assertion fails.
		Emit.checkoutTextArea(true);
		try {
			Emit.clear();
			SwingUtilities.invokeAndWait(() -> {});
			RtPanel panel = new RtPanel(new Top());
			// The Bogus type builds nothing. The unknown option on the Label is reported but the
			// label is still built, and frobnicate is reported, which leaves a single component.
			feed(panel, "^create+type=Bogus+name=b+contents=x"
					+ "^create+type=Label+name=l+bogus=1+contents=still built"
					+ "^frobnicate+name=l");
			assertEquals(1, panel.getComponentCount());
			assertEquals("still built", ((JLabel) panel.getComponent(0)).getText());
			String report = Emit.getTextArea().getText();
			assertTrue(report.contains("unknown widget type 'Bogus'"), report);
			assertTrue(report.contains("has no command 'bogus'"), report);
			assertTrue(report.contains("unknown command 'frobnicate'"), report);
		} finally {
			Emit.checkinTextArea(null);
		}
	}
}
