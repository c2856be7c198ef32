package ri.core.rtpanel.datatable;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import ri.core.dbase.DbaseUtil;

/**
 * Base of the savers: each opens its own connection to the database it saves from.
 */
public abstract class Datasave_ {

	protected Connection _sqlConnection = null;

	protected Datasave_() {
	}

	/**
	 * A missing file throws rather than being created empty.
	 */
	protected void open(File dbFile) throws ClassNotFoundException, SQLException {
		if (dbFile == null || !dbFile.isFile()) {
			throw new SQLException("Database file does not exist: " + (dbFile == null ? null : dbFile.getAbsolutePath()));
		}
		_sqlConnection = DbaseUtil.doConnectToSqlite(dbFile.getAbsolutePath(), false);
	}

	public void close() {
		try {
			if (_sqlConnection != null) {
				_sqlConnection.close();
			}
		} catch (SQLException e) {
		}
		_sqlConnection = null;
	}

	public abstract void saveTo(File out) throws IOException, SQLException, ClassNotFoundException;
}
