package ri.core.stdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import ri.core.rtpanel.viewer.AppFromDbase;

import rtalk.util.RtalkLoggerInterface;

/**
 * Writes a RITdb as an STDF V4 file (little-endian, CPU_TYPE 2): FAR, MIR, then per part PIR, one
 * PTR per result and PRR, and last MRR. The constructor does all the work; the caller closes the
 * stream.
 *
 * The RITdb is the database's main table (ritdb1, else narrow) of entityID/name/value rows, read
 * as the DataTable reads it. Names are matched ignoring case:
 * - a result has a row (RESULT_ORDER, else TEST_ORDER), a column (PART_RESULT_EVENT_ORDER, else
 *   TEST_EVENT_ORDER) and RESULT;
 * - a test has a row and no column: TEST_NUM (default: the row), TEST_NAME (else TITLE, NAME),
 *   UNITS, LO_LIMIT, HI_LIMIT; a result may carry these too;
 * - a part has a column and no row: PART_ID (default: the column), HEAD_NUM, SITE_NUM (else SITE),
 *   HARD_BIN, SOFT_BIN, X_COORD, Y_COORD;
 * - the ENTITY_TYPE=INFO entity gives the MIR text fields of the same names (JOB_NAM defaults to
 *   its TITLE).
 * Whatever is missing stays at STDF's missing-value default. A result is failed when it lies
 * outside a limit; a part is failed when one of its results is.
 *
 * Settings ("true" to switch on): repeatLimits (limits in every PTR, not only a test's first),
 * repeatTestNames (TEST_TXT in every PTR), includeEmptyTests (a "not executed" PTR for a test
 * with no result for the part).
 */
public class RITdbToStdf4Translator {

	private static final String[] MIR_TEXT_FIELDS = { "LOT_ID", "PART_TYP", "NODE_NAM", "TSTR_TYP", "JOB_NAM", "JOB_REV",
			"SBLOT_ID", "OPER_NAM", "EXEC_TYP", "EXEC_VER", "TEST_COD", "TST_TEMP", "USER_TXT", "AUX_FILE", "PKG_TYP",
			"FAMLY_ID", "DATE_COD", "FACIL_ID", "FLOOR_ID", "PROC_ID", "OPER_FRQ", "SPEC_NAM", "SPEC_VER", "FLOW_ID",
			"SETUP_ID", "DSGN_REV", "ENG_ID", "ROM_COD", "SERL_NUM", "SUPR_NAM" };

	private OutputStream _out;
	private RtalkLoggerInterface _logger;
	private boolean _repeatLimits;
	private boolean _repeatTestNames;
	private boolean _includeEmptyTests;

	/** entityID → its names (upper case) → first value */
	private LinkedHashMap<Long,Map<String,String>> _entities = new LinkedHashMap<Long,Map<String,String>>();
	private TreeMap<Integer,Map<String,String>> _tests = new TreeMap<Integer,Map<String,String>>();
	private TreeMap<Integer,Map<String,String>> _parts = new TreeMap<Integer,Map<String,String>>();
	/** column → row → result */
	private TreeMap<Integer,TreeMap<Integer,Map<String,String>>> _results = new TreeMap<Integer,TreeMap<Integer,Map<String,String>>>();
	private Map<String,String> _info = new HashMap<String,String>();

	/** test numbers whose first PTR is written */
	private HashSet<Long> _testsSeen = new HashSet<Long>();

	public RITdbToStdf4Translator(Connection ritdb, OutputStream out, RtalkLoggerInterface logger, Map<String,String> settings) throws SQLException, IOException {
		_out = out;
		_logger = logger;
		_repeatLimits = isOn(settings, "repeatLimits");
		_repeatTestNames = isOn(settings, "repeatTestNames");
		_includeEmptyTests = isOn(settings, "includeEmptyTests");

		readRitdb(ritdb);
		sortEntities();

		long now = System.currentTimeMillis() / 1000L;
		writeFar();
		writeMir(now);
		TreeSet<Integer> rows = new TreeSet<Integer>(_tests.keySet());
		for (TreeMap<Integer,Map<String,String>> col : _results.values()) {
			rows.addAll(col.keySet());
		}
		TreeSet<Integer> cols = new TreeSet<Integer>(_parts.keySet());
		cols.addAll(_results.keySet());
		for (Integer col : cols) {
			writePart(col, rows);
		}
		writeMrr(now);
		_out.flush();
		log("STDF: " + cols.size() + " parts, " + rows.size() + " tests written");
	}

	private static boolean isOn(Map<String,String> settings, String name) {
		return settings != null && "true".equalsIgnoreCase(settings.get(name));
	}

	private void log(String msg) {
		if (_logger != null) {
			_logger.log(msg);
		}
	}

	//--------------------------------------------------------------------------------
	// Reading
	//--------------------------------------------------------------------------------

	private void readRitdb(Connection c) throws SQLException {
		String table = AppFromDbase.getDefaultTableNameFor(c);
		if (table == null) {
			log("STDF: the database has no table; only FAR, MIR and MRR are written");
			return;
		}
		Statement st = c.createStatement();
		try {
			ResultSet rs = st.executeQuery("SELECT entityID, name, value FROM \"" + table.replace("\"", "\"\"") + "\" ORDER BY entityID");
			while (rs.next()) {
				long eid = rs.getLong(1);
				String name = rs.getString(2);
				if (name == null) {
					continue;
				}
				Map<String,String> ent = _entities.get(eid);
				if (ent == null) {
					ent = new HashMap<String,String>();
					_entities.put(eid, ent);
				}
				String key = name.trim().toUpperCase();
				if (!ent.containsKey(key)) {
					ent.put(key, rs.getString(3));
				}
			}
		} finally {
			st.close();
		}
	}

	private void sortEntities() {
		String rowName = anyHas("RESULT_ORDER") ? "RESULT_ORDER" : "TEST_ORDER";
		String colName = anyHas("PART_RESULT_EVENT_ORDER") ? "PART_RESULT_EVENT_ORDER" : "TEST_EVENT_ORDER";
		int skipped = 0;
		for (Map<String,String> ent : _entities.values()) {
			Integer row = intOf(ent.get(rowName));
			Integer col = intOf(ent.get(colName));
			if (row != null && col != null) {
				TreeMap<Integer,Map<String,String>> colResults = _results.get(col);
				if (colResults == null) {
					colResults = new TreeMap<Integer,Map<String,String>>();
					_results.put(col, colResults);
				}
				colResults.put(row, ent);
			} else if (row != null) {
				_tests.put(row, ent);
			} else if (col != null) {
				_parts.put(col, ent);
			} else if ("INFO".equalsIgnoreCase(ent.get("ENTITY_TYPE")) && _info.isEmpty()) {
				_info = ent;
			} else if (ent.get(rowName) != null || ent.get(colName) != null) {
				skipped++;
			}
		}
		if (skipped > 0) {
			log("STDF: " + skipped + " entities with a row or column that is not a number were left out");
		}
	}

	private boolean anyHas(String name) {
		for (Map<String,String> ent : _entities.values()) {
			if (ent.containsKey(name)) {
				return true;
			}
		}
		return false;
	}

	private static Integer intOf(String s) {
		Double d = doubleOf(s);
		return d == null ? null : Integer.valueOf(d.intValue());
	}

	private static Double doubleOf(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The first of the names that one of the maps holds, the first map first; null if none. */
	private static String attr(Map<String,String> a, Map<String,String> b, String... names) {
		for (Map<String,String> m : new Map[] { a, b }) {
			if (m == null) {
				continue;
			}
			for (String name : names) {
				String v = m.get(name);
				if (v != null && v.trim().length() > 0) {
					return v.trim();
				}
			}
		}
		return null;
	}

	//--------------------------------------------------------------------------------
	// Records
	//--------------------------------------------------------------------------------

	private void writeFar() throws IOException {
		Rec r = new Rec();
		r.u1(2);	// CPU_TYPE: little-endian
		r.u1(4);	// STDF_VER
		r.writeTo(_out, 0, 10);
	}

	private void writeMir(long now) throws IOException {
		Rec r = new Rec();
		r.u4(now);	// SETUP_T
		r.u4(now);	// START_T
		r.u1(1);	// STAT_NUM
		r.c1(' ');	// MODE_COD
		r.c1(' ');	// RTST_COD
		r.c1(' ');	// PROT_COD
		r.u2(65535);	// BURN_TIM
		r.c1(' ');	// CMOD_COD
		for (String field : MIR_TEXT_FIELDS) {
			String v = attr(_info, null, field);
			if (v == null && field.equals("JOB_NAM")) {
				v = attr(_info, null, "TITLE");
			}
			r.cn(v);
		}
		r.writeTo(_out, 1, 10);
	}

	private void writePart(Integer col, TreeSet<Integer> rows) throws IOException {
		Map<String,String> part = _parts.get(col);
		TreeMap<Integer,Map<String,String>> results = _results.get(col);
		int head = intAttr(part, 1, "HEAD_NUM");
		int site = intAttr(part, 1, "SITE_NUM", "SITE");

		Rec pir = new Rec();
		pir.u1(head);
		pir.u1(site);
		pir.writeTo(_out, 5, 10);

		int numTest = 0;
		boolean failed = false;
		for (Integer row : rows) {
			Map<String,String> result = results == null ? null : results.get(row);
			if (result == null && !_includeEmptyTests) {
				continue;
			}
			failed |= writePtr(row, result, _tests.get(row), head, site);
			numTest++;
		}

		Rec prr = new Rec();
		prr.u1(head);
		prr.u1(site);
		prr.b1(failed ? 0x08 : 0x00);	// PART_FLG
		prr.u2(numTest);
		prr.u2(intAttr(part, failed ? 0 : 1, "HARD_BIN"));
		prr.u2(intAttr(part, 65535, "SOFT_BIN"));
		prr.i2(intAttr(part, -32768, "X_COORD"));
		prr.i2(intAttr(part, -32768, "Y_COORD"));
		prr.u4(0);	// TEST_T
		String partId = attr(part, null, "PART_ID");
		prr.cn(partId == null ? Integer.toString(col) : partId);
		prr.cn(null);	// PART_TXT
		prr.u1(0);	// PART_FIX: empty Bn
		prr.writeTo(_out, 5, 20);
	}

	private static int intAttr(Map<String,String> m, int dflt, String... names) {
		Integer v = intOf(attr(m, null, names));
		return v == null ? dflt : v.intValue();
	}

	/** Writes one PTR; true when the result failed its limits. */
	private boolean writePtr(Integer row, Map<String,String> result, Map<String,String> test, int head, int site) throws IOException {
		String num = attr(result, test, "TEST_NUM");
		Integer testNum = intOf(num);
		long tnum = testNum == null ? row.longValue() : testNum.longValue();
		boolean first = _testsSeen.add(tnum);
		boolean withLimits = first || _repeatLimits;

		Double lo = doubleOf(attr(result, test, "LO_LIMIT"));
		Double hi = doubleOf(attr(result, test, "HI_LIMIT"));
		int testFlg = 0;
		int parmFlg = 0xC0;	// limits pass when equal
		float value = 0f;
		boolean failed = false;
		if (result == null) {
			testFlg = 0x10 | 0x40 | 0x02;	// not executed, no pass/fail, no result
		} else {
			Double v = doubleOf(result.get("RESULT"));
			if (v == null) {
				testFlg = 0x02 | 0x40;	// result not valid, no pass/fail
			} else {
				value = v.floatValue();
				if (lo != null && v < lo) {
					parmFlg |= 0x10;
					failed = true;
				}
				if (hi != null && v > hi) {
					parmFlg |= 0x08;
					failed = true;
				}
				if (failed) {
					testFlg |= 0x80;
				}
			}
		}

		Rec r = new Rec();
		r.u4(tnum);
		r.u1(head);
		r.u1(site);
		r.b1(testFlg);
		r.b1(parmFlg);
		r.r4(value);
		r.cn(first || _repeatTestNames ? attr(result, test, "TEST_NAME", "TITLE", "NAME") : null);
		r.cn(null);	// ALARM_ID
		if (withLimits) {
			int opt = 0x02 | 0x04 | 0x08;	// no spec limits
			if (lo == null) {
				opt |= 0x40;
			}
			if (hi == null) {
				opt |= 0x80;
			}
			r.b1(opt);
			r.i1(0);	// RES_SCAL
			r.i1(0);	// LLM_SCAL
			r.i1(0);	// HLM_SCAL
			r.r4(lo == null ? 0f : lo.floatValue());
			r.r4(hi == null ? 0f : hi.floatValue());
			r.cn(attr(result, test, "UNITS"));
			r.cn(null);	// C_RESFMT
			r.cn(null);	// C_LLMFMT
			r.cn(null);	// C_HLMFMT
			r.r4(0f);	// LO_SPEC
			r.r4(0f);	// HI_SPEC
		} else {
			// the test's first PTR holds the defaults; the rest of the record is left out
			r.b1(0x02 | 0x01 | 0x04 | 0x08 | 0x10 | 0x20);
		}
		r.writeTo(_out, 15, 10);
		return failed;
	}

	private void writeMrr(long now) throws IOException {
		Rec r = new Rec();
		r.u4(now);	// FINISH_T
		r.c1(' ');	// DISP_COD
		r.cn(null);	// USR_DESC
		r.cn(null);	// EXC_DESC
		r.writeTo(_out, 1, 20);
	}

	/** The body of one record, little-endian. */
	private static class Rec {
		private ByteArrayOutputStream _b = new ByteArrayOutputStream();

		void u1(int v) {
			_b.write(v & 0xff);
		}

		void i1(int v) {
			u1(v);
		}

		void b1(int v) {
			u1(v);
		}

		void c1(char c) {
			u1(c);
		}

		void u2(int v) {
			u1(v);
			u1(v >> 8);
		}

		void i2(int v) {
			u2(v);
		}

		void u4(long v) {
			u2((int) (v & 0xffff));
			u2((int) ((v >> 16) & 0xffff));
		}

		void r4(float f) {
			u4(Float.floatToIntBits(f) & 0xffffffffL);
		}

		/** Length byte, then at most 255 characters; null is empty. */
		void cn(String s) {
			byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
			int len = Math.min(b.length, 255);
			u1(len);
			_b.write(b, 0, len);
		}

		void writeTo(OutputStream out, int type, int sub) throws IOException {
			int len = _b.size();
			out.write(len & 0xff);
			out.write((len >> 8) & 0xff);
			out.write(type);
			out.write(sub);
			_b.writeTo(out);
		}
	}
}
