/*
 * Serves both measure and execute nodes, named by title. A measure type of CalcOnly hides the
 * output pad.
 */
package ri.core.pangolin.model;

import ri.core.ritdb.OmapRitdbNode;

public class RiChgr_Meas extends RiChgr {

	/**
	 * Set only as a side effect of getTheName and never reset to false here, so showOutputPad
	 * reports true until the name has been read.
	 */
	private boolean _isCalcOnly = false;

	public RiChgr_Meas() {
	}

	public RiChgr_Meas(OmapRitdbNode tn) {
		super(tn);
	}
	
	@Override
	public String getTheName() {
		String title = null;
		if (_omNode != null) {
			String measType = _omNode.getValueAsStringIgnoreCase("measure");
			title = _omNode.getValueAsStringIgnoreCase("title");
			// The match ignores case, so calcOnly counts too. An untitled calculation-only node is
			// named "Calculation Only".
			if (measType != null && measType.equalsIgnoreCase("CalcOnly")) {
				_isCalcOnly = true;
				return (title == null ? "Calculation Only" : title);
			}
		}
		return (title == null ? "" : title);
	}

	/**
	 * Measurements always have an output pad, unless found to be
	 * calculation only.
	 * 
	 */
	@Override
	public boolean showOutputPad() {
		if (_isCalcOnly) {
			return false;
		}
		return true;
	}

}
