/*
 * Names calibration state nodes with a "Cal Data" prefix and always shows an output pad.
 */
package ri.core.pangolin.model;

import ri.core.ritdb.OmapRitdbNode;

public class RiChgr_StateCal extends RiChgr_State {

	public RiChgr_StateCal() {
	}

	public RiChgr_StateCal(OmapRitdbNode tn) {
		super(tn);
	}

	@Override
	public String getTheName() {
		String calName = (_omNode == null ? "" : _omNode.getValueAsStringIgnoreCase("calName"));
		// With no node, calName is "" and id is "none", giving "Cal Data  none" with two spaces.
		// Null attributes are left out, so calName A with no id gives "Cal Data A".
		String id = (_omNode == null ? "none" : _omNode.getValueAsStringIgnoreCase("id"));
		StringBuilder sb = new StringBuilder();
		sb.append("Cal Data");
		if (calName != null) {
			sb.append(" ").append(calName);
		}
		if (id != null) {
			sb.append(" ").append(id);
		}
		return sb.toString();
	}

	@Override
	public boolean showOutputPad() {
		return true;
	}

}
