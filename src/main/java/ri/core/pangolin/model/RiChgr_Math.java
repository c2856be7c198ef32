/*
 * Names math nodes by their title attribute and always shows an output pad.
 */
package ri.core.pangolin.model;

import ri.core.ritdb.OmapRitdbNode;

public class RiChgr_Math extends RiChgr {

	public RiChgr_Math() {
	}

	public RiChgr_Math(OmapRitdbNode tn) {
		super(tn);
	}
	
	@Override
	public String getTheName() {
		// A missing title or node yields "" rather than null.
		String nm = (_omNode == null ? "" : _omNode.getValueAsStringIgnoreCase("title"));
		return (nm == null ? "" : nm);
	}

	/**
	 * Maths always have an output pad.
	 * 
	 */
	@Override
	public boolean showOutputPad() {
		return true;
	}

}
