package rtalk.util;

/**
 * Receives progress and error lines from a translator.
 */
public interface RtalkLoggerInterface {
	void log(String msg);
}
