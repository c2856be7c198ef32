package ri.core.riri;

import java.nio.charset.StandardCharsets;

/**
 * Riri separators: level 1 = FS (visual '^'), 2 = GS ('+'), 3 = RS ('~'), 4 = US ('`').
 */
public class RiriSep {
	private static final char[] SEPS = { '\u001c', '\u001d', '\u001e', '\u001f' };
	private static final char[] VISUAL = { '^', '+', '~', '`' };

	/**
	 * Splits s at the separator of the given level only. A leading separator gives no empty first
	 * piece; inner empty pieces are kept.
	 */
	public static String[] separateAtLevel(int level, String s) {
		if(s == null) {
			return null;
		}
		if(s.length() == 0) {
			return new String[0];
		}
		String sep = String.valueOf(SEPS[level-1]);
		if(s.startsWith(sep)) {
			s = s.substring(1);
		}
		return s.split(sep, -1);
	}

	public static String[] separateAtLevel(int level, byte[] b) {
		return separateAtLevel(level, b == null ? null : new String(b, StandardCharsets.ISO_8859_1));
	}

	/** Maps the visual characters ^ + ~ ` to the separators of levels 1-4. */
	public static String convertAsciiToRiri(String s) {
		return map(s, VISUAL, SEPS);
	}

	/** Maps the separators of levels 1-4 to ^ + ~ `. */
	public static String getVisualAsciiFromRiri(String s) {
		return map(s, SEPS, VISUAL);
	}

	/** Joins the visual forms of the values with sep. */
	public static String convertRiriToAscii(String[] values, char sep) {
		if(values == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<values.length; i++) {
			if(i > 0) {
				sb.append(sep);
			}
			sb.append(values[i] == null ? "" : getVisualAsciiFromRiri(values[i]));
		}
		return sb.toString();
	}

	private static String map(String s, char[] from, char[] to) {
		if(s == null) {
			return null;
		}
		char[] ca = s.toCharArray();
		for(int i=0; i<ca.length; i++) {
			for(int j=0; j<from.length; j++) {
				if(ca[i] == from[j]) {
					ca[i] = to[j];
					break;
				}
			}
		}
		return new String(ca);
	}
}
