package ri.core.guruagent;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamIn;
import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruMgr;
import ri.core.guru.StreamAndByteArray;

/*************************************************************************
********************* Class ***********************************************
********************* Destination *****************************************
******** Information for a destination for a file copy agent. The *********
****** destination is the specification of where a file will be pushed *****
**************************************************************************/
public class Destination implements CffStreamIn {
	private String _name, _sourceName, _type, _location;
	private Map<String, Object> _proxyInfo = null;
	private Map<String, Object> _connectInfo = null;
	private String _renameTemplate, _postScript;
	private NameParser _nameParser = null;
	private DestOut_      _destOut = DestOut_.getWriterFor(null, this); // no TYPE line: a file
	private String _changeFileExt = null; // If non-null, the file will have this extension, otherwise,
		// it will keep the current extension

	public Destination(CffReader din) throws IOException { cffStreamIn(din); }

	/**
	 * A LOCATION read before TYPE notifies the default file writer only; the writer a later TYPE
	 * makes reads the location itself.
	 */
	private void setLocation(String location) {
		_location = location;
		if (_destOut != null) _destOut.locationChanged();
	}
	public String getSourceName() { return _sourceName; }
	public String getName() { return _name; }
	public GuruMgr getDestGuru() { return _destOut.getDestGuru(); }
	/**
	 * With no writer (an unknown TYPE) this reports false, so writeOut reports the error.
	 */
	public boolean isAlreadyExisting(KeyValMap kvm) {
		if (_destOut != null) return _destOut.isAlreadyExisting(kvm);
		else return false;
	}
	public boolean isAlreadyExisting(GuruEntry guruEntry) {
		if (_destOut != null) return _destOut.isAlreadyExisting(guruEntry);
		else return false;
	}

	public void changeFileExt(String ext) { _changeFileExt = ext; }

	/**
	 * Throws when TYPE named a type with no writer, so nothing is written silently.
	 */
	public void writeOut(byte[] objBytes, byte[] objKeys, KeyValMap kvm) throws Exception {
		if (_destOut != null) _destOut.writeOut(objBytes, objKeys, kvm);
		else throw new Exception("Undefined destination.");
	}
	public void writeOut(byte[] objBytes, byte[] objKeys, String filename) throws Exception {
		if (_destOut != null) _destOut.writeOut(objBytes, objKeys, filename);
		else throw new Exception("Undefined destination.");
	}
	public void writeOut(StreamAndByteArray streamAndBytes, KeyValMap kvm) throws Exception {
		if (_destOut != null) _destOut.writeOut(streamAndBytes, kvm);
		else throw new Exception("Undefined destination.");
	}
	public void close() {if (_destOut != null) _destOut.close();}
	private void log(int level, String msg) {Logger.instance().out(level, msg);}

	/**
	 * Each TYPE entry replaces the writer. A null result is logged and later writes throw.
	 */
	private void setType(String type) {
		_type = type;
		_destOut = DestOut_.getWriterFor(type, this);
		if (_destOut == null)
			log(1, "File copy destination [" + _name + "] Unable to create a writer for destination of type [" + type + "]");
	}
	public String getType() { return _type == null ? "" : _type; }
	private void setRenameTemplate(String template) {
		_renameTemplate = template;
		_nameParser = new NameParser(_renameTemplate);
		Logger.instance().out(1, "Rename Template: " + _renameTemplate);
	}
	private void setPostScript(String script) {
		_postScript = script;
		Logger.instance().out(1, "Post execution script: " + _postScript);
	}
	public String getPostScript() { return _postScript; }
	public String getLocation() { return _location; }
	public void reinitProxyInfo() { if (_destOut != null) _destOut.proxyChanged(); }
	public Map<String, Object> getProxyInfo() { return _proxyInfo; }
	public Map<String, Object> getConnectInfo() { return _connectInfo; }

	/*** Generate the name to use for the newly moved file in the destination directory.
	* @param kvm keys/values for this particular object; used by the rename template,
	*    or for its "ri.sys.Cid" value when there is no rename template.
	* @param isTempName If true, the given instance is a temporary filename, otherwise
	*        it's a completely finalized filename */
	public String makeNameFrom(KeyValMap kvm, boolean isTempName) {
		// With no template and an empty or missing "ri.sys.Cid", every file gets the same fixed
		// name.
		String nm;
		if (_nameParser != null) nm = _nameParser.getNameFor(kvm, true);
		else {
			nm = kvm.getValFor("ri.sys.Cid");
			if ((nm == null) || (nm.length() == 0)) nm = "UnamedFile_CopiedByGuruAgent";
		}

		// If we are to change the extension on this file, do it here...
		if (_changeFileExt != null) {
			// Only the last dot counts: with extension "csv", "a.b.txt" becomes "a.b.csv" and
			// "report" becomes "report.csv".
			int dot = nm.lastIndexOf('.');
			if (dot >= 0) nm = nm.substring(0, dot); // strip off extension
			nm += "." + _changeFileExt;   // add the new extension
		}
		// Temporary names are wrapped in '$', so "data.csv" becomes "$data.csv$". fixTempName
		// reverses this.
		if (isTempName) return '$' + nm + '$';
		else return nm;
	}
	/**
	 * Without a template this drops the first and last characters: "$x$" gives "x", and null or a
	 * string shorter than 2 gives "".
	 */
	public String fixTempName(String s) {
		if (_nameParser == null) {
			int len = s == null ? 0 : s.length();
			if (len < 2) return "";
			return s.substring(1, len - 1);
		}
		return NameParser.fixTempName(s);
	}

	/*** Add the names of all the keys which are required to generate the
	* file name to the given list of keys.
	* @param keys List<String> to which the names of the required keys should
	*   be added. */
	public void addInRequiredKeys(List<String> keys) {
		// Without a rename template the list is left unchanged.
		if (_nameParser == null) return;
		_nameParser.addInRequiredKeys(keys);
	}
	/*** Stream in from the CffIn. Normally the listener should call the
    * other signature of this method
	* @return null if more data required (e.g. at a begin/end item). Otherwise
	*   returns true for done, false if data error or read interrupted. **/
	@Override
	public Boolean cffStreamIn(CffReader din) throws IOException {
		// A null reader counts as done. Otherwise this returns null even after the input runs out.
		if (null == din) return true;

		while(din.ready()) {
			OrderedMap map = din.readAsOrderedMap(true);
			if (null == map) return null;
			// Each map is one setting, chosen by its first entry. Empty maps and unknown keys are
			// skipped.
			if (0 < map.size()) {
				Object obj = map.getKeyAt(0);
				// A first entry with no key uses its value as the keyword.
				if (null == obj) obj = map.getValueAt(0);
				String key1 = (null == obj) ? null : obj.toString().trim();
				if (null == key1) continue;
				obj = map.getValueAt(0);
				String val1 = (null == obj) ? null : obj.toString().trim();
				if (key1.equalsIgnoreCase("NAME")) {
					_name = val1;
				} else if (key1.equalsIgnoreCase("SOURCENAME")) {
					_sourceName = val1;
				} else if (key1.equalsIgnoreCase("TYPE")) {
					setType(val1);
				} else if (key1.equalsIgnoreCase("LOCATION")) {
					setLocation(val1);
				} else if (key1.equalsIgnoreCase("PROXYINFO")) {
					// The whole map is kept, including the PROXYINFO entry itself.
					_proxyInfo = map;
				} else if (key1.equalsIgnoreCase("CONNECTINFO")) {
					// As with PROXYINFO, the whole map is kept, including the CONNECTINFO entry.
					_connectInfo = map;
				} else if (key1.equalsIgnoreCase("RENAMETEMPLATE")) {
					setRenameTemplate(val1);
				} else if (key1.equalsIgnoreCase("POSTSCRIPT")) {
					setPostScript(val1);
				}
			}
		}
		return null;
	}
	/** Override of Object.toString(). */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (_name != null) sb.append("name=").append(_name);
		if (_sourceName != null) sb.append(",sourceName=").append(_sourceName);
		if (_type != null) sb.append(",type=").append(_type);
		if (_location != null) sb.append(",location=").append(_location);
		if (_proxyInfo != null) sb.append(",proxy=[").append(_proxyInfo).append(']');
		if (_connectInfo != null) sb.append(",connect=[").append(_connectInfo).append(']');
		if (_renameTemplate != null) sb.append(",rename=").append(_renameTemplate);
		if (_postScript != null) sb.append(",postScript=").append(_postScript);
		return sb.toString();
	}
} //*** end class Destination ***
