package ri.core.rtpanel.datatable;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import ri.core.panel.Emit;
import ri.core.panel.RiMessageDialog;
import ri.core.rlinda.JoinStyle;
import ri.core.rlinda.Rlinda_Function;

public class DbTableModel_Y extends DbTableModel_ {
	//
	private String _dbResultColName = null;   // name of column in db containing table results
	private String _dbRowIndexColName = null; // name of column in db (if it exists) containing row index mapping
	private String _dbColIndexColName = null; // name of column in db (if it exists) containing column index mapping

	private int _firstDbCol = 0;  // column number (in db) for mapping to table col 0
	private int _firstDbRow = 0;  // row number (in db) for mapping to table row 0

	public DbTableModel_Y(DataTable parent, RowColModel rowColModel) {
		super(parent,rowColModel,"Y");
	}

	// The following routines configure the database column names.
	// Each one invalidates the current query.
	public void setDbResultColumn(String name) { _dbResultColName = name;  _mQuery=null; }
	/**
	 * setAlignX1 names the column-index column and setAlignX2 the row-index column.
	 */
	public void setAlignX1(String name) { _dbColIndexColName = name;  _mQuery=null; }
	public void setAlignX2(String name) { _dbRowIndexColName = name;  _mQuery=null; }

	/*
	 * Implementation of abstract methods
	 */
	@Override
	public String getColumnName(int col) {
		int len = (_colNames==null ? 0 : _colNames.length);
		if (len == 0)
			return " ";
		// Names repeat cyclically. With 3 names, column 4 shows _colNames[1].
		return _colNames[col % len];
	}

	@Override
	public String getNumberFormatStringFor(int rowNdx, int colNdx) {
		// Every cell uses the first format, whatever its row or column.
		if (_formats == null || _formats.length == 0)
			return null;
		return _formats[0];
	}
	
	@Override
	public int getColumnCount() { return _displayedColCnt; }

	/**
	 * The row count covers every db row, while the column count covers only the displayed columns.
	 */
	@Override
	public int getRowCount() { return _rowColModel.rowCnt(); }
	
	/*
	 * Overrides methods found in DbTableModel_
	 */
	@Override
	protected void createRlindaQueryObject() {
		// The superclass call comes first; everything below works on _mQuery.
		super.createRlindaQueryObject();
		// JOIN is done via visible columns and rows.
		_mQuery.requestedJoinStyle(JoinStyle.INNER_WHERE);
		_visibleColsFunc = Rlinda_Function.factory("visCols","list",null,0);
		_visibleRowsFunc = Rlinda_Function.factory("visRows","list",null,0);
		// The functions are rebuilt on every call but are added to the query only when not already
		// there by name.
		if (!_mQuery.hasFunction("visCols"))
			_mQuery.addFunction(_visibleColsFunc);
		if (!_mQuery.hasFunction("visRows"))
			_mQuery.addFunction(_visibleRowsFunc);
	}
	
	@Override
	protected void setupRlinda() {
		super.setupRlinda();
		/* 
		 * Supply the operands of the functions which are unique to Y:
		 *   the visible db columns and the visible db rows
		 */
		String[] colmIds = makeDbColnames();
		// Building the operands also sets _firstDbCol and _firstDbRow, which dbQuery uses to map
		// results, so this must run before the query is executed.
		_visibleColsFunc.setOperands(colmIds, 0, true);
		String[] rowIds = makeDbRownames();
		_visibleRowsFunc.setOperands(rowIds, 0, true);
		//
		if (DEBUG_RLINDA && DEBUG_Y) {
			String msg = new StringBuilder(String.valueOf(_tableName)).append(" ")
					   .append(_mQuery.getRlindaString(2,true)).toString();
			System.out.println(msg);
			Emit.out(msg);
		}
	} 
	/*
	 * Override of abstract. We have built _mQuery. Execute it , which involves
	 * several steps:
	 *   Make SQL
	 *   Get db (or db connection)
	 *   Create a statement to fetch results
	 *   Execute query, resolve results
	 */
	@Override
	protected void dbQuery(long t0) {
		String sqlQuery=null;
		long sqlStart = 0L;
		long queryStart=0L;
		long queryEnd = 0L;
		long fetchStart = 0L;
		long rowCount=0L;
		double rowTimeSum = 0.;
		
		try {
			sqlQuery = _mQuery.toSql();
			if( DEBUG_TIMING ) sqlStart = System.nanoTime();

			if( DEBUG_QUERIES && DEBUG_Y ) {
				String msg = new StringBuilder(String.valueOf(_tableName)).append(" SQL=").append(sqlQuery).toString();
				System.out.println(msg);
				Emit.out(msg);
			}
		}
		catch(Exception ex) {
			System.out.println(new StringBuilder(String.valueOf(_tableName)).append(" dbQuery. Error creating SQL: ").append(ex).toString());
			// When the SQL cannot be built, the method returns before any connection is fetched
			// and the caches are left as they were.
			return;
		}
		File dbFile = _parent.getDatabaseFile();
		DbaseConnection dbConn = null;
		try {
			dbConn = DbaseConnection.instance(dbFile);
		}
		catch(Exception ex) {
			System.out.println(new StringBuilder("Error fetching dbase file in ").append(_tableName).append(": ").append(ex).toString());
		}
		Connection sqlConnection = (dbConn==null ? null : dbConn.getConnection());
		// With no connection, nothing is queried and the caches keep their previous contents.
		if (sqlConnection == null)
			return;

		if (DEBUG_RESULTS && DEBUG_Y) {
			showResultsOfQuery(dbConn.getConnection(), _tableName, sqlQuery);
		}
		// Fetcher that gets filled with results
		ResultSet results = null;
		Statement statement = null;
		try {
			statement = sqlConnection.createStatement();
			if( DEBUG_TIMING ) queryStart = System.nanoTime();
			results = statement.executeQuery(sqlQuery);
			if (DEBUG_TIMING) queryEnd = System.nanoTime();
			// Determine field numbers for the result columns (ok if value <= 0)
			int fetchNdxData  = determineIndexFor("data",_mQuery,false);
			// An index of 0 or less means the field was not found; the fetch loop falls back to a
			// default for it.
			int fetchNdxCols  = determineIndexFor("viscols",_mQuery,false);
			int fetchNdxRows = determineIndexFor("visrows",_mQuery,false);
			int fetchNdxColor  = determineIndexFor("color",_mQuery,false);
			if( fetchNdxData <= 0 ) System.out.println(new StringBuilder(String.valueOf(_tableName))
					     .append(" Unable to determine results fetch index for 'data' entries")
					     .toString());
			if( fetchNdxCols <= 0 ) System.out.println(new StringBuilder(String.valueOf(_tableName))
					.append(" Unable to determine results fetch index for 'column' entries")
					.toString());
			if( fetchNdxRows <= 0 ) System.out.println(new StringBuilder(String.valueOf(_tableName))
					.append(" Unable to determine results fetch index for 'row' entries")
					.toString());

			if( DEBUG_QUERIES && DEBUG_Y) {
				String msg = new StringBuilder(String.valueOf(_tableName)).append(" RESULT FETCH INDEXES: ")
						.append("data=").append(fetchNdxData)
						.append(", Col=").append(fetchNdxCols)
						.append(", Row=").append(fetchNdxRows)
						.append(", Color=").append(fetchNdxColor)
						.append("\n")
						.toString();
				System.out.println(msg);
				Emit.out(msg);
			}
			//
			int dbRowOffset = _rowColModel.rowMin();
			if (DEBUG_TIMING) fetchStart = System.nanoTime();
			while (results.next()) {
				// An exception on one result row drops only that row; the loop goes on with the
				// next.
				try {
					// Without a data index, each cell still gets an entry, holding an empty
					// string.
					Object dbResult = (fetchNdxData > 0 ? results.getObject(fetchNdxData) : "");
					// This could get more elaborate. For example, a result could be
					//  that the plot column should be blank.
					int dbColNdx = (fetchNdxCols > 0 ? results.getInt(fetchNdxCols) : 0);
					// Without a row or column index, 0 is used before the conversion below.
					int dbRowNdx = (fetchNdxRows > 0 ? results.getInt(fetchNdxRows) : 0);
				
					//  Convert db indexes into table indexes.
					dbRowNdx = dbRowNdx - dbRowOffset;
					// A db row number becomes a table row by subtracting the row offset and the
					// first displayed db row, then adding 1. With rowMin 1 and _firstDbRow 3, db
					// row 3 gives 3-1-3+1 = 0 and db row 5 gives table row 2.
					dbRowNdx = dbRowNdx - _firstDbRow + 1;  // Table row number
					// Columns shift only by the first visible db column. With _firstDbCol 4, db
					// column 6 lands in table column 2.
					dbColNdx = dbColNdx - _firstDbCol;      // Table column number
					long rowStart = 0L;
					long rowEnd = 0L;
					if (DEBUG_TIMING) rowStart = System.nanoTime();
					saveToCache(_cacheResult,dbRowNdx,dbColNdx, dbResult);
					// Colors are cached only when a color column is configured and its fetch index
					// was found.
					if (_dbColorColName != null) {
						if (fetchNdxColor > 0) {
							String dbColor = results.getString(fetchNdxColor);
							saveToCache(_cacheColor,dbRowNdx,dbColNdx, dbColor);
						}
					}
					if (DEBUG_TIMING) {
						rowEnd = System.nanoTime();
						rowTimeSum += (rowEnd-rowStart);
						rowCount++;
					}
				} 
				catch(Exception ex) {
					System.out.println(new StringBuilder(String.valueOf(_tableName))
							.append(" Error reading Y result row: ").append(ex).toString());
				}
			}
		}
		catch(Exception ex) {
			String msg = ex.getMessage();
			// Errors whose message contains "no such table" are not printed.
			if( msg.indexOf("no such table") < 0 ) System.out.println(new StringBuilder("Unable to fetch Y data because ")
					.append(msg).toString());
		}
		catch(Error ex) {
			System.out.println("!!!SmDbHandler java.lang.Error!!!:"+ex);
			ex.printStackTrace();
			new RiMessageDialog("ERROR","java.lang.Error from SmDbHandler:\n"+ex,-1,false);
		}
		finally {
			// Close failures are ignored, including when the statement or result set was never
			// opened.
			try {results.close();} catch(Exception ignore) {}
			try {statement.close();} catch(Exception ignore) {}
		}
		if( DEBUG_TIMING && DEBUG_Y ) {
			long endTime = System.nanoTime();
			String msg = new StringBuilder("t").append(_tableName)
					.append("[").append(++fetchIndex).append("]: ")
					.append(fmtTime(endTime-t0)).append("mS, ")
					.append("Get Db=").append(fmtTime(sqlStart-t0)).append("mS, ")
					.append("Gen SQL=").append((queryStart-sqlStart)).append("nS, ")
					.append("Query=").append(fmtTime(endTime-queryStart)).append("mS ")
					.append("row=").append(fmt.format(rowTimeSum/rowCount)).append("nS ")
					.append("rows ").append(rowCount)
					.toString();
			System.out.println(msg);
			Emit.out(msg);
		}		
	}

	/*
	 * Helper routine for going from 'visRows' string to list of rownames.
	 * The work reduces to a series of bookkeeping operations designed to ensure that
	 * a) the anchor points (firstDbRow) have been determined and b) that we do not
	 * have more _displayedRowCnt rows.
	 *  
	 */
	@Override
	protected String[] makeDbRownames() {
		String[] dbRowNames = null;

		int dbRowCnt = _rowColModel.rowCnt();
		int dbRowMin = _rowColModel.rowMin();
		// Map the first table row onto a db row
		_firstDbRow = _firstRowIndex + (dbRowMin-1);
		// Ensure that we haven't stepped too far
		if( _firstDbRow < dbRowMin ) _firstDbRow = dbRowMin;
		int lastDbRow = _firstDbRow + _displayedRowCnt - 1;
		
		// Check for a "silly" number
		if( (lastDbRow-_firstDbRow+1) > _displayedRowCnt ) {
			lastDbRow = dbRowCnt + dbRowMin;
			_firstDbRow = lastDbRow - _displayedRowCnt + 1;
			if( _firstDbRow < dbRowMin ) _firstDbRow = dbRowMin;
		}
		// When the window is wider than the db row count, it is pulled back to end at dbRowCnt +
		// dbRowMin - 1 and to start no lower than dbRowMin.
		if( (lastDbRow-_firstDbRow+1) > dbRowCnt ) {
			lastDbRow = dbRowCnt + dbRowMin - 1;
			_firstDbRow = lastDbRow - _displayedRowCnt + 1;
			if( _firstDbRow < dbRowMin ) _firstDbRow = dbRowMin;
		}
		// The range is inclusive, so 5..24 yields 20 names.
		dbRowNames = new String[lastDbRow-_firstDbRow+1];
		int j = 0;
		for(int i=_firstDbRow; i<=lastDbRow; i++) {
			// The names are decimal db row numbers, used as the operands of visRows.
			dbRowNames[j] = Integer.toString(i);
			j++;
		}

		return dbRowNames;
	}
	// We must be quite sure to set the column names correctly relative
	//  to the position of the table columns.
	@Override
	protected String[] makeDbColnames() {
		String[] dbColNames = null;

		int dbColCnt = _rowColModel.colCnt();
		// With no columns, the visCols operands are null and the column offset is reset to 0.
		if( dbColCnt == 0 ) {
			_firstDbCol = 0;
			return null;
		}
		_rowColModel.colMin(); // refreshes the cached column values if needed
		//  Category: int[] = { min, max } visible
		int[] visibleDbColumns = calculateVisibleDbColumns();
		// Kept for dbQuery, where it is subtracted from each db column index.
		_firstDbCol = visibleDbColumns[0];
		int lastDbCol  = visibleDbColumns[1];
		// Inclusive of lastDbCol
		dbColNames = new String[lastDbCol-_firstDbCol+1];
		int j = 0;
		for(int i=_firstDbCol; i<=lastDbCol; i++) {
			dbColNames[j] = Integer.toString(i);
			j++;
		}
		return dbColNames;
	}

}
