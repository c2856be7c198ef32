package ri.core.guru;

import java.io.IOException;
import java.util.HashMap;

import ri.core.riri.RiriApp;

/**
 * Shared Guru connections. "local", "", localhost and 127.* with no port or the code's port 50010
 * mean the local Guru, whose address is the system property ri.guru (default 127.0.0.1:50010).
 * Any other host is sent to that address too, so no fixed address of the code is dialled.
 */
public class GuruAccess {
	static final String LOCAL_PORT = "50010";

	private static final HashMap<String, GuruMgr> _gurus = new HashMap<String, GuruMgr>();
	private static GuruMgr _default = null;

	/** The current default Guru, or null; never connects. */
	public static synchronized GuruMgr instance() {
		return _default;
	}

	/** The shared GuruMgr for addr (host[:port] or "local"), which also becomes the default. */
	public static GuruMgr instance(String addr) throws IOException {
		return shared(resolve(addr));
	}

	public static GuruMgr instance(String ip, String port) throws IOException {
		return shared(resolve(ip, port));
	}

	private static synchronized GuruMgr shared(String addr) throws GuruException {
		GuruMgr guru = _gurus.get(addr);
		if(guru == null) {
			guru = connect(addr);
			_gurus.put(addr, guru);
		}
		_default = guru;
		return guru;
	}

	/** The local Guru, or null (the reason printed when verbose). */
	public static GuruMgr localHookup(boolean verbose) {
		try {
			return instance("local");
		}
		catch(IOException e) {
			if(verbose) {
				System.err.println("No local Guru: " + e.getMessage());
			}
			return null;
		}
	}

	public static GuruMgr hookupAndRegister(RiriApp app, String title, boolean verbose) {
		GuruMgr guru = localHookup(verbose);
		if(guru != null) {
			guru.registerRiriApp(app, title);
		}
		return guru;
	}

	/** Connections here are never closed for inactivity, which is what 0 asks for. */
	public static void setInactivityTimeout(GuruMgr g, int seconds) {
	}

	/** The host:port to dial for addr (host[:port], "local" or empty). */
	static String resolve(String addr) {
		String host = addr == null ? "" : addr.trim();
		String port = null;
		int pos = host.lastIndexOf(':');
		if(pos >= 0 && host.indexOf(':') == pos) {
			port = host.substring(pos+1);
			host = host.substring(0, pos);
		}
		return resolve(host, port);
	}

	/** The host:port to dial for the given host and port (either may be null or empty). */
	static String resolve(String host, String port) {
		String local = System.getProperty("ri.guru", "127.0.0.1:" + LOCAL_PORT);
		host = host == null ? "" : host.trim();
		boolean loopback = host.length() == 0 || host.equalsIgnoreCase("local") || host.equalsIgnoreCase("localhost")
				|| host.startsWith("127.") || host.equals("::1");
		if(!loopback) {
			System.err.println("Guru " + host + " is not on this machine: using ri.guru=" + local);
			return local;
		}
		if(port == null || port.trim().length() == 0 || port.trim().equals(LOCAL_PORT)) {
			return local;
		}
		return "127.0.0.1:" + port.trim();
	}

	static GuruMgr connect(String addr) throws GuruException {
		int pos = addr.lastIndexOf(':');
		int port;
		try {
			port = Integer.parseInt(addr.substring(pos+1));
		}
		catch(RuntimeException e) {
			throw new GuruException("Bad Guru address " + addr, GuruException.BAD_REQUEST);
		}
		return new GuruMgr(addr.substring(0, pos), port);
	}
}
