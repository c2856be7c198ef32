/*
 * Builds a display name for flag nodes from their flag, type, min and max attributes. All other
 * widget behaviour comes from the base class.
 */
package ri.core.pangolin.model;

import ri.core.ritdb.OmapRitdbNode;

public class RiChgr_Flag extends RiChgr {

	public RiChgr_Flag() {
	}

	public RiChgr_Flag(OmapRitdbNode tn) {
		super(tn);
	}
	
	@Override
	public String getTheName() {
		// Absent attributes are skipped, so flag f1 with only max=5 gives "f1 max=5", and a null
		// node gives an empty string.
		StringBuilder sb = new StringBuilder();
		if ( _omNode != null) {
			String s = _omNode.getValueAsStringIgnoreCase("flag");
			if ( s != null ) {
				sb.append(s);
			}
			s = _omNode.getValueAsStringIgnoreCase("type");
			if ( s != null ) {
				sb.append(" type=").append(s);
			}
			s = _omNode.getValueAsStringIgnoreCase("min");
			if ( s != null ) {
				sb.append(" min=").append(s);
			}
			s = _omNode.getValueAsStringIgnoreCase("max");
			if ( s != null ) {
				sb.append(" max=").append(s);
			}
		}
		return sb.toString();
	}

}
