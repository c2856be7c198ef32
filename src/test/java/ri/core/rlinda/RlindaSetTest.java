/*
 * Tests RlindaSet, which turns a query made of tuple, rule, find and function records into SQL.
 * Each test compares the generated SQL text and then runs it against a fresh in-memory SQLite
 * ritdb1 table built by ritdb(), with rows() flattening the result. The cases cover the JOIN and
 * WHERE join styles, nullable rules, sort, limit, groupby, distinct, OR-combined conditions, lists
 * and dates. They also cover parameters, insert, view and raw SQL, and the ascii, CSV and riri
 * text forms of one set.
 */
package ri.core.rlinda;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import ri.core.dbase.DbaseUtil;
import ri.core.riri.RiriSep;
import ri.core.ritdb.RitdbWriter;

public class RlindaSetTest {
    /**
     * Tuple "ritdb1" maps its three fields to the entityID, name and value columns; the trailing
     * newline lets further records be appended directly.
     */
    static final String TUPLE = "tuple=~ritdb1~ritdb1.entityID~ritdb1.name~ritdb1.value\n";

    /** A small in-memory ritdb1 written by RitdbWriter: tests 1,2,4, section 3, results 10-14. */
    public static Connection ritdb() throws Exception {
        // Each call opens a new in-memory database, so no two tests share data; the caller closes
        // the connection.
        Connection c = DbaseUtil.doConnectToSqlite(":memory:",false);
        RitdbWriter w = new RitdbWriter(c,false,true);
        w.beginBatch();
        Object rows[][] = {
            {1L,"ENTITY_TYPE","TEST"},{1L,"IN_SECTION","4"},{1L,"IN_SUBSECTION","1"},{1L,"NAME","vdd"},
            {1L,"UNITS","V"},{1L,"DATE","2024-01-05 10:00:00"},
            {2L,"ENTITY_TYPE","TEST"},{2L,"IN_SECTION","4"},{2L,"IN_SUBSECTION","2"},{2L,"NAME","idd"},
            {3L,"ENTITY_TYPE","SECTION"},{3L,"NAME","main"},
            {4L,"ENTITY_TYPE","TEST"},{4L,"IN_SECTION","4"},{4L,"IN_SUBSECTION","1"},{4L,"NAME","ioh"},
            {4L,"DATE","2023-12-31 23:00:00"}};
        for(Object r[] : rows)
            w.emitRecord((Long)r[0],(String)r[1],r[2]);
        // Each triple is one result entity 10+i with its row, column and value; for example, i=2
        // writes entity 12 with row 2, column 3 and value c.
        String res[][] = {{"1","1","a"},{"1","2","b"},{"2","3","c"},{"3","1","d"},{"1","4","e"}};
        for(int i = 0; i < res.length; i++) {
            w.emitRecord(10L+i,"RESULT_ORDER",res[i][0]);
            w.emitRecord(10L+i,"PART_RESULT_EVENT_ORDER",res[i][1]);
            w.emitRecord(10L+i,"RESULT",res[i][2]);
        }
        w.endBatch();
        return c;
    }

    /** Each row as its columns joined by '|'. */
    public static List<String> rows(Connection c,String sql) throws SQLException {
        List<String> list = new ArrayList<String>();
        try(Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // JDBC columns are 1-based. A SQL NULL comes back from getString as null and
            // StringBuilder appends it as "null", which the nullable check relies on ("2|null").
            int n = rs.getMetaData().getColumnCount();
            while(rs.next()) {
                StringBuilder sb = new StringBuilder();
                for(int i = 1; i <= n; i++)
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                list.add(sb.toString());
            }
        }
        return list;
    }

    private static String sql(String ascii) throws Exception {
        return RlindaSet.rlindaFromAsciiLines(ascii).toSql();
    }

    @Test
    public void yPaneWorkedExampleBuiltLikeTheModel() throws Exception {
        // as DbTableModel_Y.createRlindaQueryObject/setupRlinda build it, from bare widget values
        RlindaSet q = new RlindaSet();
        q.addTuple(new Rlinda_Tuple("t~ritdb1.entityID~ritdb1.name~ritdb1.value"));
        // The shared ?e joins all three rules on entityID. #visRows and #visCols name conditions
        // that the list functions below fill, and ?data binds the RESULT value.
        q.addRules(Arrays.asList(new Rlinda_Rule("r1~t~?e~RESULT_ORDER~#visRows"),
                                 new Rlinda_Rule("r2~t~?e~PART_RESULT_EVENT_ORDER~#visCols"),
                                 new Rlinda_Rule("r3~t~?e~RESULT~?data")));
        // The find selects data, visCols and visRows, which show up as n2.value, n1.value and
        // n0.value.
        q.setFind(new Rlinda_Find("y~data~visCols~visRows"));
        q.requestedJoinStyle(JoinStyle.INNER_WHERE);
        Rlinda_Function cols = Rlinda_Function.factory("visCols","list",null,0);
        Rlinda_Function rows = Rlinda_Function.factory("visRows","list",null,0);
        q.addFunction(cols);
        q.addFunction(rows);
        // The operands are set after the functions were added to the set, and they still reach the
        // SQL as the two IN lists.
        cols.setOperands(new String[] {"1","2","3"},0,true);
        rows.setOperands(new String[] {"1","2"},0,true);
        String sql = q.toSql();
        assertEquals("SELECT n2.value, n1.value, n0.value\n"
            + "FROM ritdb1 n0, ritdb1 n1, ritdb1 n2\n"
            + "WHERE\n"
            + " n0.entityID=n1.entityID AND n0.entityID=n2.entityID AND n0.name='RESULT_ORDER' AND n1.name='PART_RESULT_EVENT_ORDER'"
            + " AND n2.name='RESULT' AND n0.value IN (1,2) AND n1.value IN (1,2,3)",sql);
        assertEquals(Arrays.asList("data","visCols","visRows"),q.ruleNames());
        try(Connection c = ritdb()) {
            List<String> got = rows(c,sql);
            // The INNER_WHERE SQL has no ORDER BY, so the rows are sorted here. Rows 1–2 and
            // columns 1–3 keep entities 10, 11 and 12 (a, b, c); entity 13 is in row 3 and entity
            // 14 in column 4, so both drop out.
            got.sort(null);
            assertEquals(Arrays.asList("a|1|1","b|2|1","c|3|2"),got);
        }
    }

    @Test
    public void joinsOverTwoTuplesAndNullableRules() throws Exception {
        try(Connection c = ritdb(); Statement st = c.createStatement()) {
            // A second table, keyed by testEid, that the shared ?e joins to ritdb1.entityID.
            st.execute("CREATE TABLE limits(testEid INTEGER, lo REAL)");
            st.execute("INSERT INTO limits VALUES (1,0.5),(4,2.0)");
            String two = TUPLE + "tuple=~lim~limits.testEid~limits.lo\n"
                + "rule=~r1~ritdb1~?e~NAME~?name\nrule=~r2~lim~?e~?lo\nfind=~f~name~lo\nfunction=~s~sort~name\n";
            RlindaSet set = RlindaSet.rlindaFromAsciiLines(two);
            String from = set.toSql();
            // The default style joins with JOIN ... ON, while INNER_WHERE moves the join condition
            // into WHERE; both must return the same rows.
            assertEquals("SELECT n0.value, n1.lo\nFROM ritdb1 n0\n JOIN limits n1 ON n0.entityID=n1.testEid\n"
                + "WHERE\n n0.name='NAME'\nORDER BY n0.value ASC",from);
            set.requestedJoinStyle(JoinStyle.INNER_WHERE);
            String where = set.toSql();
            assertEquals("SELECT n0.value, n1.lo\nFROM ritdb1 n0, limits n1\n"
                + "WHERE\n n0.entityID=n1.testEid AND n0.name='NAME'\nORDER BY n0.value ASC",where);
            // Only entities 1 and 4 have limits rows; sorted by name, ioh (4) gives 2.0 and vdd
            // (1) gives 0.5.
            List<String> expect = Arrays.asList("ioh|2.0","vdd|0.5");
            assertEquals(expect,rows(c,from));
            assertEquals(expect,rows(c,where));

            // the nullable rule comes first but is never n0; it becomes a LEFT JOIN
            String nullable = TUPLE + "rule=~r2~ritdb1~?e~UNITS~?units\nrule=~r1~ritdb1~?e~ENTITY_TYPE~TEST\n"
                + "find=~f~e~units\nfunction=~n~nullable~units\nfunction=~s~sort~e\n";
            String sql = sql(nullable);
            assertEquals("SELECT n0.entityID, n1.value\nFROM ritdb1 n0\n"
                + " LEFT JOIN ritdb1 n1 ON n0.entityID=n1.entityID AND n1.name='UNITS'\n"
                + "WHERE\n n0.name='ENTITY_TYPE' AND n0.value='TEST'\nORDER BY n0.entityID ASC",sql);
            // Only test 1 has UNITS, so tests 2 and 4 keep their row with a null value.
            assertEquals(Arrays.asList("1|V","2|null","4|null"),rows(c,sql));
            // Without the nullable function the rule becomes an inner join, which drops tests 2
            // and 4.
            assertEquals(Arrays.asList("1|V"),rows(c,sql(nullable.replace("function=~n~nullable~units\n",""))));
        }
    }

    @Test
    public void functionsSortLimitGroupDistinctOrListDate() throws Exception {
        try(Connection c = ritdb()) {
            String names = TUPLE + "rule=~r~ritdb1~?e~NAME~?name\nfind=~f~name~e\n";
            // The names are vdd, main, ioh and idd in DESC order, so LIMIT 2 keeps vdd (1) and
            // main (3).
            String sql = sql(names + "function=~s~sort~DESC~name\nfunction=~l~limit~2");
            assertEquals("SELECT n0.value, n0.entityID\nFROM ritdb1 n0\nWHERE\n n0.name='NAME'\n"
                + "ORDER BY n0.value DESC\nLIMIT 2",sql);
            assertEquals(Arrays.asList("vdd|1","main|3"),rows(c,sql));

            String types = TUPLE + "rule=~r~ritdb1~?e~ENTITY_TYPE~?type\nfunction=~s~sort~type\n";
            // Result entities 10–14 have no ENTITY_TYPE, so the groups are SECTION with 1 entity
            // and TEST with 3.
            sql = sql(types + "find=~f~type~count(e)\nfunction=~g~groupby~type");
            assertTrue(sql.startsWith("SELECT n0.value, count(n0.entityID)\n") && sql.contains("\nGROUP BY n0.value\n"),sql);
            assertEquals(Arrays.asList("SECTION|1","TEST|3"),rows(c,sql));
            // Without groupby, DISTINCT collapses the three TEST rows into one.
            sql = sql(types + "find=~f~type\nfunction=~d~distinct");
            assertTrue(sql.startsWith("SELECT DISTINCT n0.value\n"),sql);
            assertEquals(Arrays.asList("SECTION","TEST"),rows(c,sql));

            // combineAs OR joins the two named conditions in parentheses; without a find all fields are selected
            sql = sql(TUPLE + "rule=~r1~ritdb1~?e~IN_SUBSECTION~#sub\nrule=~r2~ritdb1~?e~NAME~#nm\n"
                + "function=~sub~=~2\nfunction=~nm~=~vdd\nfunction=~c~combineAs~OR~sub~nm\nfunction=~s~sort~e");
            // The numeric operand 2 stays unquoted and the text operand vdd is quoted.
            assertTrue(sql.contains("WHERE\n n0.name='IN_SUBSECTION' AND ( n0.value = 2 OR n1.value = 'vdd') "),sql);
            // The columns are entityID, subsection and name. Entity 1 passes on NAME=vdd and
            // entity 2 on IN_SUBSECTION=2, while entity 4 matches neither condition.
            assertEquals(Arrays.asList("1|1|vdd","2|2|idd"),rows(c,sql));

            String nm = TUPLE + "rule=~r~ritdb1~?e~NAME~#nm\nfind=~f~e\nfunction=~s~sort~e\n";
            // List operands keep their own quotes, which gives IN ('vdd','ioh') and matches
            // entities 1 and 4.
            sql = sql(nm + "function=~nm~list~'vdd'~'ioh'");
            assertTrue(sql.contains(" n0.name='NAME' AND n0.value IN ('vdd','ioh')\n"),sql);
            assertEquals(Arrays.asList("1","4"),rows(c,sql));

            // The date operator wraps both sides in datetime(). Entity 1 (2024-01-05) passes the
            // 2024-01-01 bound and entity 4 (2023-12-31) fails it.
            sql = sql(TUPLE + "rule=~r~ritdb1~?e~DATE~#when\nfind=~f~e\nfunction=~when~>~date~2024-01-01");
            assertTrue(sql.endsWith(" n0.name='DATE' AND  (datetime(n0.value) > datetime('2024-01-01')) "),sql);
            assertEquals(Arrays.asList("1"),rows(c,sql));
        }
    }

    @Test
    public void threeConditionsJoinedByOr() throws Exception {
        // The two combineAs records share nm. Entity 2 passes through IN_SUBSECTION=2 and entity 4
        // through NAME=ioh. No entity has IN_SECTION 5, and entity 1 matches none of the three.
        String sql = sql(TUPLE + "rule=~r1~ritdb1~?e~IN_SUBSECTION~#sub\nrule=~r2~ritdb1~?e~NAME~#nm\nrule=~r3~ritdb1~?e~IN_SECTION~#sec\n"
            + "function=~sub~=~2\nfunction=~nm~=~ioh\nfunction=~sec~=~5\nfunction=~c1~combineAs~OR~sub~nm\nfunction=~c2~combineAs~OR~nm~sec\n"
            + "find=~f~e\nfunction=~s~sort~e");
        try(Connection c = ritdb()) {
            assertEquals(Arrays.asList("2","4"),rows(c,sql));
        }
    }

    @Test
    public void parametersInsertViewAndRawSql() throws Exception {
        // The name record names the set byType with the parameter ptype, which the rule then uses
        // as its ENTITY_TYPE value.
        String byType = "name=byType~ptype\n" + TUPLE + "rule=~r~ritdb1~?e~ENTITY_TYPE~ptype\nfind=~f~e\nfunction=~s~sort~e\n";
        RlindaSet set = RlindaSet.rlindaFromAsciiLines(byType);
        assertEquals("byType",set.getDescrName());
        try(Connection c = ritdb(); Statement st = c.createStatement()) {
            // toSql with a list fills in the parameter: SECTION selects entity 3, and TEST selects
            // 1, 2 and 4.
            assertEquals(Arrays.asList("3"),rows(c,set.toSql(new ArrayList<String>(Arrays.asList("SECTION")))));
            assertEquals(Arrays.asList("1","2","4"),rows(c,set.toSql(new ArrayList<String>(Arrays.asList("TEST")))));

            st.execute("CREATE TABLE picked(eid INTEGER)");
            // The replace swaps ptype for TEST in both the name record and the rule.
            String sql = sql(byType.replace("ptype\n","TEST\n") + "insert=~picked");
            assertTrue(sql.startsWith("INSERT INTO picked SELECT n0.entityID\nFROM ritdb1 n0"),sql);
            // The insert copies the three TEST entity IDs into picked, which the raw SQL check
            // below counts, so this step must run first.
            assertEquals(3,st.executeUpdate(sql));

            sql = sql(byType.replace("ptype\n","SECTION\n") + "view=~sections");
            assertTrue(sql.startsWith("CREATE TEMP VIEW IF NOT EXISTS sections AS SELECT n0.entityID\n"),sql);
            st.execute(sql);
            assertEquals(Arrays.asList("3"),rows(c,"SELECT * FROM sections"));

            // An sql record replaces the generated query outright with its own text.
            sql = sql(byType + "sql=~SELECT count(*) FROM picked");
            assertEquals("SELECT count(*) FROM picked",sql);
            assertEquals(Arrays.asList("3"),rows(c,sql));
        }
    }

    @Test
    public void textFormsRenameAndUnknownRecords() throws Exception {
        // The records are in the '+' form and in an order different from the CSV below. The CSV,
        // getRlindaString and riri forms of the set must each give the same SQL.
        String ascii = "+find=~set1~eid+tuple=~ritdb1~ritdb1.entityID~ritdb1.name~ritdb1.value"
            + "+function=~f1~sort~DESC~eid+rule=~set1~ritdb1~?eid~ENTITY_TYPE~TEST";
        RlindaSet set = RlindaSet.rlindaFromAsciiLines(ascii);
        String expect = set.toSql();
        String csv = "find,set1,eid\ntuple,ritdb1,ritdb1.entityID,ritdb1.name,ritdb1.value\n"
            + "function,f1,sort,DESC,eid\nrule,set1,ritdb1,?eid,ENTITY_TYPE,TEST";
        assertEquals(expect,RlindaSet.rlindaFromCsv(csv).toSql());
        assertEquals(expect,RlindaSet.rlindaFromAsciiOrRiri(set.getRlindaString(2,true)).toSql());
        assertEquals(expect,new RlindaSet(RiriSep.convertAsciiToRiri(ascii)).toSql());

        // Only the ritdb1. column prefixes become copy.; the tuple name t stays, and a newline is
        // added at the end.
        assertEquals("tuple=~t~copy.entityID~copy.name\n+rule=~r~t~?e~X\n",
            RlindaSet.renameTableEntriesTo("copy","tuple=~t~ritdb1.entityID~ritdb1.name\n+rule=~r~t~?e~X"));

        String bogus = RiriSep.convertAsciiToRiri("+bogus=~x" + ascii);
        // An unknown record kind throws when the flag asks to fail on errors.
        assertThrows(RlindaParseException.class,() -> new RlindaSet().addRiri(bogus,true));
        assertEquals(expect,new RlindaSet(bogus).toSql());       // dropped when not failing on errors
    }
}
