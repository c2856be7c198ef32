package ri.core.pangolin.model;

import ri.core.ritdb.OmapRitdbNode;

public class RiChgr_Group extends RiChgr {

	public RiChgr_Group() {
	}

	public RiChgr_Group(OmapRitdbNode tn) {
		super(tn);
	}
	
	@Override
	public String getTheName() {
		String nm = (_omNode == null ? "" : _omNode.getValueAsStringIgnoreCase("name"));
		return (nm == null ? "" : nm);
	}

	/**
	 * Groups never display a value, so users aren't offered the ability
	 * to set the state in the display role of the component.
	 * 
	 */
	@Override
	public boolean hasDisplayableValue() {
		// Overrides the base test on the "a" parameter, so a group offers no value whatever its
		// parameters.
		return false;
	}
}
