package ri.core.rtpanel.datatable;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import ri.core.panel.Emit;
import ri.core.panel.RiMessageDialog;

/**
 * This is a simple class for returning the row and column extents
 *   held in a database table. These values are used by
 *   DbTableModel.getRowCount and getColumnCount.
 * 
 * It is designed to be shared by multiple DbTableModels, so
 *  therefore only hits the database as needed.
 */
public class RowColModel {
	private File _dbFile = null;
	private String _tableName = "narrow";
	private String _visRowsName = "RESULT_ORDER";
	private String _visColsName = "PART_RESULT_EVENT_ORDER";

	private int _rowMax = 0;
	private int _rowMin = 0;
	private int _rowCnt = 0;

	private int _colMin = 0;
	private int _colMax = 0;
	private int _colCnt = 0;

	private boolean _rowsValid = false;
	private boolean _colsValid = false;

	/**
	 * These count refreshes and appear only in the timing message.
	 */
	private int rowCntNdx = 0;
	private int colCntNdx = 0;
	
	/*
	 * Constructor
	 */
	public RowColModel(File dbFile) {
		_dbFile = dbFile;
	}

	public void setDbTableName(String tableName) {
		_tableName = tableName;
		// A new table name only marks the cache stale; the next getter reloads it.
		_rowsValid = false;  // Have to get values again
		_colsValid = false;  // Have to get values again
	}
	public void setDbFile(File dbFile) {
		// The same absolute path is a no-op. Otherwise, unlike the other setters, this one reloads
		// at once, unless the file is cleared.
		if( _dbFile!=null && dbFile!=null && dbFile.getAbsolutePath().equals(_dbFile.getAbsolutePath())) return;
		_dbFile = dbFile;
		_rowsValid = false;  // Have to get values again
		_colsValid = false;  // Have to get values again
		if( dbFile!=null ) updateCachedValues();
	}
	// These variables can change (the pertinent values are stored
	//  in different places for different tables). Make sure that
	//  the appropriate values get updated when the analyst changes
	//  the column names. 
	public void setVisRowsName(String name) {
		_visRowsName = name;
		_rowsValid = false;
	}
	public void setVisColsName(String name) {
		_visColsName = name;
		_colsValid = false;
	}
	// For those times when we make changes and want to
	//  make damned sure to have the latest accurate
	//  data.
	public void clearCache(boolean rows,boolean cols) {
		if( rows ) _rowsValid = false;
		if( cols ) _colsValid = false;
	}
	
	
	/**
	 * Each getter reloads lazily, but only the counts are queried; the minimums are always 1.
	 */
	public int rowMin() { if( !_rowsValid ) updateCachedValues(); return _rowMin; }
	public int rowCnt() { if( !_rowsValid ) updateCachedValues(); return _rowCnt; }
	public int colMin() { if( !_colsValid ) updateCachedValues(); return _colMin; }
	public int colCnt() { if( !_colsValid ) updateCachedValues(); return _colCnt; }

	// This is pretty ugly. We keep fetching _rowCnt, _colCnt even if they
	//  are still zero. I guess this is just a question of timing, but this
	//  just means that the table is drawn without any real widths until
	//  data starts flowing into the database.
	private boolean updateCachedValues() {
		// With no file yet there is nothing to load: the values are kept and the next getter retries.
		if( _dbFile==null ) return false;
		long startTime = 0L;
		DbaseConnection dbConn = null;
		try {
			dbConn = DbaseConnection.instance(_dbFile);
		}
		catch(Exception ex) {
			Emit.out(new StringBuilder("Error fetching dbase file in RowCol: ").append(ex).toString());
		}
		Connection sqlConnection = (dbConn==null ? null : dbConn.getConnection());
		// With no connection, the valid flags stay false and the old values are kept, so the next
		// getter retries.
		if (sqlConnection == null)
			return false; 
		
		if( DbTableModel_.DEBUG_TIMING && DbTableModel_.DEBUG_ROWCOL ) startTime = System.nanoTime();
		if( !_rowsValid ) {
			_rowMin = 1;
			// Some tables have fields "RESULT_ORDER" or "TEST_ORDER"
			_rowCnt = getIntValForQuery(sqlConnection,new StringBuilder("SELECT value FROM ").append(_tableName).append(" WHERE name='").append(_visRowsName).append("' ORDER BY value DESC LIMIT 1").toString(),-1);
			// When the primary name yields no row, the TEST_ORDER entry is tried next.
			if( _rowCnt == -1 ) {
				_rowCnt = getIntValForQuery(sqlConnection,new StringBuilder("SELECT value FROM ").append(_tableName).append(" WHERE name='TEST_ORDER' ORDER BY value DESC LIMIT 1").toString(),-1);
			}
			if( _rowCnt < 0) _rowCnt = 0;
			// Rows are marked valid only for a positive count, so an empty table is queried again
			// on the next getter call.
			if( _rowCnt > 0 ) _rowsValid = true;
			rowCntNdx++;
		}
		if( !_colsValid ) {
			_colMin = 1;
			// Some tables have fields "PART_RESULT_EVENT_ORDER" or "TEST_EVENT_ORDER"
			_colCnt = getIntValForQuery(sqlConnection,new StringBuilder("SELECT value FROM ").append(_tableName).append(" WHERE name='").append(_visColsName).append("' ORDER BY value DESC LIMIT 1").toString(),-1);
			if( _colCnt == -1 ) {
				// Unlike the row fallback, a missing TEST_EVENT_ORDER entry gives 0 directly.
				_colCnt = getIntValForQuery(sqlConnection,new StringBuilder("SELECT value FROM ").append(_tableName).append(" WHERE name='TEST_EVENT_ORDER' ORDER BY value DESC LIMIT 1").toString(),0);
			}
			if( _colCnt < 0) _colCnt = 0;  // Yes, we can get a column count of zero !!!
			if( _colCnt > 0 ) _colsValid = true;
			colCntNdx++;
		}
		
		if( DbTableModel_.DEBUG_RESULTS && DbTableModel_.DEBUG_ROWCOL ) Emit.out(new StringBuilder("ROW RESULTS: min=").append(_rowMin).append(" max=").append(_rowMax).append(" cnt=").append(_rowCnt).toString());
		if( DbTableModel_.DEBUG_RESULTS && DbTableModel_.DEBUG_ROWCOL ) Emit.out(new StringBuilder("COL RESULTS: min=").append(_colMin).append(" max=").append(_colMax).append(" cnt=").append(_colCnt).toString());
		if( DbTableModel_.DEBUG_TIMING && DbTableModel_.DEBUG_ROWCOL ) {
			long endTime = System.nanoTime();
			Emit.out(new StringBuilder("tRowCol[").append(rowCntNdx).append(",").append(colCntNdx).append("]: ").append(DbTableModel_.fmtTime(endTime-startTime)).append("mS").toString());
		}
		
		// Returns true even when both counts came back zero.
		return true;
	}

	/*
	 * In the interests of simplicity, this will only succeed if the value returned
	 * from the query is an integer.
	 */
	public static int getIntValForQuery(Connection sqlConnection, String sqlQuery, int defaultValue) {
		// The default is returned when the query gives no row or throws any Exception.
		int answer = defaultValue;

		// Fetcher that gets filled with results
		ResultSet results = null;
		Statement statement = null;
		try {
			statement = sqlConnection.createStatement();
			results = statement.executeQuery(sqlQuery);
			// All we expect to see is one value. We are retrieving the highest value
			if( results.next() )
				answer =  results.getInt(1);
		}
		catch(Exception ex) {
		}
		catch(Error ex) {
			Emit.out("!!!RowColModel java.lang.Error!!!:"+ex);
			ex.printStackTrace();
			new RiMessageDialog("ERROR","java.lang.Error from RowColModel:\n"+ex,-1,false);
		}
		finally {
			// Close failures are ignored, even for a statement that was never created.
			try {results.close();} catch(Exception ignore) {}
			try {statement.close();} catch(Exception ignore) {}
		}
		
		return answer;
	}
}
