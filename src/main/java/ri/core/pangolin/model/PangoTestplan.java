/*
 * Loads a testplan from a guru query, a file or a string by clearing all state and handing a
 * CffReader to cffStreamIn. cffStreamIn dispatches on each item header: the first SECTION becomes
 * the defaults section and later ones are listed in order, INFO becomes _info, RESOURCES goes to
 * the PangoTester singleton and EXPORTS rows are kept, while other items are read through and
 * dropped. cffStreamOut writes the same content back. The object also serves as a Swing tree model
 * whose root is itself, with the defaults section's entries listed ahead of the other sections.
 */
package ri.core.pangolin.model;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import ri.core.cff.CffItemHeader;
import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.container.OrderedMapG;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.panel.ContentDisplay;
import ri.core.panel.Emit;
import ri.core.pangolin.SETTINGS;
import ri.core.util.Csv;

public class PangoTestplan
implements Testplan_, CffStreamable {
	/**
	 * Formats the load time to one decimal: 1234 ms gives deltaT 1.234, shown as "1.2".
	 */
	private static final DecimalFormat decimalFormat = new DecimalFormat("0.0");

	/**
	 * Listeners notified by the fire methods; the field initializer runs before any constructor
	 * body, so the list already exists when initFrom fires its event.
	 */
	private ArrayList<TreeModelListener> _treeModelListeners = new ArrayList<TreeModelListener>();
	/**
	 * Key/value metadata from the guru lookup; getName reads the title from it, and the file and
	 * string loads set it to null.
	 */
	private KeyValMap _guruKeys     = null;
	protected RiInfo  _info         = null;
	/**
	 * Set by addSection to the first section it receives; clearAll resets it to null so the next
	 * load picks it again.
	 */
	private TpSection_  _defaultsSection = null;
	private ArrayList<TpSection_> _sections = new ArrayList<TpSection_>();
	/**
	 * One String[] per EXPORTS line, kept as read and written back as a CSV line by cffStreamOut.
	 */
	private ArrayList<String[]>   _exports=new ArrayList<String[]>();


/**
 * With a null query, initFrom returns right after clearAll, so this gives an empty testplan; any
 * exception is printed rather than thrown.
 */
public PangoTestplan() {
	try {
		initFrom(null, null);
	} catch (Exception e) {
		System.out.println("Error in " + getClass().getName() + " constructor: " + e);
	}
}


	/**
	 * Initialize the object from a {@link CffReader} feed which will be read
	 * until no further input is found or the optional "END" sequence terminates it.
	 * @throws IOException 
	 * @throws GuruException 
	 */
public PangoTestplan(GuruMgr guru, Query query) throws GuruException, IOException {
	// Failures while reading the feed reach the caller, but a failed key lookup is only printed.
	initFrom(guru, query);
}


public PangoTestplan(File file) throws IOException {
	initFrom(file);
}


public PangoTestplan(String content) {
	initFrom(content);
}


/**
 * Loads in a fixed order: clear state, look up guru keys, optionally show the raw content, then
 * stream in the feed and report the elapsed time.
 */
private void initFrom(GuruMgr guru, Query query)
throws GuruException, IOException {
	clearAll();

	if (query == null) return;		// empty testplan

	CffReader din = null;
	try {
		try {
			// If the lookup throws, _guruKeys keeps its previous map, which clearAll has emptied
			// but not set to null.
			_guruKeys = GuruHelper.getKeyValsFor_single(guru, query);
		} catch (Exception e) {
			System.out.println("Not found: " + query);
		}
		// Errors from the debug window are swallowed so they cannot stop the load.
		if (SETTINGS.DEBUG_SHOW_RAW_CONTENT) {
			try {
				String content = "Guru Keys: " + _guruKeys.toStringAbbrev() +
									"\n\n" + new String(guru.objRetrieve(query));
				String title = query.toCsvString(true);
				ContentDisplay f = new ContentDisplay(guru, title, content, _guruKeys);
				f.addCRs();
				f.setVisible(true);
			} catch (Exception e) {}
		}

		Emit.out("Loading Testplan...");
		long t0 = System.currentTimeMillis();
		din = CffReader.createReader(guru, query);
		cffStreamIn(din);
		long t1 = System.currentTimeMillis();
		// Dividing by the double 1000. keeps fractions of a second, which long division would cut
		// off.
		double deltaT = (t1-t0)/1000.;
		Emit.out("Testplan loaded (" + decimalFormat.format(deltaT) + " sec)");
	} finally {
		try { din.close(); } catch (Exception e) {}
		// Runs even when reading throws, so listeners always rebuild from the root.
		fireTreeStructureChanged(null);
	}
}


/**
 * Same steps as the query variant, but with no guru keys and no timing report.
 */
private void initFrom(File file) throws IOException {
	clearAll();

	if (file == null) return;

	CffReader din = null;
	try {
		_guruKeys = null;
		if (SETTINGS.DEBUG_SHOW_RAW_CONTENT) {
			try {
				String content = new String(GuruMgr.objRetrieveFromFileSystem(file));
				String title = file.getAbsolutePath();
				ContentDisplay f = new ContentDisplay(null, title, content, _guruKeys);
				f.addCRs();
				f.setVisible(true);
			} catch (Exception e) {}
		}

		din = new CffReader(new FileReader(file));
		cffStreamIn(din);
	} finally {
		try { din.close(); } catch (Exception e) {}
		fireTreeStructureChanged(null);
	}
}


/**
 * An IOException from cffStreamIn is printed instead of thrown, so this constructor never fails
 * and keeps whatever was read before the error.
 */
private void initFrom(String content) {
	clearAll();

	if (content == null) return;

	CffReader din = null;
	try {
		_guruKeys = null;
		din = new CffReader(new StringReader(content));
		try {
			cffStreamIn(din);
		} catch (IOException e) {
			System.out.println("Error reading in testplan: " + e);
			e.printStackTrace();
		}
	} finally {
		try { din.close(); } catch (Exception e) {}
		fireTreeStructureChanged(null);
	}
}


/**
 * Which section becomes the defaults section depends only on arrival order, not on its content.
 */
protected void addSection(TpSection_ section) {
	if (_defaultsSection == null)
		 _defaultsSection = section;
	else _sections.add(section);
}


/* Note: if there is no "END" to terminate the section, then
 * this will exit when there is no remaining data at the end of the feed.
 * @see ri.core.cff.CffStreamable#cffStreamIn(ri.core.cff.CffReader)
 */
@Override
public Boolean cffStreamIn(CffReader din) throws IOException {
	// Returns TRUE on an "END" item, FALSE with no reader, and null when the feed runs out or a null
	// header arrives.
	if (din==null) return Boolean.FALSE; // no feed to read

	// Used only when a RESOURCES item is handed to the tester.
	GuruMgr		guru    = GuruAccess.instance();
	try {
		// Each branch below reads its own item body from din, so the next pass starts at the next
		// item header.
		while (din.ready()) {
			CffItemHeader hdr = din.getNextItemAndAttributes();
			if (hdr == null) return null; // end of Testplan as opposed to an "END" line or EOF

			String itemName = hdr.getName();
			// Upper-casing makes item names case-insensitive: "section" matches SECTION.
			itemName = itemName.toUpperCase();
			if      (itemName.equals("SECTION")) {
				// The new section reads its own body from din and gets this testplan as its owner.
				TpSection_ newSec = new TestplanSection(this, din);
				addSection(newSec);
			} else if (itemName.equals("END")) {
				Emit.out("Main Testplan Sequence 'END' Found (fyi)");
				return Boolean.TRUE; 

			} else if (itemName.equals("INFO")) {
				_info = new RiInfo(din);

			} else if (itemName.equals("RESOURCES")) {
				readThruResources(guru, din);

			} else if (itemName.equals("EXPORTS")) {
				readThruExports(din);

			} else if (itemName.equals("MANIFEST")) {	// unknown (so far), read through
				// Recognized item names are skipped without a warning; only names in the final
				// else branch trigger one.
				readThruUnknown(itemName, din, false);

			} else if (itemName.equals("USERNAMES")) {	// unknown (so far), read through
				readThruUnknown(itemName, din, false);

			} else if (itemName.equals("SYMBOLS")) {	// unknown (so far), read through
				readThruUnknown(itemName, din, false);

			} else if (itemName.equals("MATHCODE")) {	// unknown (so far), read through
				readThruUnknown(itemName, din, false);

			} else if (itemName.equals("LIMITS")) {	// unknown (so far), read through
				readThruUnknown(itemName, din, false);

			} else if (itemName.equals("CHECKSUM")){
				verifyChecksum(din);

			} else {									// unknown, read through
				readThruUnknown(itemName, din, true);
			}
		}
	} catch (IOException e) {
		// IOExceptions reach the caller; other exceptions reach it wrapped in an IOException.
		throw e;

	} catch (Exception e) {
		throw new IOException(e);

	} finally {
		// Closes the reader even on an early return; the initFrom methods close it again and
		// ignore any failure.
		try { din.close(); } catch (Exception e) {}
	}

	// Reached when din reports it is no longer ready.
	return null;
}


/* This is directed at the topmost object and does not expect a final "END"
 * @see ri.core.cff.CffStreamable#cffStreamOut(ri.core.cff.CffWriter)
 */
@Override
public void cffStreamOut(CffWriter dout) throws IOException {
	// Writes in this order: first line, info, TESTER instruments, defaults section, other
	// sections, EXPORTS, then the checksum.
	dout.writeFirstLine();
	_info.emitTo(dout);
	
	PangoTester tester = PangoTester.instance();
	if (tester != null) {
		OrderedMapG<RiInstrument> instrs = tester.getInstruments();
		int len = (instrs==null) ? 0 : instrs.size();
		// The TESTER header is written only when there is at least one instrument.
		if (len > 0)
			dout.putItem("TESTER");
		for (int i=0; i<len; i++) {
			RiInstrument instr = instrs.getValueAt(i);
			// One line per instrument in the form name=modelname.
			dout.putLine(instr.getName() + '=' + instr.getModelname());
		}
	}
	
	if (_defaultsSection!=null) dout.sendCffStreamable(_defaultsSection);
	int len = (_sections==null) ? 0 : _sections.size();
	for (int i=0; i<len; i++) dout.sendCffStreamable(_sections.get(i));
	
	len=_exports.size();
	// The EXPORTS header appears only when there are rows.
	if(len>0)
		dout.putItem("EXPORTS");
	for(int i=0; i<len; i++) {
		String[]sa=_exports.get(i);
		dout.putLine(Csv.toCsv(sa));
	}
	
	// Written last, after all content.
	dout.writeTheChecksum();
}


private void verifyChecksum(CffReader din) {
	// the checksum is not verified yet
}


@Override
public void closeUp() {
	clearAll();
}


/**
 * Empties the maps and lists in place rather than replacing them, so references handed out earlier
 * by getExports or getGuruKeys also see the cleared content.
 */
public void clearAll() {
	if (_guruKeys!= null)
		_guruKeys.clear();
	if (_info!= null)
		_info.clear();
	_defaultsSection=null;
	if (_sections!= null)
		_sections.clear();
	if (_exports!= null)
		_exports.clear();
}


@Override
public List<String[]> getExports() {
	// Returns the live list, so a caller's changes show up in the next cffStreamOut.
	return _exports;
}

@Override
public KeyValMap getGuruKeys() {
	return _guruKeys;
}

@Override
public void setGuruKeys(KeyValMap guruKeys) {
	_guruKeys = guruKeys;
}

@Override
public RiInfo getInfo() {
	return _info;
}

/**
 * Replaces the info with a new RiInfo built from the map.
 */
public void setInfo(OrderedMap omapInfo) {
	_info = new RiInfo(omapInfo);
}


@Override
public String getName() {
	// Uses the ri.sys.Title key, then ri.sys.Name, then "testplan".
	String nm = null;
	if (_guruKeys != null) {
		nm = _guruKeys.getValFor("ri.sys.Title");
		if (nm == null)
			nm = _guruKeys.getValFor("ri.sys.Name");
	}
	if (nm == null) nm = "testplan";
	return nm;
}

@Override
public TpItem_ getOwner() { return null; }

@Override
public TpSectionEntry_ getTestplanPanel() {
	// Returns null when no section has been loaded.
	TpSection_ secEntry = getDefaultsSection();
	if (secEntry == null)
		 return null;
	else return secEntry.getDefaultsPanel();
}


@Override
public TpSection_ getDefaultsSection() { return _defaultsSection;	}

/**
 * Indexes only the non-defaults sections; an out-of-range index throws IndexOutOfBoundsException.
 */
@Override
public TpSection_ getSection(int which) { return _sections.get(which); }

@Override
public int getSectionCnt() {
	return (_sections==null) ? 0 : _sections.size();
}



/**
 * Keeps every line until getNextLine returns null, which ends the item.
 */
private void readThruExports(CffReader din) throws IOException {
	while (true) {
		String[] sa = din.getNextLine();
		if (sa == null)									// end of feed
			return;
		
		_exports.add(sa);
	}
}


private void readThruResources(GuruMgr guru, CffReader din) throws IOException {
	// Clears the tester GUI, reuses the tester singleton or creates one, and lets it read the
	// instrument lines.
	PangoTester.clearTesterGui();
	PangoTester tester = PangoTester.instance();
	if (tester == null)
		tester = PangoTester.create();
	tester.readThruInstruments(guru, din);
}


	private void readThruUnknown(String itemName, CffReader din, boolean announce) throws IOException {
		if (announce) 
			Emit.err("Warning: Reading through unrecognized section [" + itemName + "]");

		// Lines are collected only into this local list and are dropped on return.
		ArrayList<String[]> list = new ArrayList<String[]>();
		while (true) {
			String[] sa = din.getNextLine();
			if (sa == null)									// end of feed
				return;
			list.add(sa);
		}
	}



	// the following methods help sustain the tree model

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		_treeModelListeners.add(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		_treeModelListeners.remove(l);
	}

	@Override
	public void fireTreeNodesChanged(Object[] path) {
		// A null path stands for the root alone, as a one-element path holding this testplan.
		if (path == null)
			path = new Object[] { getRoot() };
		TreeModelEvent tme = new TreeModelEvent(this, path);
		for (TreeModelListener l : _treeModelListeners)
			l.treeNodesChanged(tme);
	}

	@Override
	public void fireTreeNodesRemoved(Object[] path) {
		if (path == null)
			path = new Object[] { getRoot() };
		TreeModelEvent tme = new TreeModelEvent(this, path);
		for (TreeModelListener l : _treeModelListeners)
			l.treeNodesRemoved(tme);
	}

	@Override
	public void fireTreeNodesInserted(Object[] path) {
		if (path == null)
			path = new Object[] { getRoot() };
		TreeModelEvent tme = new TreeModelEvent(this, path);
		for (TreeModelListener l : _treeModelListeners)
			l.treeNodesInserted(tme);
	}

	@Override
	public void fireTreeStructureChanged(Object[] path) {
		if (path == null)
			path = new Object[] { getRoot() };
		TreeModelEvent tme = new TreeModelEvent(this, path);
		for (TreeModelListener l : _treeModelListeners)
			l.treeStructureChanged(tme);
	}

	@Override
	public Object getRoot() {
		return this;									// this being the Testplan
	}

	@Override
	public boolean isLeaf(Object node) {
		// Only section entries are leaves; the testplan, sections and unknown nodes are not.
		if (node instanceof Testplan_)				{ return false; } else
		if (node instanceof TpSection_)				{ return false; } else
		if (node instanceof TpSectionEntry_)			{ return true;  } else
								    		{ return false; }
	}

	@Override
	public int getChildCount(Object parent) {
		// Children of the testplan are the defaults section's entries plus the other sections: 3
		// entries and 2 sections give 5.
		if (parent instanceof Testplan_) {
			Testplan_ tp = (Testplan_) parent;
			int cnt = 0;
			TpSection_ tps = tp.getDefaultsSection();
			if (tps != null) cnt += tps.getSectionEntryCnt();
			return cnt + tp.getSectionCnt();

		} else
		if (parent instanceof TpSection_)			{ return ((TpSection_) parent).getSectionEntryCnt();       } else
		if (parent instanceof TpSectionEntry_)		{ return 0; } else {

		String typeName = (parent == null) ? "null" : parent.getClass().getName();
		Emit.err("WARNING: Testplan.getChildCount("+parent+") received an unknown object type: " + typeName);
		return 0;
		}

	}

	@Override
	public Object getChild(Object parent, int index) {
		// Indices below preCnt map to defaults entries and the rest shift down onto sections: with
		// preCnt 3, index 4 returns getSection(1).
		if (parent instanceof Testplan_) {
			Testplan_ tp = (Testplan_) parent;
			TpSection_ tps = tp.getDefaultsSection();
			int preCnt = 0;
			if (tps != null) {
				preCnt += tps.getSectionEntryCnt();
				if (index < preCnt)
					return tps.getSectionEntry(index);
			}
			return tp.getSection(index-preCnt);
			
		} else
		if (parent instanceof TpSection_)			{ return ((TpSection_) parent).getSectionEntry(index);         } else {

		// Section entries and unknown nodes land here, which logs a warning and returns null.
		String typeName = (parent == null) ? "null" : parent.getClass().getName();
		Emit.err("WARNING: Testplan.getChild("+parent+", "+index+") received an unknown object type: " + typeName);
			return null;
		}

	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// A null parent or child gives -1 before any type check.
		if ((parent == null) || (child == null))  	{ return -1; } else
		if (parent instanceof Testplan_) {
			TpSection_ tps = ((Testplan_) parent).getDefaultsSection();
			int preCnt = 0;
			if (tps != null) {
				preCnt = tps.getSectionEntryCnt();
				for (int i=0; i<preCnt; i++) {
					if (tps.getSectionEntry(i).equals(child))
						return i;
				}
			}
			Testplan_ tp = (Testplan_) parent;
			int len = tp.getSectionCnt();
			for (int i=0; i<len; i++) {
				if (tp.getSection(i).equals(child))
					return preCnt + i;		// sections follow the defaults entries, as in getChild
			}
			return -1;

		} else
		if (parent instanceof TpSection_) {
			TpSection_ tps = (TpSection_) parent;
			int len = tps.getSectionEntryCnt();
			for (int i=0; i<len; i++)
				if (tps.getSectionEntry(i).equals(child))
					return i;
			return -1;
			
		} else {

			String typeName = (parent == null) ? "null" : parent.getClass().getName();
			Emit.err("WARNING: Testplan.getIndexOfChild("+parent+", "+child+") received an unknown object type: " + typeName);
			return -1;
		}

	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// Only prints the change; the model itself is not updated.
		System.out.println("Testplan tree: value changed for [" + path + "] ==> " + newValue +
									  "(type = " + (newValue.getClass().getName()) + ")");
	}



	@Override
	public String toString() {
		// Lets a tree renderer show the testplan's name as the root label.
		return getName();
	}

}
