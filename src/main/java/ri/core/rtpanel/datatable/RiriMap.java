package ri.core.rtpanel.datatable;

import java.util.ArrayList;

import ri.core.container.OrderedMap;
import ri.core.riri.RiriSep;

/**
 * The sections of a viewer script. Each section is a level-1 message ('^'); its level-2 entries
 * ('+') are "key=value" or a bare word, kept in order with duplicate keys allowed. Values keep
 * their level-3 lists; white space around entries (a script written a section a line) is
 * dropped. Example section: subPane+type=Y+columntitles=a~b+rule=~r1~t~?e~RESULT~?data
 */
public class RiriMap {

	private ArrayList<OrderedMap> _sections = new ArrayList<OrderedMap>();

	/**
	 * @param script visual ASCII (^ + ~) or riri text
	 */
	public RiriMap(String script) {
		String[] msgs = RiriSep.separateAtLevel(1, RiriSep.convertAsciiToRiri(script));
		int len = msgs == null ? 0 : msgs.length;
		for (int i = 0; i < len; i++) {
			String[] entries = RiriSep.separateAtLevel(2, msgs[i].trim());
			for (int j = 0; j < entries.length; j++) {
				entries[j] = entries[j].trim();
			}
			if (entries.length > 0) {
				_sections.add(new OrderedMap(true, entries));
			}
		}
	}

	/**
	 * The first section whose first entry is firstKey and which holds every k=v of the spec
	 * "firstKey[,k=v]…", all ignoring case; null if none.
	 */
	public OrderedMap getSectionMap(String spec) {
		String[] parts = spec.split(",");
		String firstKey = parts[0].trim();
		for (OrderedMap section : _sections) {
			String first = section.getKeyAt(0) != null ? section.getKeyAt(0) : section.getValueAtAsString(0);
			if (first == null || !first.trim().equalsIgnoreCase(firstKey)) {
				continue;
			}
			boolean all = true;
			for (int i = 1; i < parts.length && all; i++) {
				int p = parts[i].indexOf('=');
				String key = p < 0 ? parts[i].trim() : parts[i].substring(0, p).trim();
				String val = p < 0 ? "" : parts[i].substring(p + 1).trim();
				String have = getParamFrom(section, key);
				all = have != null && have.trim().equalsIgnoreCase(val);
			}
			if (all) {
				return section;
			}
		}
		return null;
	}

	/** The value of the first entry named key, ignoring case; null if none. */
	public static String getParamFrom(OrderedMap section, String key) {
		if (section == null) {
			return null;
		}
		int ndx = section.getIndexForIgnoreCase(key);
		return ndx < 0 ? null : section.getValueAtAsString(ndx);
	}
}
