/*
 * Pairs a reader and a writer built on one JDBC connection. isConnected asks the reader, and
 * connection() takes it from whichever side is still set. closeUp closes and nulls both, after
 * which connection() returns null, so callers must fetch the connection before closing.
 */
package ri.core.ritdb;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class wraps reader/writer capabilities between Java objects and a RITdb instance.
 */
public class RitdbConn {

	public RitdbReader reader = null;
	public RitdbWriter writer = null;
	
	public RitdbConn(Connection connection) throws SQLException {
		reader = new RitdbReader(connection);
		writer = new RitdbWriter(connection, true, true);
	}
	
	public boolean isConnected() {
		if (reader == null || writer == null)
			return false;
		return reader.isConnected();
	}
	
	public Connection connection() {
		if (reader != null)
			return reader.connection();
		if (writer != null)
			return writer.connection();
		return null;
	}
	
	public void closeUp() {
		reader.closeUp();
		reader = null;
		writer.closeUp();
		writer = null;
	}
	
	@Override
	public String toString() {
		return "RitdbConn: Reader:" + reader + ", Writer:" + writer;
	}
	
}
