package ri.core.guru;

import java.io.IOException;

/**
 * Private Guru connections: like GuruAccess, but each call makes a new GuruMgr and the default is
 * left alone.
 */
public class GuruAccessDirect {
	public static GuruMgr localHookup(boolean verbose) {
		try {
			return connect("local");
		}
		catch(IOException e) {
			if(verbose) {
				System.err.println("No local Guru: " + e.getMessage());
			}
			return null;
		}
	}

	public static GuruMgr connect(String addr) throws IOException {
		return GuruAccess.connect(GuruAccess.resolve(addr));
	}

	public static void setInactivityTimeout(GuruMgr g, int seconds) {
		GuruAccess.setInactivityTimeout(g, seconds);
	}
}
