/*
 * Builds a track state's display label from its node's "state", "tracks", "scale" and "offset"
 * attributes, each joined only when present.
 */
package ri.core.pangolin.model;

import ri.core.ritdb.OmapRitdbNode;

public class RiChgr_StateTrack extends RiChgr_State {

	public RiChgr_StateTrack() {
		super();
	}
	
	public RiChgr_StateTrack(OmapRitdbNode tn) {
		super(tn);
	}

	public String getTheName() {
		StringBuilder sb = new StringBuilder();
		sb.append("Track");
		if (_omNode != null) {
			String state = _omNode.getValueAsStringIgnoreCase("state");
			String tracks = _omNode.getValueAsStringIgnoreCase("tracks");
			String scale = _omNode.getValueAsStringIgnoreCase("scale");
			String offset = _omNode.getValueAsStringIgnoreCase("offset");
			if (state != null) sb.append(" ").append(state);
			if (tracks != null) sb.append(" ").append(tracks);
			// Scale and offset appear only as a pair. For example, state=V1, tracks=2, scale=1.5
			// and offset=0 give "Track V1 2 (1.5/0)".
			if (scale != null && offset != null) {
				sb.append(" (").append(scale).append("/").append(offset).append(")");
			}
		}
		return sb.toString();
	}

}
