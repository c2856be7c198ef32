/*
 * Hosts a testplan outline tree beside its display panel in a horizontal split and routes load,
 * save, layout and key-editing commands to the current testplan. The Guru and both file loads
 * first call closeUp on the previous testplan, ignoring any failure, then set a new PangoTestplan
 * or RitdbTestplan on the outline. Saves serialize the current testplan with CffWriter to a file
 * or to Guru and store any keys returned. Layout commands reach the display panel's structured
 * pane only when one exists.
 */
package ri.core.pangolin.gui;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Iterator;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import ri.core.cff.CffWriter;
import ri.core.container.KeyValMap;
import ri.core.dbase.DbaseUtil;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.guru.chooser.SimpleChooser;
import ri.core.panel.Emit;
import ri.core.panel.PanelUtil;
import ri.core.panel.SimpleEditFrame;
import ri.core.pangolin.SETTINGS;
import ri.core.pangolin.arrange.AlgoType;
import ri.core.pangolin.model.PangoTestplan;
import ri.core.pangolin.model.RitdbTestplan;
import ri.core.pangolin.model.Testplan_;
import ri.core.ritdb.OmapRitdb;
import ri.core.ritdb.OmapRitdbFactory;
import ri.core.ritdb.Testplan_CffToRitdb;
import ri.core.rlinda.RlindaExecException;
import ri.core.rlinda.RlindaParseException;

/**
* Collect pango editor into a panel
*/
public class PangoEditor extends JPanel {
	/**
	 * Shows load time in seconds with two decimals, e.g. 1234 ms becomes 1.23.
	 */
	private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");
		
	private TestplanOutlineTree _testplanOutline;
	private JSplitPane _spltMain;
	
	/**
	 * Created on the first chooseRitdb call and reused, so the dialog keeps its last directory.
	 */
	private JFileChooser _ritdbFileChooser = null;
		
	public PangoEditor() {
		guiInit();
		// Set after guiInit has built the split pane; 300 pixels is the outline's starting width.
		_spltMain.setDividerLocation(300);
	}//constructor
	
	private void guiInit() {
		setLayout(new BorderLayout());
		_testplanOutline = new TestplanOutlineTree();
		_testplanOutline.setBorder(new TitledBorder("Outline"));
		getPanelName();

		_spltMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(_testplanOutline),
																new JScrollPane(_testplanOutline.getDisplayPanel()));
		_spltMain.setOneTouchExpandable(true);
		add(_spltMain, BorderLayout.CENTER);
	}//guiInit
	
	public void rescanTree() {
		_testplanOutline.rescanTree();
	}//rescanTree
	
	
	public void reLayout( AlgoType algoType ) {
		// The structured pane may be absent, in which case layout commands do nothing.
		PanelStructdTestPane pane = _testplanOutline.getDisplayPanel().getStructdTestPane();
		if (pane != null)
			pane.reLayout( algoType );
	}//reLayout
	
	public void stopLayout() {
		PanelStructdTestPane pane = _testplanOutline.getDisplayPanel().getStructdTestPane();
		if (pane != null)
			pane.stopLayout();
	}//stopLayout
	
	public void doGuruLoad(GuruMgr guru, Query testplanQuery) 
					throws GuruException, IOException, ClassNotFoundException, SQLException, RlindaExecException, RlindaParseException {		
		Testplan_ prev = _testplanOutline.getTestplan();
		try {
			// Errors from closeUp are swallowed so a failing previous testplan cannot block the
			// new load.
			if (prev != null)
				prev.closeUp();
		} catch (Exception e) {}
		
		if (SETTINGS.USE_RITDB) {		
			// Every Guru load uses this same fixed file name in the working directory for the
			// converted database.
			File ritdbFile = new File("$testplan$.ritdb");
			Testplan_CffToRitdb.convert(guru, testplanQuery, ritdbFile);
			
			// Timing starts after conversion, so the reported time covers connecting and building
			// the testplan but not the convert step.
			long t0 = System.currentTimeMillis();
			Connection sqlConn = DbaseUtil.doConnectToSqlite( ritdbFile.toString(), true );
			RitdbTestplan testplan = new RitdbTestplan( sqlConn );
			
			//keys
			KeyValMap guruKeys = null;
			// Keys are optional: a failed lookup leaves them null and the testplan is still shown.
			try {
				guruKeys = GuruHelper.getKeyValsFor_single( guru, testplanQuery );
			} catch (Exception e) {}
			testplan.setGuruKeys( guruKeys );
			_testplanOutline.setTestplan( testplan );
			long t1 = System.currentTimeMillis();
			Emit.out("Testplan Loaded (" + decimalFormat.format((t1-t0)/1000.0) + " sec)");
		} else {
			long t0 = System.currentTimeMillis();
			_testplanOutline.setTestplan( new PangoTestplan(guru, testplanQuery) );
			long t1 = System.currentTimeMillis();
			Emit.out("Testplan Loaded (" + decimalFormat.format((t1-t0)/1000.0) + " sec)");
		}		
	}//doGuruLoad
	
	public void doFileLoad(File f) throws IOException {
		Testplan_ prev = _testplanOutline.getTestplan();
		try {
			if (prev != null)
				prev.closeUp();
		} catch (Exception e) {}		
		_testplanOutline.setTestplan( new PangoTestplan(f) );
	}//doFileLoad
	
	public void doFileLoad(String content) {
		Testplan_ prev = _testplanOutline.getTestplan();
		try {
			if (prev != null)
				prev.closeUp();
		} catch (Exception e) {}		
		_testplanOutline.setTestplan( new PangoTestplan(content) );
	}//doFileLoad
	
	public void doFileSave() {
		Testplan_ testplan = _testplanOutline.getTestplan(); //PangoTestplan or RitdbTestplan
		if (testplan == null)
			return;
		
		// Written to the working directory as the testplan name plus .tplan, e.g. a testplan named
		// Probe becomes Probe.tplan.
		String name = testplan.getName() + ".tplan";
		File file = new File(name);
		
		try {
			KeyValMap guruKeys = testplan.getGuruKeys();
			byte[] ba = CffWriter.getBytesFrom(testplan);
			GuruMgr.objSaveToFileSystem(file, guruKeys, ba);
		} catch (Exception e) {
			Emit.out("Unable to save [" + file + "] to file system because " + e.getMessage());
		}
	}//doFileSave
	
	
	public void doGuruSave() {
		Testplan_ testplan = _testplanOutline.getTestplan();
		if (testplan == null)
			return;
		KeyValMap guruKeys = testplan.getGuruKeys();
		
		try {
			byte[] ba = CffWriter.getBytesFrom( testplan );
			String matchOn = "ri.sys.ObjClass,ri.sys.ObjFormat,ri.sys.Title";
			guruKeys = GuruHelper.save(GuruAccess.instance(), PanelUtil.getFrameFor(this), guruKeys, ba, matchOn, null);
			// A null result leaves the testplan's existing keys unchanged.
			if (guruKeys != null)
				testplan.setGuruKeys( guruKeys );
		} catch (IOException e) {
			Emit.out("Error saving to guru: " + e.getMessage());
		}
	}//doGuruSave
	
	public void doGuruSaveAs() {
		Testplan_ testplan = _testplanOutline.getTestplan();
		if (testplan == null)
			return;
		
		try {
			byte[] ba = CffWriter.getBytesFrom( testplan );
			KeyValMap theKeys  = testplan.getGuruKeys();
			SimpleEditFrame frame = new SimpleEditFrame("Testplan to Save", CffWriter.getStringFrom( testplan  ), theKeys, true, false, true);
			frame.setVisible(true);
			if (theKeys != null)
				testplan.setGuruKeys( theKeys );
		} catch (IOException e) {
			Emit.out("Error saving to Guru: " + e.getMessage());
		}
	}//doGuruSaveAs
	
	
	public void doRitdbLoad( File ritdbFile ) 
		throws ClassNotFoundException, SQLException, RlindaExecException, RlindaParseException, IOException {
			// Unlike the other loads, this one does not close the previous testplan first.
			Connection conn = DbaseUtil.doConnectToSqlite( ritdbFile.toString(), true );
			_testplanOutline.setTestplan( new RitdbTestplan(conn) );
	}//doRitdbLoad
		
	public void doRitdbSave() {
		// Nothing is written when no factory exists under this name.
		OmapRitdbFactory fac = OmapRitdbFactory.instance("pango");
		
		if (fac==null) {
			return;
		}

		Iterator<OmapRitdb> iter = fac.iterator();
		// Every map commits only if dirty, and this must run before the batch flush below, which
		// sends what these calls queued.
		while (iter.hasNext()) 
			iter.next().commitIfDirty();
		try {
			fac.writer().commitBatch();	// the writes above are only batched
		} catch (SQLException e) {
			Emit.out("Error saving to RITdb: " + e.getMessage());
		}
	}//doRitdbSave

	
	//choose interactively the ritdb
	public File chooseRitdb() {
		if (_ritdbFileChooser==null) {
			_ritdbFileChooser = new JFileChooser();
			_ritdbFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			_ritdbFileChooser.setFileFilter( new FileFilter() {
				public String getDescription() { return "Select RITdb"; }
				
				// Directories stay visible for navigation; files match .ritdb or .sqlite
				// case-insensitively, so TEST.SQLITE is shown.
				public boolean accept(File f) {
					if (f.isDirectory())
						return true;
					
					String name = f.getName().toLowerCase();
					if (name.endsWith(".ritdb")) 
						return true;
					
					if (name.endsWith(".sqlite")) 
						return true;
					
					return false;
				}//accept
			}); //FileFilter
		}
		
		int choice = _ritdbFileChooser.showOpenDialog(this);

		// Cancelling or closing the dialog returns null.
		if (choice == JFileChooser.APPROVE_OPTION) 
			return _ritdbFileChooser.getSelectedFile();
		else
			return null;
	}//chooseRitdb
	


	
	//interactively choose the guru file
	public String chooseFile( GuruMgr guru ) {
		String title="Select Testplan";
		String prevDir= null;
		// Limits the chooser to entries whose class is RiTestplan stored in cff format.
		String constraints="ri.sys.ObjClass=RiTestplan,ri.sys.ObjFormat=cff";
		String displayKeys="ri.sys.Title,ri.sys.Name,ri.sys.Version,ri.sys.CreationDate,ri.test.Device";
		
		SimpleChooser chooser = new SimpleChooser(guru, PanelUtil.getFrameFor(this), title, prevDir, constraints, displayKeys, true);
		chooser.setVisible(true);
		
		return chooser.getSelected();
	}//chooseFile
	
	public String getPanelName() {
		try {
			// Any exception, including a null testplan before anything is loaded, yields an empty
			// name.
			return _testplanOutline.getTestplan().getName();
		} catch (Exception e) {}
		return "";
	}//getPanelName
	
	public void doEditKeys() {
		Testplan_ tp = _testplanOutline.getTestplan();
		if (tp==null)
			return;
		
		//TODO unable to edit guru keys yet for sql type
		if (tp instanceof PangoTestplan) {
			PangoTestplan testplan = (PangoTestplan) tp;
			KeyValMap guruKeys = testplan.getGuruKeys();
			// A null result from the editor leaves the testplan's keys as they were.
			KeyValMap kvm = GuruHelper.editKeys(PanelUtil.getFrameFor(this), GuruAccess.instance(), guruKeys, null, null);
			if (kvm != null) {
				testplan.setGuruKeys( kvm );
			}	
		} else {
			Emit.out("WARNING. Cannot edit Guru Keys on SQL type test plans at the moment");
		}
	}//doEditKeys
}//end class PangoEditor
