package ri.core.guru;

import java.io.InputStream;

/**
 * An object's content as a stream, with its Guru keys (keys encoding).
 */
public class StreamAndByteArray {
	private InputStream _stream;
	private byte[] _guruAttributes;

	public StreamAndByteArray(InputStream content, byte[] guruAttributes) {
		_stream = content;
		_guruAttributes = guruAttributes;
	}

	public InputStream getStream() {
		return _stream;
	}

	/** The keys (keys encoding); may be null. */
	public byte[] getByteArray() {
		return _guruAttributes;
	}
}
