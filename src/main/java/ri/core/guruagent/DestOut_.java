/*
 * Base for destination writers: a factory picks a concrete writer by type name, subclasses
 * implement the existence checks and writeOut variants, and shared helpers tidy path names and
 * apply proxy settings. Proxy state is guarded by _proxyInfoInitialized, so setProxyInfoFrom takes
 * effect on its first call and again only after proxyChanged() resets it.
 */
package ri.core.guruagent;

import java.io.File;
import java.net.Authenticator;
import java.util.Map;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruMgr;
import ri.core.guru.StreamAndByteArray;
import ri.core.pipe.RiProxyInfo;

public abstract class DestOut_ {
	protected Destination _parent;
	protected boolean _proxyInfoInitialized = false;  // Set once the proxy info has been applied; reset by proxyChanged().
	private Authenticator _authenticator = null;
	
	public DestOut_(Destination parent) {
		_parent = parent;
	}
	
	/**
	 * Matching ignores case, so "FTP" gives DestOut_Ftp; null, empty or "file" gives a file
	 * writer, and any other type returns null, which callers must check.
	 */
	public static DestOut_ getWriterFor(String type, Destination parent) {
		if(type == null || type.length() == 0 || type.equalsIgnoreCase("file")) {
			return new DestOut_File(parent);
		}
		if(type.equalsIgnoreCase("guru")) {
			return new DestOut_Guru(parent);
		}
		if(type.equalsIgnoreCase("ftp")) {
			return new DestOut_Ftp(parent);
		}
		return null;
	}
	
	/**
	 * The base returns null, meaning no destination guru, unless a subclass overrides it.
	 */
	public GuruMgr getDestGuru() {
		return null;
	}

	public abstract boolean isAlreadyExisting(KeyValMap keyVals);
	public abstract boolean isAlreadyExisting(GuruEntry entry);
	public abstract void writeOut(byte[] data, byte[] header, KeyValMap keyVals) throws Exception;
	public abstract void writeOut(byte[] data, byte[] header, String pathname) throws Exception;
	public abstract void writeOut(StreamAndByteArray data, KeyValMap keyVals) throws Exception;

	
	protected void log(int level, String s) {
		Logger.instance().out(level,s);
	}
	
	public void close() {
	}

	/**
	 * replaceAll takes a regular expression, so the dollar is escaped; every '$' is removed, e.g.
	 * "a$b$" becomes "ab".
	 */
	protected static String cleanPathName(String pathname) {
		if(pathname == null) {
			return null;
		}
		return pathname.replaceAll("\\$","");
	}

	/**
	 * Appends the platform separator unless the location already ends in '/' or '\\', e.g. "out"
	 * on Unix becomes "out/"; null or empty stays "", so no root separator is added.
	 */
	protected String createPathnameFrom(String location) {
		String pn = location;

		if(pn == null) {
			pn = "";
		}

		if(pn.length() > 0) {
			char ch = pn.charAt(pn.length() - 1);
			if(ch != '/') {
				if(ch != '\\') {
					pn += File.separatorChar;
				}
			}
		}
		return pn;
	}

	public void locationChanged() {
	}

	public void proxyChanged() {
		_authenticator = null;
		_proxyInfoInitialized = false;
	}

	// Only the 1st call to this will have any effect, until proxyChanged() is called
	protected void setProxyInfoFrom(Map<String, Object> proxyInfo) {
		if(_proxyInfoInitialized) {
			return;
		}
		// The returned authenticator is kept so that proxyChanged() can drop it along with the
		// flag.
		_authenticator = RiProxyInfo.setProxyInfoFrom(proxyInfo);
		_proxyInfoInitialized = true;
	}

}
