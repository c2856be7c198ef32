/*
 * Exercises PangoEditor on the demo testplan through its own Swing components. It loads a RITdb
 * copy and reads the statics and sequentials tables, then saves edits and reloads them. It also
 * covers copy and paste of changers, dragging between connection pads, a roller's half step,
 * delete and cut of selections, and a range built from its step. Components are found by type or
 * id through PangoTestSupport. Selection, clipboard and mouse actions run on the event thread.
 * Each RITdb test uses a fresh file in the temporary directory, and each test that shows a frame
 * disposes of it in finally.
 */
package ri.core.pangolin.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ri.core.dbase.DbaseUtil;
import ri.core.pangolin.PangoTestSupport;
import ri.core.pangolin.editor.Editr_;
import ri.core.pangolin.model.RiChgr_StateRange;
import ri.core.pangolin.model.SequentialsTableModel;
import ri.core.pangolin.model.StaticsTableModel;
import ri.core.ritdb.OmapRitdbNode;
import ri.core.ritdb.RitdbReader;

class PangoEditorTest {
	@TempDir
	File dir;

	@Test
	void ritdbPanelFillsTheTablesAndAnEditIsSavedAndReloadedOnce() throws Exception {
		// The RITdb is converted from the demo plan into the temporary directory, so this test's
		// saves stay in its own file.
		File db = PangoTestSupport.demoRitdb(dir);
		PangoEditor editor = new PangoEditor();
		editor.doRitdbLoad(db);
		TestplanOutlineTree tree = PangoTestSupport.find(editor, TestplanOutlineTree.class).get(0);
		PangoTestSupport.onEdt(() -> tree.setSelectionRow(1));		// "Panel 1"

		// Statics row 0 is VDD: its value column shows 3.3 V and its range entry is r1. Row 3 is
		// VREF, which is held in lockstep, while row 1 is not.
		StaticsTableModel statics = PangoTestSupport.find(editor, StaticsTable.class).get(0).getTableModel();
		assertEquals(4, statics.getRowCount());
		assertEquals("VDD", statics.getValueAt(0, 2));
		assertEquals("3.3 V", statics.getValueAt(0, 3));
		assertEquals("r1", statics.getRangeEntry(0).getParam("id"));	// the range of VDD
		assertEquals("VREF", statics.getValueAt(3, 2));
		assertFalse(statics.isLockstep(1));
		assertTrue(statics.isLockstep(3));

		SequentialsTableModel seqs = PangoTestSupport.find(editor, SequentialsTable.class).get(0).getTableModel();
		assertEquals(2, seqs.getRowCount());
		assertEquals("preMeas", seqs.getValueAt(0, 1));
		assertEquals("Leak", seqs.getValueAt(1, 2));

		statics.getCachedChanger(0).setTheValue("5");
		PangoTestSupport.button(editor, "x4").getChangerModel().setTheValue("10");
		editor.doRitdbSave();

		// A separate connection reads the latest entry with id s1 to show that the value edited
		// through row 0 reached the file itself.
		Connection conn = DbaseUtil.doConnectToSqlite(db.getPath(), true);
		try {
			RitdbReader reader = new RitdbReader(conn);
			assertEquals("5", reader.readOrderedMap(reader.fetchEidLatest("id", "s1")).getValueAsString("value"));
		} finally {
			conn.close();
		}
		// Reloading after the save must not duplicate entries, so the statics still count 4 rows
		// and the math panel 6 buttons.
		editor.doRitdbLoad(db);
		PangoTestSupport.onEdt(() -> tree.setSelectionRow(1));
		assertEquals(4, PangoTestSupport.find(editor, StaticsTable.class).get(0).getTableModel().getRowCount());
		assertEquals(6, PangoTestSupport.find(editor, ChgrButn.class).size());		// each math changer once
		editor.doFileLoad((String) null);		// closes the RITdb
		assertTrue(PangoTestSupport.find(editor, StaticsTable.class).isEmpty(), "the closed plan's panel is still shown");
	}

	@Test
	void aCopyPastedIntoItsOwnRitdbPanelAndTheOriginalEditedReloadWithTheirOwnValues() throws Exception {
		File db = PangoTestSupport.demoRitdb(dir);
		PangoEditor editor = new PangoEditor();
		editor.doRitdbLoad(db);
		TestplanOutlineTree tree = PangoTestSupport.find(editor, TestplanOutlineTree.class).get(0);
		PangoTestSupport.onEdt(() -> tree.setSelectionRow(1));
		// The copy is taken before x4 is set to 10. After save and reload, the pasted copy keeps 1
		// under its own id none1, while x4 shows 10.
		ChgrButn gain = PangoTestSupport.button(editor, "x4");
		PanelMath math = PangoTestSupport.find(editor, PanelMath.class).get(0);
		PangoTestSupport.onEdt(() -> {
			gain.doCopyToClipboard();
			math.doPasteFromClipboard(new Point(600, 300));
		});
		gain.getChangerModel().setTheValue("10");
		editor.doRitdbSave();
		editor.doRitdbLoad(db);
		PangoTestSupport.onEdt(() -> tree.setSelectionRow(1));
		String gains = "";
		for (ChgrButn b : PangoTestSupport.find(editor, ChgrButn.class))
			if ("Gain".equals(b.getChangerModel().getParam("title")))
				gains += b.getChangerModel().getParam("id") + "=" + b.getChangerModel().getParam("value") + " ";
		// The RITdb is closed before the assertion, so it is closed even when the check fails.
		editor.doFileLoad((String) null);		// closes the RITdb
		assertEquals("x4=10 none1=1 ", gains);
	}

	@Test
	void draggingFromAnInputPadToAnOutputPadConnectsAndAgainDisconnects() throws Exception {
		JFrame frame = new JFrame();
		PangoEditor editor = new PangoEditor();
		try {
			PangoTestSupport.showDemoPanel(frame, editor, 1000);
			ChgrButn scale = PangoTestSupport.button(editor, "x2");
			ChgrButnInput in = PangoTestSupport.find(scale, ChgrButnInput.class).get(0);
			ChgrButnOutput out = PangoTestSupport.find(PangoTestSupport.button(editor, "x4"), ChgrButnOutput.class).get(0);

			// The first drag from the input pad of x2 onto the output pad of x4 sets parameter a
			// of x2 to x4 and tags the pad. The same drag again breaks the link and leaves a as
			// --.
			drag(in, out);
			assertEquals("x4", scale.getChangerModel().getParam("a"));
			assertEquals("x4", in.getTag());
			drag(in, out);
			assertEquals("--", scale.getChangerModel().getParam("a"));
		} finally {
			frame.dispose();
		}
	}

	@Test
	void theRollerOfAChangerWithAHalfStepShowsTheHalf() throws Exception {
		JFrame frame = new JFrame();
		PangoEditor editor = new PangoEditor();
		try {
			PangoTestSupport.showDemoPanel(frame, editor, 1000);
			Editr_ roller = PangoTestSupport.button(editor, "x3").getChangerModel().getEditr();	// roller;-10;10;0.5
			// 2.5 falls on the 0.5 step, so the held value must keep the half.
			PangoTestSupport.onEdt(() -> roller.setInitialValue("2.5"));
			assertEquals("2.5", roller.getValueHolder().getStringValue());
		} finally {
			frame.dispose();
		}
	}

	@Test
	void aPastedChangerIsInTheFileSaveAndDeleteRemovesTheSelectedOnesOnly() throws Exception {
		JFrame frame = new JFrame();
		PangoEditor editor = new PangoEditor();
		// doFileSave writes testplan.tplan in the working directory with a .keys file beside it,
		// and finally deletes both.
		File saved = new File("testplan.tplan");
		try {
			PangoTestSupport.showDemoPanel(frame, editor, 1000);
			ChgrButn gain = PangoTestSupport.button(editor, "x4");
			ChgrButn offset = PangoTestSupport.button(editor, "x3");
			PanelMath math = PangoTestSupport.find(editor, PanelMath.class).get(0);
			PangoTestSupport.onEdt(() -> {
				gain.doCopyToClipboard();
				math.doPasteFromClipboard(new Point(600, 300));
				offset.setSelected(true);
				// Only x3 is selected when delete runs, so the pasted Gain survives.
				math.doDelete();
			});
			// Delete must change the math panel in place rather than put a new one in its stead.
			assertSame(math, PangoTestSupport.find(editor, PanelMath.class).get(0));
			editor.doFileSave();
			String plan = new String(Files.readAllBytes(saved.toPath()));
			// Splitting yields one more piece than there are matches: two occurrences of
			// title=Gain give three pieces, hence the -1.
			assertEquals(2, plan.split("title=Gain").length - 1);
			assertFalse(plan.contains("title=Offset"));
		} finally {
			frame.dispose();
			saved.delete();
			new File(saved.getPath() + ".keys").delete();
		}
	}

	@Test
	void cutWithTwoButtonsSelectedRemovesOnlyTheCopiedOne() throws Exception {
		JFrame frame = new JFrame();
		PangoEditor editor = new PangoEditor();
		try {
			PangoTestSupport.showDemoPanel(frame, editor, 1000);
			PanelMath math = PangoTestSupport.find(editor, PanelMath.class).get(0);
			int before = PangoTestSupport.find(math, ChgrButn.class).size();
			PangoTestSupport.onEdt(() -> {
				PangoTestSupport.button(editor, "x3").setSelected(true);
				PangoTestSupport.button(editor, "x4").setSelected(true);
				// With x3 and x4 both selected, cut must remove only the one it copied, so the
				// count falls by exactly one.
				math.doCut();
			});
			assertEquals(before - 1, PangoTestSupport.find(math, ChgrButn.class).size());
		} finally {
			frame.dispose();
		}
	}

	@Test
	void cutWithTwoStaticsRowsSelectedRemovesOnlyTheCopiedRow() throws Exception {
		JFrame frame = new JFrame();
		PangoEditor editor = new PangoEditor();
		try {
			PangoTestSupport.showDemoPanel(frame, editor, 1000);
			StaticsTable table = PangoTestSupport.find(editor, StaticsTable.class).get(0);
			PanelStatics statics = PangoTestSupport.find(editor, PanelStatics.class).get(0);
			int before = table.getTableModel().getRowCount();
			PangoTestSupport.onEdt(() -> {
				// Rows 0 and 1 are selected, and cut must remove only one row, just as with
				// changer buttons.
				table.setRowSelectionInterval(0, 1);
				statics.doCut();
			});
			assertEquals(before - 1, table.getTableModel().getRowCount());
		} finally {
			frame.dispose();
		}
	}

	@Test
	void aRangeGivenByItsStepRunsFromStartToStop() {
		OmapRitdbNode node = new OmapRitdbNode();
		node.add("start=0");
		node.add("stop=10");
		node.add("step=2.5");
		// Start 0 to stop 10 in steps of 2.5 gives five values, and the stop value itself is
		// included.
		assertArrayEquals(new double[] {0, 2.5, 5, 7.5, 10}, new RiChgr_StateRange(node).rangeVals());
	}

	/** A left-button drag as the toolkit delivers it: drag events name no button. */
	private static void drag(ChgrButnIO from, ChgrButnIO to) throws Exception {
		PangoTestSupport.onEdt(() -> {
			Point p = to.getLocationOnScreen();
			long t = System.currentTimeMillis();
			// No press event is sent. A drag at 2,2 inside the source is followed by a release
			// whose screen point is the target's screen origin plus 2 in each direction, so the
			// drop lands inside the target.
			from.dispatchEvent(new MouseEvent(from, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK,
								2, 2, 0, false, MouseEvent.NOBUTTON));
			from.dispatchEvent(new MouseEvent(from, MouseEvent.MOUSE_RELEASED, t, 0, 2, 2, p.x + 2, p.y + 2,
								1, false, MouseEvent.BUTTON1));
		});
	}
}
