package ri.core.rtpanel.datatable;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import ri.core.dbase.DbaseUtil;

/**
 * A shared JDBC connection per database file, kept in a registry keyed by the
 * file's canonical path.
 */
public class DbaseConnection {
	private static final HashMap<String, DbaseConnection> _registry = new HashMap<String, DbaseConnection>();

	private final String _key;
	private Connection _connection;

	private DbaseConnection(String key, Connection connection) {
		_key = key;
		_connection = connection;
	}

	/**
	 * The registered connection for f, or a new one. A missing file is not created.
	 */
	public static synchronized DbaseConnection instance(File f) throws SQLException, ClassNotFoundException {
		if (f == null)
			throw new SQLException("No database file given");
		String key = keyFor(f);
		DbaseConnection dbConn = _registry.get(key);
		if (dbConn != null && dbConn._connection != null)
			return dbConn;
		if (!f.isFile())
			throw new SQLException("Database file does not exist: " + f.getAbsolutePath());
		dbConn = new DbaseConnection(key, DbaseUtil.doConnectToSqlite(f.getAbsolutePath(), false));
		_registry.put(key, dbConn);
		return dbConn;
	}

	/**
	 * The registered connection for f, or null.
	 */
	public static synchronized DbaseConnection get(File f) {
		if (f == null)
			return null;
		return _registry.get(keyFor(f));
	}

	/**
	 * The JDBC connection, null once closed.
	 */
	public synchronized Connection getConnection() {
		return _connection;
	}

	public void closeup(boolean removeFromRegistry) {
		synchronized (DbaseConnection.class) {
			if (removeFromRegistry && _registry.get(_key) == this)
				_registry.remove(_key);
		}
		synchronized (this) {
			try { if (_connection != null) _connection.close(); } catch (SQLException e) {}
			_connection = null;
		}
	}

	private static String keyFor(File f) {
		try {
			return f.getCanonicalPath();
		} catch (IOException e) {
			return f.getAbsolutePath();
		}
	}
}
