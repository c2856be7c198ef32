/*
 * Runs the DataTable widget inside a full WhiteboardApp on SQLite files made by DataTableTest,
 * with one Guru server shared by the whole class. A create message fills the table, and a testplan
 * message refreshes it after new data is inserted. The datasave dialog writes CSV, TSV, STDF and
 * RITdb files and stores CSV in Guru. The debug dialog's Queries box flips the static flag in
 * DbTableModel_.
 */
package ri.core.rtpanel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ri.core.dbase.DbaseUtil;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruTestSupport;
import ri.core.guru.Query;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.panel.Emit;
import ri.core.riri.RiriSep;
import ri.core.rtpanel.datatable.DataTable;
import ri.core.rtpanel.datatable.DataTableTest;
import ri.core.rtpanel.datatable.DatasaveTest;
import ri.core.rtpanel.datatable.DatasaveDialog;
import ri.core.rtpanel.datatable.DatatableDebugModeDialog;
import ri.core.rtpanel.datatable.DbTableModel_;
import ri.core.rtpanel.datatable.DbTableModel_Y;
import ri.stub.guru.GuruStandIn;

class RtWidget_DataTableTest {

	@TempDir
	Path _dir;

	/**
	 * Static because the BeforeAll and AfterAll methods that start and close it are static.
	 */
	static GuruStandIn _standIn;

	/** A live Guru for the boards: with none, the board's connect would stop at an error dialog. */
	@BeforeAll
	static void startGuru(@TempDir Path store) throws Exception {
		_standIn = GuruTestSupport.startStandIn(store.toFile());
	}

	@AfterAll
	static void stopGuru() {
		_standIn.close();
	}

	/** The README's create message of the DataTable widget "results", on the given file. */
	static String createSm(File db) throws Exception {
		// Points the example's relative database path at this test's own file.
		return DataTableTest.example("table.sm").replace("dbwork/db1.sqlite", db.getAbsolutePath());
	}

	static void send(WhiteboardApp app, String channel, String visual) throws Exception {
		ByteArrayOutputStream bb = new ByteArrayOutputStream();
		// Builds the same header-plus-riri message as RtPanelTest.feed, but on the given channel
		// and delivered to the whole app.
		bb.write(new GuruSystemMessage(null, null, channel, null).getAsRiriBytes());
		bb.write(RiriSep.convertAsciiToRiri(visual).getBytes(StandardCharsets.ISO_8859_1));
		app.receiveGuruSystemMessage(new GuruSystemMessage(bb.toByteArray()));
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	void smCreatesTheTableAndATestplanSmRefreshesIt() throws Exception {
		File db = DataTableTest.makeEav(_dir.resolve("t.sqlite").toFile());
		// The app receives the create message in riri form when it is constructed.
		WhiteboardApp app = new WhiteboardApp(false, false, RiriSep.convertAsciiToRiri(createSm(db)));
		try {
			SwingUtilities.invokeAndWait(() -> {});
			DataTable dt = RtPanelTest.find(app.getContentPane(), DataTable.class).get(0);
			DbTableModel_Y y = dt.getDbTableModelY();
			// The table loads asynchronously, so waitFor polls until the cell is filled.
			DataTableTest.waitFor(() -> y.getValueAt(1, 1) != null);
			assertEquals("60", y.getValueAt(1, 1).toString());
			assertTrue(dt.isShowing());

			// once the window has settled, a third part is inserted, then the tester announces it
			Thread.sleep(1500);
			try (Connection c = DbaseUtil.doConnectToSqlite(db.getAbsolutePath(), false)) {
				DataTableTest.insertSm(c, DataTableTest.example("part3.sm"));
			}
			Thread.sleep(500);
			// Inserting the part into the file alone must not change the table.
			assertEquals(null, y.getValueAt(0, 2), "not before the event");
			// The testplan message with testevent=partDone triggers the reload; the new part then
			// shows in column 2 as 3.2 under the XT header P3.
			send(app, "dbupd", "^testplan+databaseChannel=db1+testevent=partDone");
			DataTableTest.waitFor(() -> y.getValueAt(0, 2) != null);
			assertEquals("3.2 P3", y.getValueAt(0, 2) + " " + dt.getDbTableModelXT().getValueAt(0, 2));
		} finally {
			SwingUtilities.invokeAndWait(() -> app.dispose());
			Emit.checkinTextArea(app.getContentPane());
		}
	}

	/** Waits for the save dialog, picks the format and clicks Save. */
	private static void saveWith(String format) throws Exception {
		// A one-element array lets the polling lambda hand out the dialog it found.
		DatasaveDialog[] d = new DatasaveDialog[1];
		DataTableTest.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof DatasaveDialog && w.isShowing()) {
					d[0] = (DatasaveDialog) w;
				}
			}
			return d[0] != null;
		});
		SwingUtilities.invokeAndWait(() -> {
			for (AbstractButton b : RtPanelTest.find(d[0].getContentPane(), AbstractButton.class)) {
				// The format button is clicked only when it is enabled, and Save is clicked after
				// it.
				if (b.getText().equals(format) && b.isEnabled()) {
					b.doClick();
				}
			}
			for (AbstractButton b : RtPanelTest.find(d[0].getContentPane(), AbstractButton.class)) {
				if (b.getText().equals("Save")) {
					b.doClick();
				}
			}
		});
		// Waiting for the dialog to close means the file checks below run after the save has
		// finished.
		DataTableTest.waitFor(() -> !d[0].isShowing());
	}

	@Test
	void widgetSavesToFilesAndToTheGuru() throws Exception {
		File db = DataTableTest.makeEav(_dir.resolve("t.sqlite").toFile());
		try (Connection c = DbaseUtil.doConnectToSqlite(db.getAbsolutePath(), false)) {
			// Adds entity 90 of type APP, described as the default csv view and holding
			// DatasaveTest.CSV_SCRIPT.
			DataTableTest.insert(c, 90, "ENTITY_TYPE", "APP", "DESCRIPTION", "default csv view", "SCRIPT", DatasaveTest.CSV_SCRIPT);
		}
		WhiteboardApp app = new WhiteboardApp(false, false, RiriSep.convertAsciiToRiri(createSm(db)));
		File saved = _dir.resolve("saved").toFile();
		try {
			String[][] formats = { { "CSV", "csv" }, { "TSV", "tsv" }, { "STDF", "stdf" }, { "RITdb", "ritdb" } };
			for (String[] f : formats) {
				// Each round resends the datasave update, which reopens the dialog; the saved file
				// gets the format's suffix, for example saved.csv.
				send(app, app.getSmReceiveChannel(), "^update+name=results+savepath=" + saved + "+datasave=csv~stdf~ritdb~file");
				saveWith(f[0]);
				assertTrue(new File(saved + "." + f[1]).length() > 0, f[1]);
			}
			String csv = new String(Files.readAllBytes(new File(saved + ".csv").toPath()));
			// Text fields are quoted while numbers stay bare, and the TSV uses tabs in place of
			// commas.
			assertTrue(csv.contains("\"200\",\"Idd\",12.5,60"), csv);
			assertTrue(new String(Files.readAllBytes(new File(saved + ".tsv").toPath())).contains("\"200\"\t\"Idd\"\t12.5\t60"));

			send(app, app.getSmReceiveChannel(), "^update+name=results+datasave=csv~guru");
			saveWith("CSV");
			// The Guru copy is found by its title "db1 results" and must equal the CSV file byte
			// for byte.
			byte[] stored = GuruAccess.instance().objRetrieve(new Query(new String[] { "ri.sys.Title=db1 results" }));
			assertArrayEquals(Files.readAllBytes(new File(saved + ".csv").toPath()), stored);
		} finally {
			// Removes the $tempGuruSave$.csv file from the working directory.
			new File("$tempGuruSave$.csv").delete();
			SwingUtilities.invokeAndWait(() -> app.dispose());
			Emit.checkinTextArea(app.getContentPane());
		}
	}

	@Test
	void debugOptionsDialogSwitchesTheModelFlags() throws Exception {
		// The dialog is built and clicked on the EDT. The Queries flag is static, so it is set
		// back to its earlier value before the dialog is disposed.
		SwingUtilities.invokeAndWait(() -> {
			DatatableDebugModeDialog d = new DatatableDebugModeDialog(new DataTable());
			d.setVisible(true);
			boolean before = DbTableModel_.getShowQueries();
			for (JCheckBox chk : RtPanelTest.find(d.getContentPane(), JCheckBox.class)) {
				if (chk.getText().equals("Queries")) {
					chk.doClick();
				}
			}
			assertEquals(!before, DbTableModel_.getShowQueries());
			DbTableModel_.setShowQueries(before);
			d.dispose();
		});
	}
}
