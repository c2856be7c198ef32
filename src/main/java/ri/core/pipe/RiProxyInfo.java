package ri.core.pipe;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Map;

/**
 * Applies a destination's PROXYINFO line (host/proxyhost, port/proxyport, user, password; keys in
 * any case) to the JVM's http and https proxy settings.
 */
public class RiProxyInfo {
	/** Returns the installed Authenticator when a user is given, else null; a null map does nothing. */
	public static Authenticator setProxyInfoFrom(Map<String,Object> proxyInfo) {
		if(proxyInfo == null) {
			return null;
		}
		String host = get(proxyInfo, "host", "proxyhost");
		String port = get(proxyInfo, "port", "proxyport");
		String user = get(proxyInfo, "user", "username");
		String password = get(proxyInfo, "password", "passwd");
		if(host != null) {
			System.setProperty("http.proxyHost", host);
			System.setProperty("https.proxyHost", host);
		}
		if(port != null) {
			System.setProperty("http.proxyPort", port);
			System.setProperty("https.proxyPort", port);
		}
		if(user == null) {
			return null;
		}
		char[] pw = password == null ? new char[0] : password.toCharArray();
		Authenticator auth = new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, pw) : null;
			}
		};
		Authenticator.setDefault(auth);
		return auth;
	}

	private static String get(Map<String,Object> map, String... names) {
		for(Map.Entry<String,Object> e : map.entrySet()) {
			for(String name : names) {
				if(name.equalsIgnoreCase(e.getKey()) && e.getValue() != null) {
					String v = e.getValue().toString().trim();
					return v.length() == 0 ? null : v;
				}
			}
		}
		return null;
	}
}
