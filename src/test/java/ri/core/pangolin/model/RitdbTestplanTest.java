/*
 * Checks RitdbTestplan on a RITdb built from the demo plan: its name, its tree children, a panel's
 * size and entries, the late loading of a section's subsections, and saving the edits of an open
 * plan when a second plan opens the same file. It also checks how TagFactory numbers fresh tags.
 */
package ri.core.pangolin.model;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ri.core.dbase.DbaseUtil;
import ri.core.pangolin.PangoTestSupport;
import ri.core.ritdb.OmapRitdbNode;

class RitdbTestplanTest {
	@TempDir
	File dir;

	@Test
	void loadsTheRitdbAndItsSections() throws Exception {
		RitdbTestplan plan = new RitdbTestplan(DbaseUtil.doConnectToSqlite(PangoTestSupport.demoRitdb(dir).getPath(), true));
		try {
			assertEquals("Demo plan", plan.getName());
			// root: the first section's panel, then the other section
			assertEquals(2, plan.getChildCount(plan));
			TpSectionEntry_ panel = (TpSectionEntry_) plan.getChild(plan, 0);
			assertEquals("Panel 1", panel.toString());
			assertEquals(new Dimension(800, 600), panel.getSectionEntrySize());
			assertEquals(10, panel.getTopLevelEntries().size());
			// Index 8 of the ten top-level entries is the lock L1, which holds two entries.
			OmapRitdbNode lock = panel.getTopLevelEntries().get(8);
			assertEquals("L1", lock.getValueAsString("id"));
			assertEquals(2, lock.childCnt());

			TestplanSection corners = (TestplanSection) plan.getChild(plan, 1);
			assertEquals("Corners", corners.toString());
			assertEquals(0, corners.getSectionEntryCnt());		// read when first shown
			// Gathering fills the section, after which its first subsection is Hot with two
			// entries, and Corners is still child 1 of the root.
			corners.gatherUpTheSubsections();
			assertEquals("Hot", corners.getSectionEntry(0).toString());
			assertEquals(2, corners.getSectionEntry(0).getTopLevelEntries().size());
			assertEquals(1, plan.getIndexOfChild(plan, corners));
		} finally {
			plan.closeUp();
		}
	}

	@Test
	void openingAnotherPlanSavesTheEditsOfTheOpenOne() throws Exception {
		String db = PangoTestSupport.demoRitdb(dir).getPath();
		RitdbTestplan first = new RitdbTestplan(DbaseUtil.doConnectToSqlite(db, true));
		// The edit goes through a changer that the factory built on the first plan, which is left
		// open. The second plan opening the same file must read 5, so opening it saved the first
		// plan's edit.
		RiChgr vdd = RiChgr.factory(((TpSectionEntry_) first.getChild(first, 0)).getTopLevelEntries().get(0));
		vdd.setTheValue("5");

		RitdbTestplan second = new RitdbTestplan(DbaseUtil.doConnectToSqlite(db, true));
		try {
			OmapRitdbNode node = ((TpSectionEntry_) second.getChild(second, 0)).getTopLevelEntries().get(0);
			assertEquals("5", node.getValueAsString("value"));
		} finally {
			second.closeUp();
		}
	}

	@Test
	void tagFactoryGivesFreshTags() {
		TagFactory tags = TagFactory.instance();
		// TagFactory is one shared instance, so it is cleared first and tags left by other tests
		// do not count.
		tags.clear();
		tags.add("t1");
		tags.add(null);
		tags.add("--");
		tags.add(" t3 ");
		// t1 and the trimmed t3 count as taken, and neither null nor -- takes a number. So the
		// lowest free tag is t2, and because a handed-out tag then counts as taken, the next one
		// is t4.
		assertEquals("t2", tags.nextAvailableTag());
		assertEquals("t4", tags.nextAvailableTag());
		tags.clear();
		// After clearing, numbering starts again at t1.
		assertEquals("t1", tags.nextAvailableTag());
	}
}
