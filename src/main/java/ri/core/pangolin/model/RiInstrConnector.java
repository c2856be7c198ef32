/*
 * Reads one connector from a multi-line entry, taking the first value as its name and the second
 * as its class. Running out of input is signalled by throwing the shared PangoAllDoneException.
 * The instrument's connector reader loops until it catches that exception, keys each connector by
 * name and sets its owner afterwards.
 */
package ri.core.pangolin.model;

import java.io.IOException;

import ri.core.cff.CffReader;
import ri.core.container.OrderedMap;

public class RiInstrConnector {

	// STATICS ============================================================================================
	// ====================================================================================================

	private static PangoAllDoneException allDoneException = new PangoAllDoneException();
	
	// DATA MEMBERS =======================================================================================
	// ====================================================================================================
	
	private String _name = ""; // name given in file. Never null.
	private String _smClassName = null;
	private RiInstrument _owner = null; // default

	// CONSTRUCTORS ========================================================================================
	// =====================================================================================================
	public RiInstrConnector(CffReader din) throws PangoAllDoneException, IOException {
		// One static exception instance is reused for every end-of-section signal, so it carries
		// no per-call information.
		if (readSelf(din)) throw allDoneException;
	}
	
	/** Return true if there is no content on the stream, false otherwise. */
	private boolean readSelf(CffReader din) throws IOException {
		if (!din.ready()) return true;
		OrderedMap map = din.readMultiLineEntry();
		// A null or empty entry counts the same as an exhausted stream and ends the section.
		if (map == null || map.size() == 0) return true;
		// first element in each group is the name, next is the class
		setName( (String)map.getValueAt(0) );
		_smClassName = (String)map.getValueAt(1);
		return false;
	}		

	
	// GENERAL ========================================================================================
	// =====================================================================================================
	
	public String getSmClassName() { return _smClassName; }

	public String getName() { return _name; }

	/**
	 * Null becomes an empty string, which keeps getName usable as a map key.
	 */
	private void setName(String name) {
		_name = (name == null) ? "" : name;
	}

	public RiInstrument getOwner() { return _owner; }

	public void setOwner(RiInstrument owner) { _owner = owner; }

}
