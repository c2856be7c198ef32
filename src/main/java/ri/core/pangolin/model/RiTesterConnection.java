package ri.core.pangolin.model;

import java.io.IOException;

import ri.core.cff.CffReader;
import ri.core.panel.Emit;

/**
 * A connection defined by its raw parameter strings plus a name and an arbitrary owner.
 */
public class RiTesterConnection {

	private String _name; // name given to this connection in file or by user. Never null once set.
	private String[] _params; // the parameters as read from the file
	private Object _owner = null; // default

	/** Create a connection with the given args. Args are not processed or verified. */
	public RiTesterConnection(String[] params) {
		// The name is "" until set, never null.
		setName(null);
		initializeParams(params);
	}
	
	private void initializeParams(String[] params) {
		// The array is stored as given, not copied.
		_params = params;
	}

	public String getName() { return _name; }
	public void setName(String name) {
		_name = (name == null) ? "" : name;
	}

	public Object getOwner() { return _owner; }
	public void setOwner(Object aOwner) {
		_owner = aOwner;
	}

	/** Reads the params from a line by itself. Returns true if there is no content. Currently unused. */
	private boolean readSelf(CffReader din) {
		if (din == null) return true;
		try {
			if (!din.ready()) return true;
			String[] sa = null;
			try { sa = din.getNextLine(); } catch (IOException e) { sa = null; }
			if (sa == null) return true;
			initializeParams(sa);
		} catch (Exception e) {
			Emit.out("RiTesterConnection.readSelf(): " + e);
		}
		return false;
	}
}
