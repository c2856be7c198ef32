package ri.core.pangolin.model;

import ri.core.ritdb.OmapRitdbNode;

/**
 * Variable state item named by its "name" value.
 */
public class RiChgr_StateVar extends RiChgr_State {

	public RiChgr_StateVar() {
		super();
	}
	
	public RiChgr_StateVar(OmapRitdbNode tn) {
		super(tn);
	}

	public String getTheName() {
		// Never returns null. It gives "" when there is no node or no name.
		String nm = (_omNode == null) ? "" : _omNode.getValueAsStringIgnoreCase("name");
		return (nm == null) ? "" : nm;
	}

	/** Vars have the output pad on if they have no incoming connection, 
		since nothing else would put a value to the output pad. */
	public boolean showOutputPad() { 
		String inConnA = getInputConn("a");
		if (inConnA == null) return true;
		return false;
	}

}
