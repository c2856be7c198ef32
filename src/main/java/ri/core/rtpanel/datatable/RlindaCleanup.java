package ri.core.rtpanel.datatable;

import ri.core.container.OrderedMap;
import ri.core.riri.RiriSep;

/**
 * Splits a viewer script into the Rlinda of its three panes (sections "subPane,type=X1Top",
 * "X2Left" and "Y"). Only the Rlinda entries are kept; "sort=v" becomes "function=~~sort~v" as
 * the DataTable does it. Settings such as columntitles stay in getSettings().
 */
public class RlindaCleanup {

	private static final String[] RLINDA_KEYS = { "tuple", "rule", "find", "function", "name", "descrip", "insert", "view", "sql" };

	private RiriMap _settings;
	private String _rlindaT;
	private String _rlindaL;
	private String _rlindaY;

	/**
	 * @param script the viewer script, visual ASCII
	 */
	public RlindaCleanup(String script) {
		_settings = new RiriMap(script);
		_rlindaT = rlindaOf(_settings.getSectionMap("subPane,type=X1Top"));
		_rlindaL = rlindaOf(_settings.getSectionMap("subPane,type=X2Left"));
		_rlindaY = rlindaOf(_settings.getSectionMap("subPane,type=Y"));
	}

	/** The section's Rlinda records as riri text, each led by '+' (GS); "" for no section. */
	private static String rlindaOf(OrderedMap section) {
		StringBuilder sb = new StringBuilder();
		int len = section == null ? 0 : section.size();
		for (int i = 0; i < len; i++) {
			String key = section.getKeyAt(i);
			String val = section.getValueAtAsString(i);
			if (key == null) {
				continue;
			}
			key = key.trim().toLowerCase();
			if (key.equals("sort")) {
				sb.append('\u001d').append(RiriSep.convertAsciiToRiri("function=~~sort~")).append(val);
				continue;
			}
			for (String k : RLINDA_KEYS) {
				if (k.equals(key)) {
					sb.append('\u001d').append(key).append('=').append(val);
					break;
				}
			}
		}
		return sb.toString();
	}

	public String toRiriString_T() {
		return _rlindaT;
	}

	public String toRiriString_L() {
		return _rlindaL;
	}

	public String toRiriString_Y() {
		return _rlindaY;
	}

	public RiriMap getSettings() {
		return _settings;
	}

	@Override
	public String toString() {
		return "T:" + RiriSep.getVisualAsciiFromRiri(_rlindaT) + " L:" + RiriSep.getVisualAsciiFromRiri(_rlindaL)
				+ " Y:" + RiriSep.getVisualAsciiFromRiri(_rlindaY);
	}
}
