package ri.core.guru;

import java.io.IOException;

/**
 * Failure reported by the Guru or met while talking to it. Code 102 means nothing matched the query.
 */
public class GuruException extends IOException {
	private static final long serialVersionUID = 1L;

	public static final int BAD_REQUEST = 101;
	public static final int NO_MATCH = 102;
	public static final int NOT_ALLOWED = 103;

	private int _code = 0;

	public GuruException(String msg) {
		super(msg);
	}

	public GuruException(String msg, int code) {
		super(msg);
		_code = code;
	}

	public GuruException(String msg, Exception original) {
		super(msg, original);
	}

	public int getGuruErrorCode() {
		return _code;
	}

	public Exception getOriginalException() {
		return (Exception) getCause();
	}
}
