package ri.core.pangolin.model;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ri.core.cff.CffReader;
import ri.core.cff.CffWriter;
import ri.core.guru.GuruAccess;
import ri.core.guru.Query;
import ri.core.pangolin.PangoTestSupport;
import ri.core.pangolin.gui.TesterChoiceButn;
import ri.core.pangolin.gui.TesterPanel;
import ri.stub.guru.GuruStandIn;

class PangoTesterTest {
	@TempDir
	File dir;

	@Test
	void testerFromGuruListsItsInstrumentsAndButtons() throws Exception {
		GuruStandIn server = PangoTestSupport.startSeededGuru(dir, "bench1", "dmm100", "psu200");
		try {
			// The query picks the tester definition by its object class and title.
			PangoTester tester = PangoTester.create(GuruAccess.instance(),
								new Query("ri.sys.ObjClass=RiTesterDef,ri.sys.Title=Bench1"));
			assertEquals("Bench1", tester.getName());
			List<String> names = new ArrayList<String>();
			for (RiInstrument instr : tester.getInstruments().values())
				names.add(instr.getName());
			assertEquals(List.of("dmm1", "psu1"), names);		// psu1's definition has a bare :PANEL

			// After CffWriter turns the tester into bytes and a fresh tester reads them back, psu1
			// is found under the key PSU200, not under its name, and still has its description.
			PangoTester back = PangoTester.create();			// written out and read back
			back.cffStreamIn(new CffReader(new ByteArrayInputStream(CffWriter.getBytesFrom(tester))));
			RiInstrument psu = back.getInstruments().get("PSU200");
			assertEquals("psu1 Bench supply", psu.getName() + " " + psu.getDescription());
			assertEquals(2, back.getInstruments().size());

			TesterPanel panel = new TesterPanel(tester);
			JTabbedPane tabs = PangoTestSupport.find(panel, JTabbedPane.class).get(0);
			// Tab 1 belongs to psu1. Its buttons show each state with its value and unit, and
			// Iout, which has no value, shows a dash.
			assertEquals("psu1", tabs.getTitleAt(1));
			List<TesterChoiceButn> butns = PangoTestSupport.find(tabs.getComponentAt(1), TesterChoiceButn.class);
			TreeSet<String> texts = new TreeSet<String>();
			for (TesterChoiceButn b : butns)
				texts.add(b.getText().trim());
			// A sorted set compares the texts without depending on the order in which the buttons
			// were found.
			assertEquals(new TreeSet<String>(List.of("Vout: 5 V", "Ilimit: 1 A", "Iout: - A")), texts);

			TesterChoiceButn vout = butns.stream().filter(b -> b.getText().contains("Vout")).findFirst().get();
			// The click is sent on the event thread. The clipboard is then read on the test
			// thread, and its text must name the RiChgr_State class and carry state=Vout.
			PangoTestSupport.onEdt(() -> vout.dispatchEvent(new MouseEvent(vout, MouseEvent.MOUSE_CLICKED,
								System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
			String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			assertTrue(copied.startsWith(RiChgr_State.class.getName()), copied);
			assertTrue(copied.contains("state=Vout"), copied);
		} finally {
			server.close();
		}
	}
}
