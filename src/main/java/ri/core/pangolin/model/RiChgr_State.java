/*
 * Names state nodes by their state attribute. A missing attribute or node gives an empty name.
 */
package ri.core.pangolin.model;

import ri.core.ritdb.OmapRitdbNode;

public class RiChgr_State extends RiChgr {

	public RiChgr_State() {
	}

	public RiChgr_State(OmapRitdbNode tn) {
		super(tn);
	}

	@Override
	public String getTheName() {
		String nm = (_omNode == null ? "" : _omNode.getValueAsStringIgnoreCase("state"));
		return (nm == null ? "" : nm);
	}

}
