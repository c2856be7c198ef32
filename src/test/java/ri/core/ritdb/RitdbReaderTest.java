/*
 * Checks RitdbReader against the small ritdb1 table that RlindaSetTest.ritdb() writes. It first
 * compares the SQL text that getEidRlindaFor builds, then the values the fetch methods return on
 * that data. The boolean picks ascending order, and each extra name/value pair adds a self-join on
 * entityID.
 */
package ri.core.ritdb;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ri.core.rlinda.RlindaSetTest;

public class RitdbReaderTest {

    @Test
    public void readerQueriesGiveTheWorkedExamplesSqlAndRows() throws Exception {
        // With false the entity IDs come out in DESC order, so the highest ID is first.
        assertEquals("SELECT DISTINCT n0.entityID\n"
            + "FROM ritdb1 n0\n"
            + "WHERE\n"
            + " n0.name='ENTITY_TYPE' AND n0.value='TEST'\n"
            + "ORDER BY n0.entityID DESC",RitdbReader.getEidRlindaFor(false,"ENTITY_TYPE","TEST").toSql());
        assertEquals("SELECT DISTINCT n0.entityID\n"
            + "FROM ritdb1 n0\n"
            + " JOIN ritdb1 n1 ON n0.entityID=n1.entityID AND n1.name='IN_SECTION' AND n1.value='4'\n"
            + " JOIN ritdb1 n2 ON n0.entityID=n2.entityID AND n2.name='IN_SUBSECTION' AND n2.value='1'\n"
            + "WHERE\n"
            + " n0.name='ENTITY_TYPE' AND n0.value='TEST'\n"
            + "ORDER BY n0.entityID ASC",
            RitdbReader.getEidRlindaFor(true,"ENTITY_TYPE","TEST","IN_SECTION","4","IN_SUBSECTION","1").toSql());

        // Tests 1, 2 and 4 have ENTITY_TYPE=TEST, but only 1 and 4 also have IN_SECTION=4 and
        // IN_SUBSECTION=1, which gives [1, 4] below.
        try(Connection c = RlindaSetTest.ritdb()) {
            RitdbReader r = new RitdbReader(c);
            // Of the TEST entities 1, 2 and 4, the highest ID is 4.
            assertEquals(Long.valueOf(4),r.fetchEidLatest("ENTITY_TYPE","TEST"));
            assertEquals(Arrays.asList(1L,4L),r.fetchEidsFrom("ENTITY_TYPE","TEST","IN_SECTION","4","IN_SUBSECTION","1"));
            // The rule matches the three TEST entities 1, 2 and 4, so count(eid) is 3.
            assertEquals(Integer.valueOf(3),r.fetchInt("+find=~set1~count(eid)+tuple=~ritdb1~ritdb1.entityID~ritdb1.name~ritdb1.value"
                + "+rule=~set1~ritdb1~?eid~ENTITY_TYPE~TEST"));
            assertEquals(Arrays.asList(3L),r.fetchEidsFromQuery("+find=~set1~eid+tuple=~ritdb1~ritdb1.entityID~ritdb1.name~ritdb1.value"
                + "+rule=~set1~ritdb1~?eid~ENTITY_TYPE~SECTION+function=~f1~sort~ASC~eid"));
            // Entity 3 holds two pairs, ENTITY_TYPE=SECTION and NAME=main, and the map prints them
            // in that order.
            assertEquals("ENTITY_TYPE=SECTION,NAME=main",r.readOrderedMap(3L).toString());
            r.closeUp();
        }
    }
}
