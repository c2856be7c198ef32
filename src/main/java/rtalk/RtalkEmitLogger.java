/*
 * Passes every log line straight to Emit.out.
 */
package rtalk;

import ri.core.panel.Emit;
import rtalk.util.RtalkLoggerInterface;

/**
 * Logger writing through Emit.
 */
public class RtalkEmitLogger implements RtalkLoggerInterface {
	@Override
	public void log(String msg) {
		Emit.out(msg);
	}
}
