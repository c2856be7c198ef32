/*
 * Wraps raw riri payload bytes for display: toString maps each byte to one char (ISO-8859-1) and
 * shows RiriSep's visual form.
 */
package ri.core.riri;

import java.nio.charset.StandardCharsets;

/**
 * A riri payload shown with visual separators.
 */
public class Ripload {
	private byte[] _payload;

	public Ripload(byte[] payload) {
		_payload = payload;
	}

	@Override
	public String toString() {
		if(_payload == null) {
			return "";
		}
		return RiriSep.getVisualAsciiFromRiri(new String(_payload, StandardCharsets.ISO_8859_1));
	}
}
