package ri.core.pangolin.model;

import ri.core.ritdb.OmapRitdbNode;

public class RiChgr_Compiler extends RiChgr {

	public RiChgr_Compiler() {
	}

	public RiChgr_Compiler(OmapRitdbNode tn) {
		super(tn);
	}
	
	@Override
	public String getTheName() {
		// Reads "name", as the base class does, but a missing name gives "" instead of null.
		String nm = (_omNode == null ? "" : _omNode.getValueAsStringIgnoreCase("name"));
		return (nm == null ? "" : nm);
	}

}
