/*
 * Sends a testplan through both converter command lines. Testplan_CffToRitdb pulls the plan from a
 * seeded Guru server into a ritdb file, and Testplan_RitdbToCff writes that file back out as CFF.
 * Both texts are reparsed with PangoTestplan and rewritten with CffWriter, so that only their item
 * and entry lines are compared.
 */
package ri.core.ritdb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ri.core.cff.CffWriter;
import ri.core.pangolin.PangoTestSupport;
import ri.core.pangolin.model.PangoTestplan;
import ri.stub.guru.GuruStandIn;

class TestplanConvertersTest {
	@TempDir
	File dir;

	@Test
	void guruCffToRitdbAndBackKeepsItemsAndEntries() throws Exception {
		// The server has to be up before the converter's main runs, and it is closed in finally
		// even when an assertion fails.
		GuruStandIn server = PangoTestSupport.startSeededGuru(new File(dir, "store"), "demo-plan");
		try {
			File db = new File(dir, "plan.ritdb");
			File cff = new File(dir, "back.cff");
			// the fixed address given is sent to the stand-in
			Testplan_CffToRitdb.main(new String[] {"-query", "ri.sys.Title=Demo plan,ri.sys.ObjClass=RiTestplan",
													"-ritdb", db.getPath(), "-guru", "192.168.1.143"});
			Testplan_RitdbToCff.main(new String[] {"-cff", cff.getPath(), "-ritdb", db.getPath()});

			String expected = itemsAndEntries(PangoTestSupport.demoPlan());
			// Guards that the demo plan really holds a second section and a nested state entry, so
			// the equality below checks real content.
			assertTrue(expected.contains("sectionIndex=2") && expected.contains("state,id=s2,parent=L1"), expected);
			assertEquals(expected, itemsAndEntries(new String(Files.readAllBytes(cff.toPath()))));
		} finally {
			server.close();
		}
	}

	@Test
	void ritdbToCffClosesTheLastPanelBeforeTheChecksum() throws Exception {
		File cff = new File(dir, "back.cff");
		Testplan_RitdbToCff.main(new String[] {"-cff", cff.getPath(), "-ritdb", PangoTestSupport.demoRitdb(dir).getPath()});
		// The last panel's END line must sit directly before the CHECKSUM line, with a CRLF line
		// ending.
		assertTrue(new String(Files.readAllBytes(cff.toPath())).contains(":END\r\n:CHECKSUM"));
	}

	/** The testplan as the editor reads it, written out without its stamp and checksum lines. */
	private static String itemsAndEntries(String cff) throws IOException {
		String s = CffWriter.getStringFrom(new PangoTestplan(cff));
		// Drops the first line and everything from CHECKSUM on; for example, "S\nA\n:CHECKSUM x"
		// gives "A\n".
		return s.substring(s.indexOf('\n') + 1, s.indexOf(":CHECKSUM"));
	}
}
