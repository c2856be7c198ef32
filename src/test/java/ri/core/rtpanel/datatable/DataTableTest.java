package ri.core.rtpanel.datatable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ri.core.dbase.DbaseUtil;
import ri.core.riri.RiriSep;

public class DataTableTest {

	@TempDir
	Path _dir;

	/** Rlinda of the three panes on the "narrow" table: parts across (XT), tests down (XL), results (Y). */
	public static final String[][] PANES = {
		{ "X1Top", "columntitles=Part~Site", "tuple=~t~narrow.entityID~narrow.name~narrow.value",
			"rule=~c~t~?p~PART_RESULT_EVENT_ORDER~#visCols", "rule=~i~t~?p~PART_ID~?partid", "rule=~s~t~?p~SITE~?site",
			"find=~x~partid~site~visCols" },
		{ "X2Left", "columntitles=Num~Test", "tuple=~t~narrow.entityID~narrow.name~narrow.value",
			"rule=~r~t~?e~RESULT_ORDER~#visRows", "rule=~n~t~?e~TEST_NUM~?num", "rule=~m~t~?e~TEST_NAME~?tname",
			"find=~l~num~tname~visRows", "sort=visRows" },
		{ "Y", "columntitles=Value", "tuple=~t~narrow.entityID~narrow.name~narrow.value",
			"rule=~r~t~?e~RESULT_ORDER~#visRows", "rule=~c~t~?e~PART_RESULT_EVENT_ORDER~#visCols",
			"rule=~d~t~?e~RESULT~?data", "find=~y~data~visCols~visRows" } };

	/**
	 * A small entity-attribute-value table: tests 100 Vdd (3..3.6 V) and 200 Idd (≤ 50 mA), parts
	 * P1 (site 1) and P2 (site 2), and their four results; P2 fails Idd.
	 */
	public static File makeEav(File f) throws Exception {
		try (Connection c = DbaseUtil.doConnectToSqlite(f.getAbsolutePath(), false)) {
			c.createStatement().executeUpdate("CREATE TABLE narrow(entityID INTEGER, name TEXT, value NUMERIC)");
			insert(c, 1, "RESULT_ORDER", "1", "TEST_NUM", "100", "TEST_NAME", "Vdd", "UNITS", "V", "LO_LIMIT", "3", "HI_LIMIT", "3.6");
			insert(c, 2, "RESULT_ORDER", "2", "TEST_NUM", "200", "TEST_NAME", "Idd", "UNITS", "mA", "HI_LIMIT", "50");
			insert(c, 10, "PART_RESULT_EVENT_ORDER", "1", "PART_ID", "P1", "SITE", "1");
			insert(c, 11, "PART_RESULT_EVENT_ORDER", "2", "PART_ID", "P2", "SITE", "2");
			insert(c, 20, "RESULT_ORDER", "1", "PART_RESULT_EVENT_ORDER", "1", "RESULT", "3.3");
			insert(c, 21, "RESULT_ORDER", "2", "PART_RESULT_EVENT_ORDER", "1", "RESULT", "12.5");
			insert(c, 22, "RESULT_ORDER", "1", "PART_RESULT_EVENT_ORDER", "2", "RESULT", "3.1");
			insert(c, 23, "RESULT_ORDER", "2", "PART_RESULT_EVENT_ORDER", "2", "RESULT", "60");
		}
		return f;
	}

	public static void insert(Connection c, long eid, String... namesAndValues) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO narrow(entityID,name,value) VALUES (?,?,?)")) {
			for (int i = 0; i < namesAndValues.length; i += 2) {
				ps.setLong(1, eid);
				ps.setString(2, namesAndValues[i]);
				ps.setString(3, namesAndValues[i + 1]);
				ps.executeUpdate();
			}
		}
	}

	public static void waitFor(BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {});
		}
		assertTrue(cond.getAsBoolean(), "timed out");
	}

	private static DataTable tableOn(File f) {
		DataTable dt = new DataTable();
		dt.setDatabaseName(f.getAbsolutePath());
		int[] types = { DataTable.TYPE_XT, DataTable.TYPE_XL, DataTable.TYPE_Y };
		for (int p = 0; p < 3; p++) {
			for (int i = 1; i < PANES[p].length; i++) {
				String[] kv = PANES[p][i].split("=", 2);
				String val = RiriSep.convertAsciiToRiri(kv[1]);
				switch (kv[0]) {
				case "columntitles": dt.setColumnTitles(types[p], val); break;
				case "tuple": dt.setTuple(types[p], val); break;
				case "rule": dt.addRule(types[p], val); break;
				case "find": dt.setFindTuple(types[p], val); break;
				case "sort": dt.setSort(types[p], val); break;
				}
			}
		}
		dt.createView();
		return dt;
	}

	@Test
	void eavTableShowsItsCellsInTheThreePanes() throws Exception {
		DataTable dt = tableOn(makeEav(_dir.resolve("t.sqlite").toFile()));
		DbTableModel_XT xt = dt.getDbTableModelXT();
		DbTableModel_XL xl = dt.getDbTableModelXL();
		DbTableModel_Y y = dt.getDbTableModelY();
		waitFor(() -> y.getValueAt(1, 1) != null && xt.getValueAt(0, 1) != null && xl.getValueAt(1, 1) != null);

		assertEquals(2, xt.getRowCount());
		assertEquals("P1 1 P2 2", xt.getValueAt(0, 0) + " " + xt.getValueAt(1, 0) + " " + xt.getValueAt(0, 1) + " " + xt.getValueAt(1, 1));
		assertEquals(2, xl.getRowCount());
		assertEquals("100 Vdd 200 Idd", xl.getValueAt(0, 0) + " " + xl.getValueAt(0, 1) + " " + xl.getValueAt(1, 0) + " " + xl.getValueAt(1, 1));
		assertEquals("3.3 3.1 12.5 60", y.getValueAt(0, 0) + " " + y.getValueAt(0, 1) + " " + y.getValueAt(1, 0) + " " + y.getValueAt(1, 1));
		dt.closeDown();
	}

	@Test
	void doSqlQueryGivesColumnNamesAndTildeValues() throws Exception {
		DataTable dt = new DataTable();
		dt.setDatabaseName(makeEav(_dir.resolve("t.sqlite").toFile()).getAbsolutePath());
		StringBuilder values = new StringBuilder();
		String[] names = dt.doSqlQuery("SELECT entityID, name, value FROM narrow WHERE entityID=10 ORDER BY name", values);
		assertEquals("entityID name value", String.join(" ", names));
		assertEquals("~10~PART_ID~P1~10~PART_RESULT_EVENT_ORDER~1~10~SITE~1", values.toString());
		dt.closeDown();
	}

	@Test
	void missingOrEmptyDatabaseIsReportedNotFatal() throws Exception {
		File missing = _dir.resolve("none.sqlite").toFile();
		DataTable dt = tableOn(missing);
		assertNull(dt.doSqlQuery("SELECT 1", new StringBuilder()));
		assertEquals(0, dt.getDbTableModelY().getRowCount());
		assertFalse(missing.exists(), "no empty file is made");
		assertThrows(SQLException.class, () -> new Datasave_Csv(missing, null, null, ",", false));
		assertThrows(SQLException.class, () -> new Datasave_Stdf(missing, null));

		File empty = _dir.resolve("empty.sqlite").toFile();
		DbaseUtil.doConnectToSqlite(empty.getAbsolutePath(), false).close();
		DataTable dt2 = tableOn(empty);
		Thread.sleep(500);
		assertEquals(0, dt2.getDbTableModelY().getRowCount());
		assertNull(dt2.getDbTableModelY().getValueAt(0, 0));
		File out = _dir.resolve("empty.stdf").toFile();
		Datasave_Stdf ds = new Datasave_Stdf(empty, null);
		ds.saveTo(out);
		ds.close();
		assertEquals("[0.10, 1.10, 1.20]", DatasaveTest.records(java.nio.file.Files.readAllBytes(out.toPath()), new java.util.ArrayList<byte[]>()).toString());
	}
}
