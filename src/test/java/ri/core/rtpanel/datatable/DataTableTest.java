/*
 * Tests DataTable against small SQLite databases in entity-attribute-value form, with entityID,
 * name and value rows in ritdb1, built from the example files under examples/datatable. The static
 * helpers build such a database, insert triples and poll for conditions; DatasaveTest reuses them.
 * tableOn configures the three panes (top header XT, left header XL, body Y) from table.sm and
 * then calls createView. Cells are read only after waitFor has seen them filled. The tests cover
 * cell contents, giving a shown table another database path, header formats, doSqlQuery output,
 * and missing or empty databases.
 */
package ri.core.rtpanel.datatable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ri.core.dbase.DbaseUtil;
import ri.core.riri.RiriSep;

public class DataTableTest {

	@TempDir
	Path _dir;

	/** A file of examples/datatable, the README's example. */
	public static String example(String name) throws Exception {
		// The path is relative to the working directory; trim drops the trailing newline so the
		// text can be split or compared as it is.
		return new String(Files.readAllBytes(new File("examples/datatable", name).toPath()), StandardCharsets.UTF_8).trim();
	}

	/**
	 * The README's results (ritdb1 of DatabaseApp): tests 100 Vdd (3..3.6 V) and 200 Idd (up to 50
	 * mA), parts P1 (site 1) and P2 (site 2), and their four results; P2 fails Idd.
	 */
	public static File makeEav(File f) throws Exception {
		// The value column has NUMERIC affinity, so SQLite stores numeric-looking text such as
		// "3.3" as a number.
		try (Connection c = DbaseUtil.doConnectToSqlite(f.getAbsolutePath(), false)) {
			c.createStatement().executeUpdate("CREATE TABLE ritdb1(entityID INTEGER, name TEXT, value NUMERIC)");
			insertSm(c, example("results.sm"));
		}
		return f;
	}

	/** Inserts the values of the insert SM as DatabaseApp does: entityID~name~value triples. */
	public static void insertSm(Connection c, String sm) throws SQLException {
		// Everything after "values=" is split at "~" and read three at a time; the i + 2 < length
		// test drops a trailing incomplete group. Without "values=", indexOf gives -1 and the
		// split starts at index 6.
		String[] v = sm.substring(sm.indexOf("values=") + 7).split("~");
		for (int i = 0; i + 2 < v.length; i += 3) {
			insert(c, Long.parseLong(v[i]), v[i + 1], v[i + 2]);
		}
	}

	/**
	 * namesAndValues alternates name and value for the one entity; an odd count throws
	 * ArrayIndexOutOfBoundsException at the last name.
	 */
	public static void insert(Connection c, long eid, String... namesAndValues) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO ritdb1(entityID,name,value) VALUES (?,?,?)")) {
			for (int i = 0; i < namesAndValues.length; i += 2) {
				ps.setLong(1, eid);
				ps.setString(2, namesAndValues[i]);
				ps.setString(3, namesAndValues[i + 1]);
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Polls up to 200 times 50 ms apart, about 10 seconds. Each round also drains the Swing event
	 * queue so updates posted to the event thread are seen. The final assertTrue fails the test
	 * with "timed out" if the condition is still false.
	 */
	public static void waitFor(BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {});
		}
		assertTrue(cond.getAsBoolean(), "timed out");
	}

	/** A DataTable set up with the panes of the README's table.sm, through DataTable's setters. */
	private static DataTable tableOn(File f) throws Exception {
		DataTable dt = new DataTable();
		dt.setDatabaseName(f.getAbsolutePath());
		dt.setTableName("ritdb1");
		// Entries before the first subpane entry go to TYPE_NONE.
		int type = DataTable.TYPE_NONE;
		// table.sm is one line of key=value entries joined by +; each subpane entry switches the
		// pane that the entries after it apply to.
		for (String entry : example("table.sm").split("\\+")) {
			String[] kv = entry.split("=", 2);
			// Values are converted to riri form before they reach the setters; an entry with no =
			// gets an empty value.
			String val = kv.length < 2 ? "" : RiriSep.convertAsciiToRiri(kv[1]);
			switch (kv[0]) {
			// The raw subpane name is compared, and any name other than X1Top or X2Left selects
			// the body pane Y.
			case "subpane": type = kv[1].equals("X1Top") ? DataTable.TYPE_XT : kv[1].equals("X2Left") ? DataTable.TYPE_XL : DataTable.TYPE_Y; break;
			case "columntitles": dt.setColumnTitles(type, val); break;
			case "tuple": dt.setTuple(type, val); break;
			case "rule": dt.addRule(type, val); break;
			case "find": dt.setFindTuple(type, val); break;
			case "sort": dt.setSort(type, val); break;
			}
		}
		// createView runs only after every pane has been configured.
		dt.createView();
		return dt;
	}

	@Test
	void eavTableShowsItsCellsInTheThreePanes() throws Exception {
		DataTable dt = tableOn(makeEav(_dir.resolve("t.sqlite").toFile()));
		DbTableModel_XT xt = dt.getDbTableModelXT();
		DbTableModel_XL xl = dt.getDbTableModelXL();
		DbTableModel_Y y = dt.getDbTableModelY();
		// Each cell stays null until its query fills it, so the test waits for one late cell in
		// each pane.
		waitFor(() -> y.getValueAt(1, 1) != null && xt.getValueAt(0, 1) != null && xl.getValueAt(1, 1) != null);

		assertEquals(2, xt.getRowCount());
		// The top header has rows for part and site and one column per part: column 0 reads P1 and
		// 1, column 1 reads P2 and 2.
		assertEquals("P1 1 P2 2", xt.getValueAt(0, 0) + " " + xt.getValueAt(1, 0) + " " + xt.getValueAt(0, 1) + " " + xt.getValueAt(1, 1));
		assertEquals(2, xl.getRowCount());
		assertEquals("100 Vdd 200 Idd", xl.getValueAt(0, 0) + " " + xl.getValueAt(0, 1) + " " + xl.getValueAt(1, 0) + " " + xl.getValueAt(1, 1));
		// Body rows are tests 100 and 200 and columns are parts P1 and P2, so P2's Idd result of
		// 60 is at row 1, column 1.
		assertEquals("3.3 3.1 12.5 60", y.getValueAt(0, 0) + " " + y.getValueAt(0, 1) + " " + y.getValueAt(1, 0) + " " + y.getValueAt(1, 1));
		dt.closeDown();
	}

	@Test
	void aShownTableGivenAnotherDatabasePathShowsThatDatabasesLastParts() throws Exception {
		DataTable dt = tableOn(makeEav(_dir.resolve("t.sqlite").toFile()));
		DbTableModel_XT xt = dt.getDbTableModelXT();
		DbTableModel_Y y = dt.getDbTableModelY();
		// Waits for the first load to have adjusted the column widths before the table is put into
		// a frame.
		waitFor(() -> dt._haveAlreadyAdjustedColumnWidths);
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> { frame.add(dt); frame.setSize(900, 500); frame.setVisible(true); });
		// shown: the rows to query are counted from the table's height
		waitFor(() -> y._displayedRowCnt > 0);

		// Together with the two parts from makeEav, the second database has 12 parts, and part p
		// gets RESULT p for result order 1.
		File second = makeEav(_dir.resolve("t2.sqlite").toFile());
		try (Connection c = DbaseUtil.doConnectToSqlite(second.getAbsolutePath(), false)) {
			for (int p = 3; p <= 12; p++) {
				insert(c, 100 + p, "PART_RESULT_EVENT_ORDER", "" + p, "PART_ID", "P" + p, "SITE", "1");
				insert(c, 200 + p, "RESULT_ORDER", "1", "PART_RESULT_EVENT_ORDER", "" + p, "RESULT", "" + p);
			}
		}
		dt.setDatabasePath(second.getAbsolutePath());
		// 12 parts, 10 shown: the last ten, headers over their own values
		waitFor(() -> "P12".equals(xt.getValueAt(0, 9)) && y.getValueAt(0, 9) != null);
		// The ten columns hold P3 to P12, so column 0 is P3 with result 3 and column 9 is P12 with
		// result 12.
		assertEquals("P3 3 P12 12", xt.getValueAt(0, 0) + " " + y.getValueAt(0, 0) + " " + xt.getValueAt(0, 9) + " " + y.getValueAt(0, 9));
		frame.dispose();
		dt.closeDown();
	}

	@Test
	void topHeaderFormatsGoByItsRows() throws Exception {
		DataTable dt = new DataTable();
		// the top header's rows are Part and Site: one format each, for every part shown
		dt.setFormat(DataTable.TYPE_XT, new String[] {"", "0.0"});
		// The format is looked up by row 1 (Site) alone, so column 5 gets "0.0" even though this
		// table has no data.
		assertEquals("0.0", dt.getDbTableModelXT().getNumberFormatStringFor(1, 5));
		dt.closeDown();
	}

	@Test
	void doSqlQueryGivesColumnNamesAndTildeValues() throws Exception {
		DataTable dt = new DataTable();
		dt.setDatabaseName(makeEav(_dir.resolve("t.sqlite").toFile()).getAbsolutePath());
		StringBuilder values = new StringBuilder();
		// doSqlQuery returns the column names and appends each value to the builder, row after
		// row, each value prefixed with ~; ORDER BY name fixes the order PART_ID,
		// PART_RESULT_EVENT_ORDER, SITE.
		String[] names = dt.doSqlQuery("SELECT entityID, name, value FROM ritdb1 WHERE entityID=10 ORDER BY name", values);
		assertEquals("entityID name value", String.join(" ", names));
		assertEquals("~10~PART_ID~P1~10~PART_RESULT_EVENT_ORDER~1~10~SITE~1", values.toString());
		dt.closeDown();
	}

	@Test
	void missingOrEmptyDatabaseIsReportedNotFatal() throws Exception {
		File missing = _dir.resolve("none.sqlite").toFile();
		DataTable dt = tableOn(missing);
		// With no database file, doSqlQuery returns null and the body model stays empty.
		assertNull(dt.doSqlQuery("SELECT 1", new StringBuilder()));
		assertEquals(0, dt.getDbTableModelY().getRowCount());
		assertFalse(missing.exists(), "no empty file is made");
		// Both savers throw SQLException from their constructors when the database file is
		// missing.
		assertThrows(SQLException.class, () -> new Datasave_Csv(missing, null, null, ",", false));
		assertThrows(SQLException.class, () -> new Datasave_Stdf(missing, null));

		File empty = _dir.resolve("empty.sqlite").toFile();
		// Opening and closing a connection leaves an SQLite file with no tables.
		DbaseUtil.doConnectToSqlite(empty.getAbsolutePath(), false).close();
		DataTable dt2 = tableOn(empty);
		// No cell will ever fill here, so a fixed wait stands in for waitFor before checking that
		// the model stayed empty.
		Thread.sleep(500);
		assertEquals(0, dt2.getDbTableModelY().getRowCount());
		assertNull(dt2.getDbTableModelY().getValueAt(0, 0));
		File out = _dir.resolve("empty.stdf").toFile();
		Datasave_Stdf ds = new Datasave_Stdf(empty, null);
		ds.saveTo(out);
		ds.close();
		// An empty database still gives an STDF file of three records: FAR (0.10), MIR (1.10) and
		// MRR (1.20), written as type.sub.
		assertEquals("[0.10, 1.10, 1.20]", DatasaveTest.records(Files.readAllBytes(out.toPath()), new ArrayList<byte[]>()).toString());
	}
}
