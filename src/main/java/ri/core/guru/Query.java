package ri.core.guru;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ri.core.container.KeyValMap;
import ri.core.riri.RiriSep;
import ri.core.util.Csv;

/**
 * Guru query: CSV of key=value terms that must all hold. RS (\u001e) separates alternative values;
 * "key=" or a bare "key" means the object has that key. A SCOPE=... term names the scope and is not
 * a constraint.
 */
public class Query {
	private static final char RS = '\u001e';

	private ArrayList<String> _keys = new ArrayList<String>();
	private ArrayList<String> _vals = new ArrayList<String>();  // "" = has the key

	public Query(String csv) {
		this(Csv.toArray(csv));
	}

	/** n: result limit of the callers' API; every caller passes 0 or -1 (no limit). */
	public Query(String csv, int n) {
		this(csv);
	}

	public Query(KeyValMap kvm, int n) {
		int len = kvm == null ? 0 : kvm.size();
		for(int i=0; i<len; i++) {
			addTerm(kvm.getKeyAt(i), kvm.getValueAtAsString(i));
		}
	}

	public Query(String[] pairs) {
		int len = pairs == null ? 0 : pairs.length;
		for(int i=0; i<len; i++) {
			String s = pairs[i] == null ? "" : pairs[i].trim();
			if(s.length() == 0) {
				continue;
			}
			int pos = s.indexOf('=');
			if(pos < 0) {
				addTerm(s, "");
			}
			else {
				addTerm(s.substring(0,pos), s.substring(pos+1));
			}
		}
	}

	private void addTerm(String key, String val) {
		if(key == null || key.length() == 0) {
			return;
		}
		_keys.add(key);
		_vals.add(val == null ? "" : val);
	}

	/** The query text; visual shows RS as '~'. */
	public String toCsvString(boolean visual) {
		String[] sa = new String[_keys.size()];
		for(int i=0; i<sa.length; i++) {
			sa[i] = _keys.get(i) + "=" + _vals.get(i);
			if(visual) {
				sa[i] = RiriSep.getVisualAsciiFromRiri(sa[i]);
			}
		}
		return sa.length == 0 ? "" : Csv.toCsv(sa);
	}

	public HashMap<String,String> getAsHashMap() {
		HashMap<String,String> map = new HashMap<String,String>();
		for(int i=0; i<_keys.size(); i++) {
			map.put(_keys.get(i), _vals.get(i));
		}
		return map;
	}

	/** True when every term holds for the given keys (exact, case-sensitive). */
	public boolean matches(Map<String,?> keys) {
		for(int i=0; i<_keys.size(); i++) {
			String key = _keys.get(i);
			if(key.equals("SCOPE")) {
				continue;
			}
			if(!keys.containsKey(key)) {
				return false;
			}
			String want = _vals.get(i);
			if(want.length() == 0) {
				continue;
			}
			Object have = keys.get(key);
			boolean found = false;
			for(String alt : want.split(String.valueOf(RS), -1)) {
				if(alt.equals(have == null ? "" : have.toString())) {
					found = true;
					break;
				}
			}
			if(!found) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return toCsvString(true);
	}
}
