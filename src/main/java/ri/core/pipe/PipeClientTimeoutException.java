package ri.core.pipe;

import java.io.IOException;

/**
 * No reply came from the server in time.
 */
public class PipeClientTimeoutException extends IOException {
	private static final long serialVersionUID = 1L;

	public PipeClientTimeoutException(String msg) {
		super(msg);
	}
}
