/*
 * Holds a tester definition loaded from CFF bytes on a guru server: an info block, connections,
 * instruments, start commands, and a flat index of instrument changers. Each constructor registers
 * itself as the shared _instance and drops the cached GUI, so the tester built most recently is
 * the one showTesterGui displays. Loading runs from guru.objRetrieve(query) to a CffReader to
 * cffStreamIn, which dispatches each top-level item keyword to a readThru method. Instrument
 * entries trigger further guru queries, and each loaded instrument's states, measures and calcs
 * are indexed in _changers under "instrument-key" names. Failures of the main load are shown in a
 * dialog and rethrown, while a failing instrument is logged and skipped.
 */
package ri.core.pangolin.model;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.container.OrderedMapG;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guru.chooser.SimpleChooser;
import ri.core.panel.ContentDisplay;
import ri.core.panel.Emit;
import ri.core.panel.PanelUtil;
import ri.core.pangolin.PangoTesterGui;
import ri.core.pangolin.SETTINGS;

public class PangoTester implements CffStreamable {
	
	/**
	 * Shared tester, replaced by every constructor call, including create().
	 */
	private static PangoTester _instance = null;
	
	/**
	 * Cached GUI for _instance. It is cleared whenever a new tester is constructed so that it is
	 * rebuilt for that tester.
	 */
	private static PangoTesterGui _testerGui = null;
	
    private final static DecimalFormat decimalFormat = new DecimalFormat("0.0"); 
	
	/**
	 * Creates an empty tester only when none has been built yet; otherwise returns the last one
	 * constructed.
	 */
	public  static PangoTester instance() {
		if(_instance == null)
			_instance = new PangoTester();
		
		return _instance;
	}
	
	public static PangoTester create() {
		return new PangoTester();
	}
	
	public static PangoTester create(GuruMgr guru, Query query) throws IOException {
		return new PangoTester(guru, query);
	}
	
	/**
	 *  Clear TesterGUI so that it is rebuilt the next time it is shown.
	 */
	public static void clearTesterGui() {
		_testerGui = null;
	}
	
	/**
	 * If nothing has been loaded, instance() supplies an empty tester, so the GUI can open without
	 * a definition.
	 */
	public static void showTesterGui() {
		
		if(_testerGui == null) {
			PangoTester tester = PangoTester.instance();
			if(tester != null)
				_testerGui = new PangoTesterGui(false, tester);
		}
		if(_testerGui != null)
			_testerGui.setVisible(true);
	}
	
	/**
	 * Returns whatever the chooser reports as selected; the caller uses it as a guru query string
	 * for tester definitions.
	 */
	public static String chooseTester(GuruMgr guru, JFrame parent) {
		String title = "Select Tester";
		String constraints = "ri.sys.ObjClass=RiTesterDef,ri.sys.ObjFormat=cff";
		String displayKeys = "ri.sys.Title,ri.sys.Name,ri.sys.Owner,ri.sys.SerialNumber,ri.sys.CreationDate";
		SimpleChooser chooser = new SimpleChooser(PanelUtil.getFrameFor(parent), title, null, constraints, displayKeys, true);
		chooser.setVisible(true);
		
		return chooser.getSelected();
	}
	
	//------------------------------------
	//-- Instance
	//------------------------------------
	
	private String                   _name;
	private RiInfo                   _info;
	private OrderedMapG<RiTesterConnection> _connections;  // key="name"
	private OrderedMapG<RiInstrument>       _instrs;       // key="modelname"
	private OrderedMapG<String>             _startCmds;
	/**
	 * Filled only by putAway while instruments are read.
	 */
	private OrderedMapG<RiChgr>    _changers; // changers keyed by "instrument-changer" name
		
	private PangoTester( ) { 
		_name       = null;
		_info       = new RiInfo();
		_connections = new OrderedMapG<RiTesterConnection>();
		_instrs     = new OrderedMapG<RiInstrument>();
		_startCmds  = new OrderedMapG<String>();
		_changers   = new OrderedMapG<RiChgr>();
		
		setName(null);
		
		_instance = this;
		_testerGui = null;
	}
	
	/**
	 * When query or guru is null, construction stops here and leaves an empty tester registered as
	 * _instance.
	 */
	private PangoTester(GuruMgr guru, Query query) throws GuruException, IOException {
		_name       = null;
		_info       = new RiInfo();
		_connections = new OrderedMapG<RiTesterConnection>();
		_instrs     = new OrderedMapG<RiInstrument>();
		_startCmds  = new OrderedMapG<String>();
		_changers   = new OrderedMapG<RiChgr>();
		
		setName(null);
		
		_instance = this;
		_testerGui = null;
				
		if(query == null)
			return;
		
		if(guru == null)
			return;
		
		//-- Now have all we need to read the Tester. Do it!
		
		long t0 = System.currentTimeMillis();
		
		//-- Get bytes from the guru server...
		
		byte ba[] = null;
		try { ba = guru.objRetrieve(query); } 
		catch(GuruException e) { 
			// The dialog is shown first and the exception is then rethrown, so callers such as
			// chooser() see the failure.
			JOptionPane.showMessageDialog(null, "Unable to open Tester using Query: [" + query + "]\nBecause " + e, "Tester Open", JOptionPane.ERROR_MESSAGE);
			throw e;
		}
		// No bytes is not an error: the tester stays empty and no exception is raised.
		if(ba == null) {
			JOptionPane.showMessageDialog(null, "Unable to open Tester using Query: [" + query + "]", "Tester Open", JOptionPane.ERROR_MESSAGE);
			return;
		}

		//-- Read Tester...
		
		Emit.out("Loading Tester...");
		
		CffReader cffReader = new CffReader(new BufferedInputStream(new ByteArrayInputStream(ba)));
		
		try { cffStreamIn(cffReader); }
		catch(IOException e) {
			JOptionPane.showMessageDialog(null, "Error Instantiating RiTester: " + e, "Tester Open", JOptionPane.ERROR_MESSAGE);
			throw e;
		}
		finally { try { cffReader.close(); } catch(Exception ign) { }; }

		long t1 = System.currentTimeMillis();

		// Milliseconds converted to seconds for the one-decimal format, for example 1530 ms gives
		// "1.5".
		double deltaT = (t1 - t0) / 1000.0;
		
		Emit.out("Tester loaded (" + decimalFormat.format(deltaT) + " sec)");		
	}
	
	@Override
	public Boolean cffStreamIn(CffReader din) throws IOException {
		initialize();
		
		if(din == null) return false;
			
		GuruMgr guru = GuruAccess.instance();   
		if(guru == null) 
			return false;
		
		//-- Process items: name/val/val ... until end. First token on a line is the "item".
		
		while(true) {
			// Reading ends when the reader has no further item. An unknown keyword is only
			// reported, and the loop goes on to the next item.
			String item = din.getNextItem();
			if(item == null)
				break;
			
			else if(item.equalsIgnoreCase("INFO"))   { _info = new RiInfo(din); setName(_info.getTitle()); }
			else if(item.equalsIgnoreCase("CONNECTIONS")) readThruConnections(din);
			else if(item.equalsIgnoreCase("INSTRUMENTS"))  readThruInstruments(guru, din);
			else if(item.equalsIgnoreCase("STARTCOMMANDS"))  readThruStartCommands(din);
			else if(item.equalsIgnoreCase("CHECKSUM"))    verifyChecksum(din);
			else
				Emit.out("Unknown Item in tester file ["+item+"]");
		}
		
		return null;
	}

	@Override
	public void cffStreamOut(CffWriter dout) throws IOException { if(dout == null) return;	
	
		if(_info != null) _info.emitTo(dout);
			
		int len = _instrs.size();
		if(len > 0) dout.putItem("INSTRUMENTS");
		for(int i=0; i<len; ++i) {
			RiInstrument instr = _instrs.getValueAt(i);
			dout.putLine("name=" + instr.getName() + ",model=" + instr.getModelname() + (instr.getDescription() == null ? "" : ",description=" + instr.getDescription()));
		}
		
		len = _startCmds.size();
		if(len > 0) dout.putItem("STARTCOMMANDS");
		for(int i=0; i<len; ++i)
			dout.putLine(_startCmds.getValueAt(i));
		
		len = _connections.size();
		if(len > 0) dout.putItem("CONNECTIONS");
		for(int i=0; i<len; ++i)
			dout.putLine(_connections.getValueAt(i).toString());
	}
	
	/**
	 * Shows the chooser and loads the selected tester. Returns null when the selection is
	 * cancelled or when loading throws, and in that case the error is shown to the user.
	 */
	public static PangoTester chooser(JFrame parent) {
		PangoTester tester = null;
		
		try {
			String title = "Select Tester";
			String constraints = "ri.sys.ObjClass=RiTesterDef,ri.sys.ObjFormat=cff";
			String displayKeys = "ri.sys.Title,ri.sys.Name,ri.sys.CreationDate,ri.sys.Owner,ri.hw.TesterSn";
			SimpleChooser chooser = new SimpleChooser(parent, title, null, constraints, displayKeys, true);
			chooser.setVisible(true);
			String queryString = chooser.getSelected();
			if(queryString != null) {
				GuruMgr guru = GuruAccess.instance();
				tester = new PangoTester(guru, new Query(queryString));
				if(tester == null)
					JOptionPane.showMessageDialog(parent, "No Tester Created", "Warning", JOptionPane.INFORMATION_MESSAGE);
			}
		} catch(Exception e) {
			JOptionPane.showMessageDialog(parent, "Unable To Create Tester Because:\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
		}
		return tester;
	}
	
	private void verifyChecksum(CffReader din) {
		
	}
	
	//-- Getters
	
	public RiChgr                                                getChangerFor(String instr_chgr) { return _changers.get(instr_chgr); }
	
	public OrderedMapG<RiTesterConnection>          getConnections() { return _connections; }
	
	public OrderedMapG<RiInstrument>                getInstruments() { return _instrs; }
	
	public String getName() { return _name; }
	
	
	//-- Setters
	
	public void setName(String newName) { if(newName == null) newName = ""; this._name = newName; }
	
	//-- Private stuff...
	
	private void initialize() {
		if(_info != null) _info.clear();
		_connections.clear();
		_instrs.clear();
	}
	
	/**
	 * A key that already contains '-' is used as is; any other key is prefixed with the instrument
	 * name. For instrName "dmm1", the key "range" becomes "dmm1-range" while "dmm2-range" stays
	 * unchanged. A null key becomes "dmm1-null" through StringBuilder.
	 */
	private void putAway(Map<String,? extends RiChgr> map, String instrName) {
		
		if(map == null)
			return;
		
		Iterator<String> keys = map.keySet().iterator();
		while(keys.hasNext()) {
			
			String smallKey = keys.next();
			String fullKey = null;
			if((smallKey != null) && (smallKey.indexOf('-') >= 0))
				fullKey = smallKey;
	
			if(fullKey == null)
				fullKey = new StringBuilder().append(instrName).append('-').append(smallKey).toString();
			_changers.put(fullKey, map.get(smallKey));
		}
	}
	
	/**
	 * Each line's tokens build one connection, which is stored under the connection's own name
	 * until the reader returns null.
	 */
	private void readThruConnections(CffReader din) throws IOException {
		
		boolean done = false;
		
		while(true && !done) {
			String[] params = din.getNextLine();
			if(params == null)
				break;
			
			RiTesterConnection newConn = new RiTesterConnection(params);
			newConn.setOwner(this);
				
			_connections.put(newConn.getName(), newConn);	
		}	
	}
	
	/**
	 * Reads one multi-line entry per instrument and stops at a null or empty entry. Lookup
	 * precedence is cid, then rid, then model; the name falls back to the model. Guru keys come
	 * from the first query result, and entries without keys or without an ObjClass are skipped.
	 */
	public void readThruInstruments(GuruMgr guru, CffReader din) throws IOException { // Reads from instrument entry to end of instrument data
		
		while(true) { 
			OrderedMap map = din.readMultiLineEntry(); // Read name-value tuples
			if(map == null) break;
			if(map.size() == 0) break; // all done
			
			String cidVal = map.getValueAsStringIgnoreCase("cid");
			String ridVal = map.getValueAsStringIgnoreCase("rid");
			String instrName = map.getValueAsStringIgnoreCase("name");
			String modelName = map.getValueAsStringIgnoreCase("model");
			String description = map.getValueAsStringIgnoreCase("description");
			
			String queryString = null;
			if(instrName == null)
				instrName = modelName;
			
			if(cidVal != null)
				queryString = "ri.sys.Cid=" + cidVal;
			else if(ridVal != null)
				queryString = "ri.sys.RevisionId=" + ridVal;
			else if(modelName != null)
				queryString = "ri.hw.Model=" + modelName;
			
			Query query = new Query(queryString);
			KeyValMap guruKeys = null;

			try {			
				List keyNames = guru.keysQuery(query);
				KvqList list = guru.keyValuesQuery(query, keyNames);
				guruKeys = list!= null && list.size()>0 ? list.get(0) : null;
			} catch(Exception e) {
				System.err.println("RiTester: Unable to fetch guru keys for " + modelName + "/" + description + " because: " + e);
			}
			
			if(guruKeys == null) {
				System.err.println("RiTester: No guru keys available for model=" + modelName);
				// Skips only this entry, so one missing instrument does not stop the rest of the
				// tester from loading.
				continue;
			}
			
			String objClass = guruKeys.getValFor("ri.sys.ObjClass");
			if(objClass == null) {
				String objFormat = guruKeys.getValFor("ri.sys.ObjFormat");
				// A missing class is silent for "rbf" objects and reported as an error for
				// anything else; both cases skip the entry.
				if(objFormat == null || !objFormat.equals("rbf")) {
					System.err.println("RiTester: ERROR ObjClass was null! (and was not an rbf file)");
				}
				continue;
			}
						
			boolean                doFetchContent = false;

			// Only instrument definitions have their content fetched and parsed. Any other object
			// class passes through without being added.
			if(objClass.equals("RiInstrumentDef"))
				doFetchContent = true;
			
			//-- Fetch the instrument content from the guru
							
			byte[] bytes = null;
			
			if(doFetchContent) {
				
				if(SETTINGS.VERBOSE_TESTER_LOADING) { 
					System.out.println("RiTester: Loading name=" + instrName + ", model=" + modelName + (description == null ? "" : ", descr=[" + description + "]"));
					Emit.out("Loading Instrument " + modelName + (description == null ? "" : description));
				}
				
				try {			
					bytes = guru.objRetrieve(query);
				} catch(Exception e) {
					System.out.println("RiTester: 1st try (with " + queryString + ") didn't work. Go to plan B...");
				}
	
				// Falls back to a title lookup using the entry's description when the first query
				// gave no content.
				if(bytes == null) {
					queryString = "ri.sys.Title=" + description;
					query = new Query(queryString);
					
					try {			
						bytes = guru.objRetrieve(query);
					} catch(Exception e) {
						String msg = "RiTester: Unable to fetch " + modelName + "/" + description + " because: " + e;
						System.err.println(msg);
						Emit.out(msg);
						e.printStackTrace();
					}
				}
			}
			
			if(bytes != null) {
				
				// Debug aid that shows the guru keys and raw bytes in a window; any display error
				// is ignored.
				if(SETTINGS.DEBUG_SHOW_RAW_CONTENT) {
				
					try {
						String content = "GURU KEYS: " + guruKeys + "\n\n" + new String(bytes);
						String title = objClass + " " + modelName;
						ContentDisplay f = new ContentDisplay(guru, title, content, null);
						f.addCRs();
						f.setVisible(true);
					} catch(Exception e) { 
						// ignore
					}
				}
				
				if(objClass.equals("RiInstrumentDef")) {
					RiInstrument newInstr = null;
					CffReader cffReader = null;
					try {
						cffReader = new CffReader(new BufferedInputStream(new ByteArrayInputStream(bytes)));
						newInstr = new RiInstrument(cffReader);
					} catch(Exception e) {
						String msg = "RiTester: Unable to instantiate instrument model=" + modelName + " because: " + e;
						System.err.println(msg);
					}
					finally { try { cffReader.close(); } catch(Exception ign) { }; }
					
					if(newInstr != null) {
						newInstr.setName(instrName);
						newInstr.setModelname(modelName);
						newInstr.setOwner(this);
						newInstr.setDescription(description);
						// Instruments are keyed by model name, and their changers are indexed
						// under the instrument name so that getChangerFor can find them.
						_instrs.put(modelName, newInstr);
						putAway(newInstr.getStates(),   instrName);
						putAway(newInstr.getMeasures(), instrName);
						putAway(newInstr.getCalcs(),    instrName);
					}
				}
			} else if(doFetchContent) {
				System.err.println("RiTester: No content for model=" + modelName);
			}
		}
	}

	/**
	 * Every token of every line is added in order until the reader returns null.
	 */
	private void readThruStartCommands(CffReader din) throws IOException {
		
		while(true) {
			String[] cmds = din.getNextLine();
			if(cmds == null) break;
			for(String cmd : cmds) {
				_startCmds.add(cmd);
			}
		}		
	}
	
	
	//-----------------------------------
	//-- Debugging Stuff
	//-----------------------------------
	
	public String toString2() {
		// Multi-line dump for debugging. Changer entries are formatted as "key:\tvalue" and sorted
		// alphabetically, so the output order does not depend on the map.
		StringBuilder sb = new StringBuilder();
		
		sb.append("\nINFO:\n").append(_info.toString(4));
		
		int len = _startCmds.size();
		if(len > 0) {
			sb.append("\n\nStart Commands:\n");
			for(int i=0; i<len; ++i) sb.append("\n         ").append(_startCmds.getKeyValueAt(i));
		}
		
		len = _connections.size();
		if(len > 0) {
			sb.append("\n\nConnections:\n");
			for(int i=0; i<len; ++i) sb.append("\n         ").append(_connections.getKeyValueAt(i));
		}
		
			sb.append("\n\nInstruments: \n          ").append(_instrs.toString(0, ", "));
		
			sb.append("\n\nChangers: ");
			Set<String> changerKeys = _changers.keySet();
			ArrayList<String> list = new ArrayList<String>();
			for(String key : changerKeys) 
				list.add(key + ":\t" + _changers.get(key));
			Collections.sort(list);
			for(String s : list) 
				sb.append("\n         ").append(s);
		
		return(sb.toString());
	}
	
	/**
	 * Compact single-line form. Start commands and connections are included only when present,
	 * while instruments and changers always appear, even when empty.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Tester ").append(_name);
		sb.append("INFO=[").append(_info).append("]");
		if(_startCmds.size() > 0)
			sb.append(", StartCommands=[").append(_startCmds.toString()).append("]");
		if(_connections.size() > 0)
			sb.append(", Connections=[").append(_connections.toString()).append("]");
		
		sb.append(", Instruments=[")      .append(_instrs.toString())     .append("]");
		sb.append(", Changers=[")         . append(_changers.toString())  .append("]");
		
		return sb.toString();
	}
}
