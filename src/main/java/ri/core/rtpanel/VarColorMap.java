package ri.core.rtpanel;

import java.util.HashMap;

/**
 * Maps the values of one column to colour numbers (see RtWidget_.getRiAttributes).
 */
public class VarColorMap {

	private HashMap<String,Integer> _colorNdxForValue = new HashMap<String,Integer>();

	public void put(String value, int colorNdx) {
		_colorNdxForValue.put(value, colorNdx);
	}

	/** null when the value has no colour. */
	public Integer getColorIndexForValue(String value) {
		return _colorNdxForValue.get(value);
	}
}
