/*
 * Gives a save state node its display name, taken from the node's "name" attribute. The result is
 * never null: it is an empty string when no node is attached or the attribute is absent.
 */
package ri.core.pangolin.model;

import ri.core.ritdb.OmapRitdbNode;

public class RiChgr_StateSave extends RiChgr_State {

	// CONSTRUCTORS ========================================================================================
	// =====================================================================================================
	public RiChgr_StateSave() {
		super();
	}
	
	/** Use this node as our guide and guts. */
	public RiChgr_StateSave(OmapRitdbNode tn) {
		super(tn);
	}
	
	// GENERAL ========================================================================================
	// =====================================================================================================

	public String getTheName() {
		String nm = (_omNode == null) ? "" : _omNode.getValueAsStringIgnoreCase("name");
		return (nm == null) ? "" : nm;
	}

}
