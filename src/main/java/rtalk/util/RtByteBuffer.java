package rtalk.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Byte accumulator for text pieces.
 */
public class RtByteBuffer {
	private ByteArrayOutputStream _bytes = new ByteArrayOutputStream();

	/** Appends c unless the buffer is still empty, so pieces come out as a~b~c. */
	public void sep(char c) {
		if(_bytes.size() > 0) {
			_bytes.write((byte) c);
		}
	}

	public void append(String s) {
		if(s != null) {
			byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
			_bytes.write(b, 0, b.length);
		}
	}

	public byte[] toBytes() {
		return _bytes.toByteArray();
	}
}
