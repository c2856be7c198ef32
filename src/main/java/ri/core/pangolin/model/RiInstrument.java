package ri.core.pangolin.model;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ri.core.cff.CffItemHeader;
import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.panel.Emit;
import ri.core.pangolin.SETTINGS;
import ri.core.ritdb.OmapRitdbNode;

/** A representation of an instrument. This contains all of its components.  */
public class RiInstrument implements CffStreamable {

	// STATIC DATA ========================================================================================
	// =====================================================================================================
	/** A generator to use in making unique names */
	private static Random _random = new Random();
	/** A counter for the suffix of generated names */
	private int _uniqueCounter = 0;

	// ATTRIBUTES ========================================================================================
	// =====================================================================================================
	/** The tester to which we are associated */
	private PangoTester _owner = null;

	/** A textual name describing the instrument. Cannot be null.  */
	protected String _name = "no-name";
	protected RiInfo _info = null;

	/** The name or number or code or something that identifies a model of some part of the hardware. Should not be null.  */
	protected String _modelname = "";
	/** Optional description of hardware. May be null.  */
	protected String _descrip = "";
	/** The panels of this instrument */
	protected ArrayList<RiInstrCollection> _panels = new ArrayList<RiInstrCollection>();
	/** The STATES and MEASURES defined for this instrument */
	private Map<String, RiChgr> _states = new HashMap<String, RiChgr>();
	private Map<String, RiChgr> _measures = new HashMap<String, RiChgr>();
	private Map<String, RiChgr> _calcs = new HashMap<String, RiChgr>();
	private Map<String, RiInstrConnector> _connectors = new HashMap<String, RiInstrConnector>();
	/** May be null, but if non-null then has calibration information */
	private RiCalData _calData = null;

	// CONSTRUCTOR ========================================================================================
	// =====================================================================================================
	public RiInstrument() {
		setName(null);
	}

	/** Create a RiInstrument from a ritdb binary file, retrieved from a GuruSystem */
	public RiInstrument(CffReader cffReader) throws IOException {
		setName(null);
		cffStreamIn(cffReader);
	}
	
	// GENERAL ====================================================================================================
	// ====================================================================================================
	
	public int getPanelCnt() {
		// Reports no panels here. readThruPanel files items into the state, measure and calc maps
		// instead.
		return 0;
	}

	public RiInstrCollection getPanel(int which) {
		return null;
	}

	// PROTECTED UTILITIES ====================================================================================================
	// ====================================================================================================

	/** Does nothing here. Override for some instruments to do checking & cancelation. */
	protected void verifyChecksum(CffReader din) {
	}

	// STREAM IN/OUT ====================================================================================================
	// ======================================================================================================

	public Boolean cffStreamIn(CffReader din) throws IOException {
		// Returns true for a null reader. Otherwise returns null when the stream ends or no
		// further header comes back.
		if (din == null) return true;
		CffItemHeader hdr;
		while (din.ready()) {
			hdr = din.getNextItemAndAttributes();
			if (hdr == null) return null;
			String item = hdr.getName();
			// Item names are compared upper-case. "PANEL" is matched as a prefix, so numbered
			// panels are included.
			item = item.toUpperCase();
			
			if (item.equals("INFO")) {
				_info = new RiInfo(din);
				// The instrument name follows the INFO title. A null title becomes "", and a later
				// INFO block overrides an earlier one.
				setName(_info.getTitle());	// for convenience
				continue;
			}
			if (item.equals("BUTTONGROUP")) {
				readAndTossSection(din);
				// we handle button/connect stuff in RiPanels and RiChgrs now
				continue;
			}
			if (item.equals("CALDATA")) {
				readThruCalData(din);
				continue;
			}
			if (item.equals("CONNECTORS")) {
				readThruConnectors(din);
				continue;
			}
			if (item.equals("DESCRIPTION")) {
				readAndTossSection(din);
				continue;
			}
			if (item.equals("END")) {
				continue; // don't do anything with this
			}
			if (item.equals("MEASUREMENTS")) {
				readAndTossSection(din);
				// we handle button/connect stuff in RiPanels and RiChgrs now
				continue;
			}
			if (item.startsWith("PANEL")) {
				readThruPanel(din, hdr.getAttributes());
				continue;
			}
			if (item.equals("RESOURCES")) {
				readAndTossSection(din);
				continue;
			}
			if (item.equals("STATES")) {
				readAndTossSection(din);
				continue;
			}
			if (item.equals("CHECKSUM")) {
				// Checksum handling is delegated to the overridable hook, which does nothing here.
				verifyChecksum(din);
				continue;
			}
			// Unrecognised items are only logged, and reading carries on.
			Emit.out("Reading instrument " + _name + ": Unknown Item [" + item + "]");
		}
		return null;
	}
	
	public void cffStreamOut(CffWriter dout) throws IOException {
		if (dout == null) return;
		// Writes a single line, for example "Meter,model=M1,description=bench".
		dout.write(_name + ",model=" + _modelname + ",description=" + _descrip);
		dout.newLine();
	}

	// STATIC METHODS ======================================================================================
	// =====================================================================================================
	
	/**
	 * Construct a list of RiInstruments from a Guru
	 */
	public static ArrayList<RiInstrument> factory(GuruMgr guru, PangoTester tester) {
		// Fetches every instrument definition, keeps only the latest revision per id, and builds
		// one instrument from each.
		Query query = new Query("ri.sys.ObjClass=RiInstrumentDef", 0);
		List<String> keys = Arrays.asList("ri.sys.RevisionOf", "ri.sys.Cid");
		ArrayList<RiInstrument> list = new ArrayList<RiInstrument>();
		
		KvqList kvqList;
		try {
			kvqList = guru.keyValuesQuery(query, keys);
			for (String cid : KvqList.getLastRevisionOfCids(kvqList)) {
				query = new Query("ri.sys.Cid=" + cid);
				byte[] bytes;
				CffReader din = null;
				try {
					bytes = guru.objRetrieve(query);
					if (bytes == null) System.err.println("RiTester: No content for " + query.toCsvString(true));
					else {
						din = new CffReader(new BufferedInputStream(new ByteArrayInputStream(bytes)));
						list.add(new RiInstrument(din));
					}
				} catch (Exception e) {
					System.err.println("GuruException in RiInstrument.factory for " + query.toCsvString(true) + ": " + e);
				} finally {
					// din stays null when no bytes came back or the reader failed to open. The
					// resulting exception from close is swallowed.
					try {din.close();} catch (Exception ee) {}
				}
			}
		} catch (GuruException e1) {
			Emit.out("Error Creating Instrument: " + e1.toString());
		}
		
		return list;
	}
	
	// PROPERTIES =====================================================================================================
	// ======================================================================================================

	public Map<String, RiChgr> getCalcs() { return _calcs; }

	public Map<String, RiChgr> getMeasures() { return _measures;}

	public RiCalData getCalData() { return _calData; }

	public Map<String, RiInstrConnector> getConnectors() { return _connectors; }

	public String getDescription() { return _descrip; }
	public void setDescription(String s) { _descrip = s; }

	public RiInfo getInfo() { return _info; }

	public String getModelname() { return _modelname; }
	public void setModelname(String s) { _modelname = s; }

	public String getName() { return _name; }
	public void setName(String newName) {
		if (newName != null) _name = newName;
		else _name = "";
	}

	public String serialNumber() {
		// Requires that an INFO section with a serialNumber entry has been read.
		OrderedMap m = _info.get("serialNumber");
		return m.getKeyValueAt(0);
	}
	

	public PangoTester getOwner() { return _owner; }

	public void setOwner(PangoTester aOwner) {
		_owner = aOwner;
	}
	
	/** Items are not "named"; they are keyed by a generated unique name as things are read in. */
	public Map<String, RiChgr> getStates() { return _states; }


	// HELPER METHODS =====================================================================================================
	// ======================================================================================================
	
	protected void readThruCalData(CffReader cffReader) throws IOException {
		_calData = new RiCalData(cffReader);
		_calData.setOwner(this);
	}
	
	protected void readThruConnectors(CffReader cffReader) throws IOException {
		try {
			// Loops until RiInstrConnector signals the end of the section. IOExceptions still
			// propagate to the caller.
			while (true) {
				try {
					RiInstrConnector newCr = new RiInstrConnector(cffReader);
					newCr.setOwner(this);
					// Connectors are keyed by name, so a repeated name replaces the earlier
					// connector.
					_connectors.put(newCr.getName(), newCr);
				} catch (NullPointerException e) {
					// a single bad connector isn't a big deal, so we allow reading to continue
					System.err.println("Error trying to create Instrument connector");
				}
			}
		} catch (PangoAllDoneException e) {
			// normal end of the connectors section
		}
	}		

	protected void readAndTossSection(CffReader cffReader) throws IOException {
		String s;
		while (true) {
			// Lines are discarded until the reader returns null for the section.
			s = cffReader.getNextLineAsString();
			if (s == null) break;
		}
	}

	// HELPERS =====================================================================================================
	// =====================================================================================================
	
	/** Make a unique name based on the chgr's default name + a counter value not yet used as a key */
	private String makeUniqueNameFor(RiChgr chgr) {
		// Example: "Vout" becomes something like "Vout42". The suffix is advanced until the key
		// is not already present in the state, measure or calc maps.
		String name;
		do {
			name = chgr.getTheName() + _uniqueCounter++;
		} while (_states.containsKey(name) || _measures.containsKey(name) || _calcs.containsKey(name));
		return name;
	}

	// UI =====================================================================================================
	// =====================================================================================================
	
	protected void readThruPanel(CffReader din, KeyValMap args) throws IOException {
		if (args == null) args = new KeyValMap(new String[0]);	// a bare ":PANEL" header
		String panelClass = args.getValFor("class");
		args.getValFor("title");
		args.getValFor("size");
		// Control panels are skipped entirely and none of their entries are read here.
		if (panelClass != null && panelClass.equals("RiInstControlPanel")) {
			if (SETTINGS.VERBOSE_TESTER_LOADING) System.out.println("    Ignoring Control Panel [" + args + "]");
			return;
		}
		// if we get this far, we'll read everything in but throw it away if we don't recognize the item
		if (SETTINGS.VERBOSE_TESTER_LOADING) System.out.println("    Instrument Panel [" + args + "]");
		while (true) {
			OmapRitdbNode omNode = new OmapRitdbNode();
			din.readMultiLineEntry(omNode);
			// An empty entry or one without a type ends the panel.
			if (omNode == null || omNode.size() == 0) break;
			String type = omNode.getValueAtAsString(0);
			if (type == null) break;
			RiChgr chgr = null;
			
			if (type.equalsIgnoreCase("state")) {
				chgr = new RiChgr_State(omNode);
				_states.put(makeUniqueNameFor(chgr), chgr);
			}
			
			else if (type.equalsIgnoreCase("measure")) {
				chgr = new RiChgr_Meas(omNode);
				_measures.put(makeUniqueNameFor(chgr), chgr);
			}
			
			else if (type.equalsIgnoreCase("math")) {
				chgr = new RiChgr_Math(omNode);
				_calcs.put(makeUniqueNameFor(chgr), chgr);
			}
			
			else if (type.equalsIgnoreCase("button")) {
				// Buttons and constants both become constant states.
				chgr = new RiChgr_StateConstant(omNode);
				_states.put(makeUniqueNameFor(chgr), chgr);
			}
			
			else if (type.equalsIgnoreCase("cal") || 
					 type.equalsIgnoreCase("caldata") || type.equalsIgnoreCase("compiler")) {
				// ignore them
			}
			
			else if (type.equalsIgnoreCase("constant")) {
				chgr = new RiChgr_StateConstant(omNode);
				_states.put(makeUniqueNameFor(chgr), chgr);
			}
			
			else if (type.equalsIgnoreCase("flag")) {
				chgr = new RiChgr_Flag(omNode);
				_states.put(makeUniqueNameFor(chgr), chgr);
			}
			
			else if (type.equalsIgnoreCase("prompt")) {
				// Prompt, save and var entries are all stored as calc items.
				chgr = new RiChgr_Math(omNode);
				_calcs.put(makeUniqueNameFor(chgr), chgr);
			}
			
			else if (type.equalsIgnoreCase("save")) {
				chgr = new RiChgr_Math(omNode);
				_calcs.put(makeUniqueNameFor(chgr), chgr);
			}
			
			else if (type.equalsIgnoreCase("var")) {
				chgr = new RiChgr_Math(omNode);
				_calcs.put(makeUniqueNameFor(chgr), chgr);
			}
			
			else {
				System.out.println("RIINSTRUMENT READ UNKNOWN TYPE: " + type);
			}
			
			// Ignored and unknown types leave chgr null, so only created items get an instrument.
			if (chgr != null) chgr.setRiInstrument(this);
		}
	}
	
	public String toString() {
		return _name;
	}

}
