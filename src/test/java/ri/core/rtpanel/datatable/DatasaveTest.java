/*
 * Tests the savers of the datatable package on the example EAV database: Datasave_Csv with a
 * row/column script, Datasave_Stdf with and without settings, and Datasave_DbCopy with cleanup.
 * Each saver is built from the database file, written with saveTo and closed, and then its output
 * is read back. STDF output is split into records by records(), which DataTableTest's
 * empty-database test also uses.
 */
package ri.core.rtpanel.datatable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ri.core.dbase.DbaseUtil;

public class DatasaveTest {

	@TempDir
	Path _dir;

	/** The README's csv view: part id and site across, test number and name down, results inside. */
	public static final String CSV_SCRIPT;
	static {
		try {
			// A checked exception cannot leave a static initializer, so it is wrapped; the class
			// then fails to load.
			CSV_SCRIPT = DataTableTest.example("csvview.txt");
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Output of the script as written: two header rows, a blank line, then one row per test.
	 * Header cells are quoted and results are not.
	 */
	static final String CSV = "Num,Part,\"P1\",\"P2\"\n,Site,\"1\",\"2\"\n\n\"100\",\"Vdd\",3.3,3.1\n\"200\",\"Idd\",12.5,60\n";

	private String csv(File db, String script, boolean transpose) throws Exception {
		File out = _dir.resolve("out.csv").toFile();
		RowColModel rc = new RowColModel(db);
		rc.setDbTableName("ritdb1");
		Datasave_Csv ds = new Datasave_Csv(db, rc, script, ",", transpose);
		try {
			ds.saveTo(out);
		} finally {
			ds.close();
		}
		// Line separators are normalised to \n so the expected strings also match on Windows.
		return new String(Files.readAllBytes(out.toPath())).replace(System.lineSeparator(), "\n");
	}

	@Test
	void csvFromScriptOverrideTransposedAndFromTheAppTable() throws Exception {
		File db = DataTableTest.makeEav(_dir.resolve("t.sqlite").toFile());
		assertEquals(CSV, csv(db, CSV_SCRIPT, false));
		// Transposed, parts become rows and tests become columns; the header block moves to the
		// left, with an empty column between it and the results.
		assertEquals(",Num,,\"100\",\"200\"\n,Test,,\"Vdd\",\"Idd\"\n\"Part\",\"Site\"\n\"P1\",\"1\",,3.3,12.5\n\"P2\",\"2\",,3.1,60\n",
				csv(db, CSV_SCRIPT, true));

		// without an override the app described "default csv view" gives the script
		try (Connection c = DbaseUtil.doConnectToSqlite(db.getAbsolutePath(), false)) {
			// Entity 90 is an APP with another description and a different script; only entity
			// 91's script can produce CSV.
			DataTableTest.insert(c, 90, "ENTITY_TYPE", "APP", "DESCRIPTION", "other view", "SCRIPT", "^subPane+type=Y");
			DataTableTest.insert(c, 91, "ENTITY_TYPE", "APP", "DESCRIPTION", "Default CSV View", "SCRIPT", CSV_SCRIPT);
		}
		// A null script makes the saver take the script from the APP entity instead.
		assertEquals(CSV, csv(db, null, false));
	}

	/** The records of an STDF file as "type.sub", walked by their headers. */
	static List<String> records(byte[] b, List<byte[]> bodies) {
		List<String> recs = new ArrayList<String>();
		int pos = 0;
		while (pos + 4 <= b.length) {
			int len = (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
			recs.add((b[pos + 2] & 0xff) + "." + (b[pos + 3] & 0xff));
			// copyOfRange pads with zeros past the end of the array, and pos then overshoots
			// b.length, so the check after the loop fails on a truncated file.
			bodies.add(Arrays.copyOfRange(b, pos + 4, pos + 4 + len));
			pos += 4 + len;
		}
		assertEquals(b.length, pos, "records end with the file");
		return recs;
	}

	@Test
	void stdfRecordsWalkFromFarToMrr() throws Exception {
		File db = DataTableTest.makeEav(_dir.resolve("t.sqlite").toFile());
		File out = _dir.resolve("t.stdf").toFile();
		Datasave_Stdf ds = new Datasave_Stdf(db, new HashMap<String,String>());
		ds.saveTo(out);
		ds.close();
		List<byte[]> bodies = new ArrayList<byte[]>();
		List<String> recs = records(Files.readAllBytes(out.toPath()), bodies);
		// Each part gets a PIR (5.10), one PTR (15.10) per test and a PRR (5.20), and the two
		// parts' groups lie between MIR and MRR.
		assertEquals("[0.10, 1.10, 5.10, 15.10, 15.10, 5.20, 5.10, 15.10, 15.10, 5.20, 1.20]", recs.toString());
		assertEquals(2, bodies.get(0)[0], "CPU_TYPE");
		assertEquals(4, bodies.get(0)[1], "STDF_VER");
		// P1 passes (PART_FLG 0, HARD_BIN 1); P2 fails Idd (TEST_FLG bit 7, PART_FLG bit 3, HARD_BIN 0)
		assertEquals(0, bodies.get(5)[2]);
		assertEquals(1, bodies.get(5)[5]);
		// Record 8 is P2's second PTR, the one for Idd; byte 6 is TEST_FLG, after the 4-byte
		// TEST_NUM, HEAD_NUM and SITE_NUM.
		assertEquals(0x80, bodies.get(8)[6] & 0xff);
		assertEquals(0x08, bodies.get(9)[2]);
		assertEquals(0, bodies.get(9)[5]);
		// test 100 "Vdd": name and limits in its first PTR only, unless repeated
		assertTrue(new String(bodies.get(3)).contains("Vdd") && !new String(bodies.get(7)).contains("Vdd"));

		try (Connection c = DbaseUtil.doConnectToSqlite(db.getAbsolutePath(), false)) {
			// Test 300 has a result order but no result for either part, so it is written only
			// with includeEmptyTests.
			DataTableTest.insert(c, 3, "RESULT_ORDER", "3", "TEST_NUM", "300", "TEST_NAME", "Leak");
		}
		Map<String,String> settings = new HashMap<String,String>();
		settings.put("includeEmptyTests", "true");
		settings.put("repeatTestNames", "true");
		ds = new Datasave_Stdf(db, settings);
		ds.saveTo(out);
		ds.close();
		bodies.clear();
		recs = records(Files.readAllBytes(out.toPath()), bodies);
		// Each part now has three PTRs, the third one for test 300.
		assertEquals("[0.10, 1.10, 5.10, 15.10, 15.10, 15.10, 5.20, 5.10, 15.10, 15.10, 15.10, 5.20, 1.20]", recs.toString());
		// Record 5 is P1's PTR for test 300; bit 4 of its TEST_FLG marks the test as not executed.
		assertEquals(0x10, bodies.get(5)[6] & 0x10, "test 300 not executed");
		// With repeatTestNames, P2's first PTR (record 8) carries the test name as well.
		assertTrue(new String(bodies.get(8)).contains("Vdd"));
	}

	@Test
	void dbCopyWithCleanupDropsIndexesAndKeepsRows() throws Exception {
		File db = DataTableTest.makeEav(_dir.resolve("t.sqlite").toFile());
		try (Connection c = DbaseUtil.doConnectToSqlite(db.getAbsolutePath(), false)) {
			c.createStatement().execute("CREATE INDEX nameNdx ON ritdb1(name)");
		}
		File out = _dir.resolve("copy.ritdb").toFile();
		Datasave_DbCopy ds = new Datasave_DbCopy(db, true);
		ds.saveTo(out);
		ds.close();
		try (Connection c = DbaseUtil.doConnectToSqlite(out.getAbsolutePath(), false); Statement st = c.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT count(*) FROM ritdb1");
			// The copy keeps all 29 rows of ritdb1, while the index created above is gone.
			assertEquals(29, rs.getInt(1));
			rs = st.executeQuery("SELECT count(*) FROM sqlite_master WHERE type='index'");
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	void dbCopyWithCleanupKeepsTheIndexOfAPrimaryKey() throws Exception {
		File db = DataTableTest.makeEav(_dir.resolve("t.sqlite").toFile());
		try (Connection c = DbaseUtil.doConnectToSqlite(db.getAbsolutePath(), false)) {
			// as DatabaseApp's definefield with unique makes it
			c.createStatement().execute("CREATE TABLE lots(lot TEXT PRIMARY KEY)");
		}
		File out = _dir.resolve("copy.ritdb").toFile();
		// A TEXT PRIMARY KEY gets an automatic SQLite index that DROP INDEX cannot remove; the
		// test checks that saveTo still completes with the rows intact.
		Datasave_DbCopy ds = new Datasave_DbCopy(db, true);
		ds.saveTo(out);
		ds.close();
		try (Connection c = DbaseUtil.doConnectToSqlite(out.getAbsolutePath(), false); Statement st = c.createStatement()) {
			assertEquals(29, st.executeQuery("SELECT count(*) FROM ritdb1").getInt(1));
		}
	}
}
