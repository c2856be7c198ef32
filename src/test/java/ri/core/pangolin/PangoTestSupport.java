package ri.core.pangolin;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import ri.core.container.KeyValMap;
import ri.core.dbase.DbaseUtil;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruMgr;
import ri.core.guru.GuruTestSupport;
import ri.core.pangolin.gui.ChgrButn;
import ri.core.pangolin.gui.PangoEditor;
import ri.core.pangolin.gui.TestplanOutlineTree;
import ri.core.ritdb.Testplan_CffToRitdb;
import ri.stub.guru.GuruStandIn;

/** Shared steps of the pangolin tests: the example files, the Guru stand-in, Swing lookups. */
public class PangoTestSupport {
	public static final Path EXAMPLES = Paths.get("examples/pangolin");

	/** Starts the stand-in, points the local Guru at it and saves the named example objects. */
	public static GuruStandIn startSeededGuru(File store, String... names) throws Exception {
		GuruStandIn server = GuruTestSupport.startStandIn(store);
		GuruMgr guru = GuruAccess.localHookup(true);
		for (String name : names) {
			String[] keys = Files.readAllLines(EXAMPLES.resolve(name + ".keys")).toArray(new String[0]);
			guru.objSave(new KeyValMap(keys), Files.readAllBytes(EXAMPLES.resolve(name + ".obj")));
		}
		return server;
	}

	public static String demoPlan() throws Exception {
		return new String(Files.readAllBytes(EXAMPLES.resolve("demo-plan.obj")));
	}

	/** The demo testplan converted into a new RITdb file. */
	public static File demoRitdb(File dir) throws Exception {
		File db = new File(dir, "demo.ritdb");
		Connection conn = DbaseUtil.doConnectToSqlite(db.getPath(), true);
		try {
			new Testplan_CffToRitdb(conn).emitAsRitDb(demoPlan());
		} finally {
			conn.close();
		}
		return db;
	}

	/** Shows editor in frame, width wide, with the demo plan loaded and its first panel selected. */
	public static void showDemoPanel(JFrame frame, PangoEditor editor, int width) throws Exception {
		frame.add(editor);
		frame.setSize(width, 800);
		frame.setVisible(true);
		editor.doFileLoad(EXAMPLES.resolve("demo-plan.obj").toFile());
		TestplanOutlineTree tree = find(editor, TestplanOutlineTree.class).get(0);
		onEdt(() -> { tree.setSelectionRow(1); frame.validate(); });
	}

	/** The changer button of the editor with the given id. */
	public static ChgrButn button(PangoEditor editor, String id) {
		for (ChgrButn b : find(editor, ChgrButn.class))
			if (id.equals(b.getChangerModel().getParam("id")))
				return b;
		throw new AssertionError("no button " + id);
	}

	/** All components of the given type under c, depth first. */
	public static <T> List<T> find(Component c, Class<T> type) {
		List<T> list = new ArrayList<T>();
		if (type.isInstance(c))
			list.add(type.cast(c));
		if (c instanceof Container)
			for (Component kid : ((Container) c).getComponents())
				list.addAll(find(kid, type));
		return list;
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}
}
