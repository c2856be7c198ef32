package ri.core.pangolin.model;

import java.text.DecimalFormat;

import ri.core.container.KeyValMap;
import ri.core.ritdb.OmapRitdbNode;
import ri.core.util.Csv;

/**
 * Range state backed by a node with "start", "stop", "size" and "step" values. Either "size" or
 * "step" may describe the spacing.
 */
public class RiChgr_StateRange extends RiChgr_State {

	// CONSTRUCTORS ========================================================================================
	// =====================================================================================================
	public RiChgr_StateRange() {
		super();
	}
	
	/** Use this node as our guide and guts. */
	public RiChgr_StateRange(OmapRitdbNode tn) {
		super(tn);
	}
	
	// GENERAL ========================================================================================
	// =====================================================================================================

	/** Writes the "state" attribute, which getTheName reads as the name. */
	public void setTheName(String s) {
		setParam("state", s == null ? "" : s);
	}

	public void setTheValue(Object values) {
		// Null input or no backing node leaves everything unchanged.
		if (values == null) return;
		if (_omNode == null) return;
		// values is expected to be a csv string; split into array of strings and create a KeyValMap
		String[] sa = Csv.toArray(values.toString(), ',', true);
		KeyValMap kvm = new KeyValMap(sa);
		// retrieve the values from the KeyValMap and transfer them to this node
		String val = kvm.getValFor("start");
		if (val != null) _omNode.setValueIgnoreCase("start", val);
		val = kvm.getValFor("stop");
		if (val != null) _omNode.setValueIgnoreCase("stop", val);
		val = kvm.getValFor("size");
		if (val != null) _omNode.setValueIgnoreCase("size", val);
		val = kvm.getValFor("step");
		if (val != null) _omNode.setValueIgnoreCase("step", val);
	}

	public void rangeStart(double val) {
		if (_omNode != null) _omNode.setValueIgnoreCase("start", val);
	}
	public void rangeStart(String val) {
		// A string that does not parse is ignored and the stored start is left as it was. The same
		// applies to the other string setters.
		try {rangeStart(Double.parseDouble(val));} catch (Exception e) {}
	}
	public double rangeStart() {
		String s = (_omNode == null) ? "" : _omNode.getValueAsStringIgnoreCase("start");
		// Falls back to 0.0 when there is no node or no usable "start" value.
		return getAsDouble(s, 0.0);
	}
	
	public void rangeStop(double val) {
		if (_omNode != null) _omNode.setValueIgnoreCase("stop", val);
	}
	public void rangeStop(String val) {
		try {rangeStop(Double.parseDouble(val));} catch (Exception e) {}
	}
	public double rangeStop() {
		String s = (_omNode == null) ? "" : _omNode.getValueAsStringIgnoreCase("stop");
		return getAsDouble(s, 0.0);
	}
	
	public void rangeCnt(int val) {
		if (_omNode != null) _omNode.setValueIgnoreCase("size", val);
	}
	public void rangeCnt(String val) {
		try {rangeCnt(Integer.parseInt(val));} catch (Exception e) {}
	}
	/**
	 * Returns the count of range values. A stored "size" wins over "step".
	 */
	public int rangeCnt() {
		if (_omNode != null) {
			String s = _omNode.getValueAsStringIgnoreCase("size");
			if (s != null) return getAsInt(s, 0);
			// try other style
			s = _omNode.getValueAsStringIgnoreCase("step");
			if (s != null) {
				double step = getAsDouble(s, 0.0);
				if (Math.abs(step) < 1.0E-37) return 1;
				return (int)Math.round((rangeStop() - rangeStart()) / step) + 1;
			}
		}
		// No node, or neither key present, gives an empty range.
		return 0;
	}
	
	public void rangeStep(double step) {
		if (_omNode != null) _omNode.setValueIgnoreCase("step", step);
	}
	public void rangeStep(String val) {
		try {rangeStep(Double.parseDouble(val));} catch (Exception e) {}
	}
	/**
	 * Returns the spacing between range values. A stored "step" wins over "size".
	 */
	public double rangeStep() {
		// use step if present, otherwise work off size
		if (_omNode != null) {
			String s = _omNode.getValueAsStringIgnoreCase("step");
			if (s != null) return getAsDouble(s, 0.0);
			// try other style
			s = _omNode.getValueAsStringIgnoreCase("size");
			if (s != null) {
				int cnt = getAsInt(s, 0);
				// A size of 0 means no values, so the step is 0.0.
				if (cnt == 0) return 0.0;
				double diff = rangeStop() - rangeStart();
				int denom = cnt - 1;
				// A size of 1 has only one point, so the whole span is returned instead of
				// dividing by zero.
				if (denom == 0) return diff;
				// Example: start 0, stop 10, size 5 gives 10 / 4 = 2.5.
				return diff / denom;
			}
		}
		return 0.0;
	}

	/** Returns an array representing the vector: [size] steps using constant adding from start,
		not 2 terminated endpoints and then interpolating. */
	public double[] rangeVals() {
		double start = rangeStart();
		double stop = rangeStop();
		int cnt = rangeCnt();
		double step = rangeStep();
		// A count of 0 yields an empty array.
		double[] vals = new double[cnt];
		for (int i=0; i<cnt; i++) {
			vals[i] = start + (i * step);
		}
		// the last entry is forced to the specified stop value
		if (cnt > 1) vals[cnt-1] = stop;
		return vals;
	}
	
	// =====================================================================================================
	// STRING FUNCTIONS ========================================================================================
	// =====================================================================================================

	private static final DecimalFormat fmtF = new DecimalFormat("0.0##");
	private static final DecimalFormat fmtE = new DecimalFormat("0.##E0");
	/** Use a more realistic display format */
	public static String formatIt(double val) {
		double abs = Math.abs(val);
		// (0.001 thru 10000, or near zero) Gives 0.0##, otherwise gives 0.##E0
		if ((abs >= 0.001 && abs <= 10000.0) || (abs < 0.0000001)) {
			return fmtF.format(val);
		} else {
			return fmtE.format(val);
		}		
	}
	
	/** We put the values all on one line  */
	public String toString() {
		// Example: "start=0.0, stop=10.0, size=5, step=2.5", with ",lockStep" added when the
		// lockstep flag is set.
		return "start=" + formatIt(rangeStart()) + ", stop=" + formatIt(rangeStop()) + ", size=" + rangeCnt() + 
			", step=" + formatIt(rangeStep()) + (_isLockstep ? ",lockStep" : "");
	}
	
}
