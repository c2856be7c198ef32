package rtalk.util;

import java.nio.charset.StandardCharsets;

public class GuruUtilities {
	/** Bytes as ISO-8859-1 text; null gives null. */
	public static String asString(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.ISO_8859_1);
	}
}
