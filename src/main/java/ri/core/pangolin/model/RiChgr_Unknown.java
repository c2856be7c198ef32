package ri.core.pangolin.model;

import ri.core.ritdb.OmapRitdbNode;

/** Generic holding. */
public class RiChgr_Unknown extends RiChgr {

	// CONSTRUCTORS ========================================================================================
	// =====================================================================================================
	public RiChgr_Unknown() {
		super();
	}
	
	public RiChgr_Unknown(OmapRitdbNode tn) {
		super(tn);
	}
	
	/**
	 * Result always starts with "UNKNOWN". The first of "title", "name" or the node's first value
	 * that exists is added in brackets.
	 */
	public String getTheName() {
		// we don't have a known effective name; try the title or the first element
		String nm = null;
		if (_omNode != null) {
			nm = _omNode.getValueAsStringIgnoreCase("title");
			if (nm == null) nm = _omNode.getValueAsStringIgnoreCase("name");
			if (nm == null && _omNode.size() > 0) nm = _omNode.getValueAtAsString(0);
		}
		return "UNKNOWN" + ((nm == null) ? "" : " [" + nm + "]");
	}
	
	/**
	 * The output pad is always shown for unrecognised items.
	 */
	public boolean showOutputPad() { return true; }

}
