// The testplan editor: PangoEditor (the panel that the whiteboard widget RtWidget_PangoEditor hosts), shown in a
// frame and driven by its public calls. Needs a display; the Guru calls need the stand-in seeded from this folder.
import ri.core.pangolin.gui.*; import ri.core.pangolin.arrange.AlgoType; import ri.core.guru.*; import java.io.File;
PangoEditor ed = new PangoEditor();
javax.swing.JFrame frame = new javax.swing.JFrame("Testplan editor");
frame.add(ed); frame.setSize(1200, 850); frame.setVisible(true);
ed.doFileLoad(new File("examples/pangolin/demo-plan.obj"));   // CFF from a file; click "Panel 1" in the outline
// Then, one at a time:
//   ed.reLayout(AlgoType.EXPAND);            also FIT, ARRANGE1, ARRANGE2 (the math panel's right-click menu has them too)
//   ed.doFileSave();                         writes ./testplan.tplan (CFF) and its keys
//   GuruMgr guru = GuruAccess.instance("local");
//   ed.doGuruLoad(guru, new Query(ed.chooseFile(guru)));   the Guru's testplan, opened through ./$testplan$.ritdb
//   ed.doRitdbSave(); ed.doGuruSave();       edits into the RITdb, then the plan back to the Guru
//   ed.doRitdbLoad(ed.chooseRitdb());        any RITdb file
