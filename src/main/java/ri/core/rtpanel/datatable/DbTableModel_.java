package ri.core.rtpanel.datatable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import ri.core.dbase.CoordinateDbaseUse;
import ri.core.dbase.DbaseUtil;
import ri.core.panel.Emit;
import ri.core.riri.RiriSep;
import ri.core.rlinda.JoinStyle;
import ri.core.rlinda.RlindaParseException;
import ri.core.rlinda.RlindaSet;
import ri.core.rlinda.Rlinda_Find;
import ri.core.rlinda.Rlinda_Function;
import ri.core.rlinda.Rlinda_Function_Sort;
import ri.core.rlinda.Rlinda_Rule;
import ri.core.rlinda.Rlinda_Tuple;
import ri.core.rtpanel.RtWidget_;
import ri.core.rtpanel.VarColorMap;
import ri.core.util.RateLimitedAction;
import ri.core.util.RiAttributes;

/**
 * Models an sql dbase to be displayed by a JTable
 */
public abstract class DbTableModel_ implements TableModel {
	/**
	 * These flags are static, so they switch debugging for every model at once. They are changed
	 * through the static setters at the end of the class.
	 */
	static protected boolean DEBUG_TIMING  = false;
	static protected boolean DEBUG_QUERIES = false;
	static protected boolean DEBUG_RLINDA  = false;
	static protected boolean DEBUG_RESULTS = false;
	
	static protected boolean DEBUG_XT  = true;
	static protected boolean DEBUG_XL  = true;
	static protected boolean DEBUG_Y   = true;
	static protected boolean DEBUG_ROWCOL   = true;
	
	/**
	 * A shared empty array, so getRowNames never returns null and allocates nothing.
	 */
	static protected String[] EMPTY_STRING_ARRAY = {};

	protected String _tableName = "";
	protected String[] _colNames = null;
	protected RowColModel _rowColModel;

	protected Rlinda_Tuple  _tuple = null;
    protected ArrayList<Rlinda_Rule>     _rules = new ArrayList<Rlinda_Rule>();
	protected Rlinda_Find              _findTuple = null;
	protected Rlinda_Function_Sort          _sort = null;
	protected ArrayList<Rlinda_Function> _functions = new ArrayList<Rlinda_Function>();
	protected Rlinda_Function    _visibleRowsFunc = null;
	protected Rlinda_Function    _visibleColsFunc = null;

    private ArrayList<TableModelListener> _listeners = new ArrayList<TableModelListener>(); 

	protected DataTable _parent = null;
	protected RtWidget_  _parentWidget = null;
	protected String _dbColorColName = null;
	
	/**
	 * Both caches are column-major: the outer list is indexed by column and each inner list by
	 * row. _cacheColor parallels _cacheResult cell for cell and holds the color mapping values.
	 */
	protected ArrayList<ArrayList<Object>> _cacheResult = new ArrayList<ArrayList<Object>>();
	protected ArrayList<ArrayList<Object>> _cacheColor  = new ArrayList<ArrayList<Object>>();

	protected String[] _formats = null;
	
	protected int _displayedColCnt = 10;
	protected int _displayedRowCnt = 10;
	/**
	 * A negative first column means "show the last _displayedColCnt columns", as worked out in
	 * calculateVisibleDbColumns.
	 */
	protected int _firstColIndex = -1;
	protected int _firstRowIndex =  1;
	
	/**
	 * The query object is built lazily. Every setter that changes the tuple, rules, find, sort,
	 * functions or color sets it to null, so the next setupRlinda rebuilds it.
	 */
	protected RlindaSet _mQuery = null;
	protected int fetchIndex = 0;
	
	protected DecimalFormat fmt = new DecimalFormat("###########0");
	
	
	private int MAX_SQL_QUERY_RATE = 10;
	
	private RateLimitedAction _rateLimitedAction = null;
	
	
	
	/**Constructor
	 */
    public DbTableModel_(DataTable parent, RowColModel rowColModel, String tableName) {
		_parent = parent;
		_rowColModel = rowColModel;
		_tableName = tableName;
    }
    
    
    /**Close this model
     */
    public void close() {
    	if (_rateLimitedAction != null)
    		_rateLimitedAction.close();

    	_rateLimitedAction = null;
    }
    
    
    public void setParentWidget(RtWidget_ w) {
    	_parentWidget = w;
    }
    
    

	/**setFormat
	 */
	public void setFormat(String[] val) {
		_formats = val;
	}
	
	
	/**setFindTuple
	 */
	public void setFindTuple(String list) {
    	try {
    		// Find and sort accumulate: later calls append to the existing object, and only
    		// doRlindaClear resets them. On a parse error the previous value stays, but the query
    		// is still rebuilt.
    		if (_findTuple != null)
    			_findTuple.appendFrom(list, 0, false);
    		else
    			_findTuple = new Rlinda_Find(list);
			
		} catch (RlindaParseException e) {
			Emit.out("Error parsing rLinda 'find' tuple: " + e);
		}		
    	_mQuery = null;
	}
	
	
	/**setSort
	 */
	public void setSort(String val) {
		try {
			if (_sort != null)
				_sort.appendFrom(val);
			else {
				// The sort text is wrapped as a "sort" function entry and converted to the riri
				// separator form before the factory parses it.
				String conv = RiriSep.convertAsciiToRiri("function=~~sort~" + val);
				_sort = Rlinda_Function_Sort.factory(conv);
			}
    	} catch (RlindaParseException e) {
			Emit.out("Error parsing rLinda 'sort' tuple: " + e);
		}		
    	_mQuery = null;
	}
	
	
	/**setColor
	 */
	public void setColor(String name) {
		_dbColorColName = name;
    	_mQuery = null;
	}
	
	
	/**doRlindaClear - the user has specified the [clear] field - clear all rLinda buffers
	 */
	public void doRlindaClear(String value) {
    	_tuple = null;
    	_rules.clear();
    	_findTuple = null;
    	_sort = null;
    	_functions.clear();
    	_visibleRowsFunc = null;
    	_visibleColsFunc = null;

    	_mQuery = null;
	}
	
	
	/**setTuple
	 */
	public void setTuple(String msg) {
		try {
			_tuple = new Rlinda_Tuple(msg);

		} catch (RlindaParseException e) {
			// A tuple that fails to parse clears the previous tuple. A bad rule or function, by
			// contrast, is skipped and earlier ones are kept.
			_tuple = null;
			Emit.out("DbTableModel error error with input tuple: " + e);
		}
		
    	_mQuery = null;
	}
	
	
	/**addRule
	 */
	public void addRule(String msg) {
		try {
	    	_rules.add(new Rlinda_Rule(msg));
			
		} catch (RlindaParseException e) {
    		Emit.out("DbTableModel error error with input rule: " + e);
		}		
    	_mQuery = null;
	}
	
	
	/**addFunction
	 */
	public void addFunction(String msg) {
		try {
			Rlinda_Function f = Rlinda_Function.factory(msg);
	    	_functions.add(f);
			
		} catch (RlindaParseException e) {
    		Emit.out("DbTableModel error error with input 'function': " + e);
		}		
    	_mQuery = null;
	}
	
	
	
	/**setDisplayedColCnt
	 */
	public void setDisplayedColCnt(int n) {
		_displayedColCnt = n;
	}


	/**setDisplayedRowCnt
	 */
	public void setDisplayedRowCnt(int n) {
		_displayedRowCnt = n;
	}

	
	/**getDisplayedColCnt
	 */
	public int getDisplayedColCnt() {
		return _displayedColCnt;
	}
	
	
	/**getNumColumns of this database
	 */
	public int getDbColumnCount() {
		return _rowColModel.colCnt();
	}
	
	
	/**getNumRows of this database
	 */
	public int getDbRowCount() {
		return _rowColModel.rowCnt();
	}
	
	
	
	/**setFirstColIndex
	 */
	public void setFirstColIndex(int ndx) {
		_firstColIndex = ndx;
	}
	
	
	/**setFirstRowIndex
	 */
	public void setFirstRowIndex(int ndx) {
		_firstRowIndex = ndx;
	}
	
	
	/**doUpdateOnColumn
	 */
	public boolean doUpdateOnColumn() {
		// could track updates and just update as needed;
		// but this worked so far
		boolean forceCompletepdate = false;
		updateTheDatabaseCache();
		if (forceCompletepdate) return true;
		fireUpdateAll();
		return false;
	}
	
	
	/**getColumnClass
	 */
	@Override
	public Class<?> getColumnClass(int colNdx) {
		// indicate that we will contain Objects
		return Object.class;
	}

	
	/**setColumnNames
	 */
	public void setColumnNames(String[] names, boolean fireUpdate) {
    	// store the current colnames so we can compare
    	String[] prev = _colNames;
    	// The new names are stored before the comparison. When a header change is fired, the
    	// method returns early and _mQuery is left as it was.
    	_colNames = names;
    	
		if (fireUpdate) {
			boolean isChanged = false;
	    	int prevLen = prev == null ? 0 : prev.length;
	    	int newLen = _colNames == null ? 0 : _colNames.length;

			// did they get shorter/longer?
			if (prevLen != newLen) {
				fireHeaderChanged();
				return;
				
			} else {
				// The arrays have equal lengths here. A name changing to or from null counts as a
				// change; two nulls in the same position do not.
				for (int i=0; i<newLen; i++) {
					// is it now non-null?
					if ((prev[i] == null) && (_colNames[i] != null)) {
						fireHeaderChanged();
						return;
					}
					// did value change
					if ((prev[i] != null) && !prev[i].equals(_colNames[i])) {
						fireHeaderChanged();
						return;
					}
				}
			}
		}
    	
    	_mQuery = null;
	}
	
	
	/**getColumnName
	 */
	@Override
	public String getColumnName(int col) {
		// get from the cache
		if (_colNames == null) return "";
		// Columns past the end read as "" instead of throwing. col must not be negative.
		if (col >= _colNames.length) return "";
		
		return _colNames[col];
	}
	
	
	
	/**getColNames
	 */
	public String[] getColNames() {
		// return the database column names
		return _colNames;
	}

	
	
	/**getRowNames
	 */
	public String[] getRowNames() {
		// return the database row names
		return EMPTY_STRING_ARRAY;
	}
	
	
	/**getRiAttributesFor - this cell in the table
	 */
	public RiAttributes getRiAttributesFor(int rowNdx, int colNdx) {
		// not set up yet?
		if (_parentWidget == null) return null;
		
		// find the VarColorMap for this color name
		VarColorMap varColorMap = _parentWidget.getVarColorsFor(_dbColorColName);
		// nothing found?
		if (varColorMap == null) return null;
		// get the color mapping name for this row/col
		String entry = getColorMappingNameFor(rowNdx, colNdx);
		
		// get the index for this color mapping name
		Integer colorNdx = varColorMap.getColorIndexForValue(entry);
		// not found?
		if (colorNdx == null) return null;
		
		// lookup attributes for this color
		return _parentWidget.getRiAttributes(colorNdx);
	}
	
	
	
	public String getNumberFormatStringFor(int rowNdx, int colNdx) {
		return null;
	}

	
	/**calculateVisibleDbColumns - determine the first and last dbase columns to display
	 */
	protected int[] calculateVisibleDbColumns() {
		// Returns the inclusive {first, last} range in database column numbering, which starts at
		// colMin. An empty database gives {0, 0}.
		int[] visibleDbColumns = new int[2];
		visibleDbColumns[0] = 0;
		visibleDbColumns[1] = 0;
		
		// total number of columns
		int dbColCnt = _rowColModel.colCnt();
		if (dbColCnt == 0) return visibleDbColumns;
		
		
		// determine what the real first part of the query is
		int dbColMin = _rowColModel.colMin();
		int firstDbCol = 0;
		if (_firstColIndex < 0) {
			// account for dbase Col offset; _col=1
			firstDbCol = (dbColCnt - _displayedColCnt + 1) + (dbColMin - 1);
		} else {
			// when not set to 0, 1st one is index 1
			// account for dbase Col offset; _col=1
			firstDbCol = _firstColIndex + (dbColMin - 1);
		}
		// first must be at least dbColMin
		if (firstDbCol < dbColMin) firstDbCol = dbColMin;
		
		
		// this is the plan; we only need the columns we will display
		// but some leeway can be had here if needed
		int lastDbCol = firstDbCol + _displayedColCnt - 1;
		// this compensates for negative firstCol indices
		if ((lastDbCol - firstDbCol + 1) > _displayedColCnt) {
			// add total db cols
			lastDbCol = dbColCnt + dbColMin;
			firstDbCol = lastDbCol - _displayedColCnt + 1;
			if (firstDbCol < dbColMin) firstDbCol = dbColMin;
		}
		// this compensates for errors in firstCol values
		if ((lastDbCol - firstDbCol + 1) > dbColCnt) {
			// add total db cols
			lastDbCol = dbColCnt + dbColMin - 1;
			firstDbCol = lastDbCol - _displayedColCnt + 1;
			if (firstDbCol < dbColMin) firstDbCol = dbColMin;
		}
		
		// fill in the results array
		visibleDbColumns[0] = firstDbCol;
		visibleDbColumns[1] = lastDbCol;
		
		return visibleDbColumns;
	}
	
	

	/**makeDbRownames - get the names of the rows between the limits
	 */
	protected String[] makeDbRownames() {
		return null;
	}
	
	

	/**makeDbColnames - get the names of the columns between the limits
	 */
	protected String[] makeDbColnames() {
		return null;
	}
	



    /**createRlindaQueryObject - create an object to do the query
     */
    protected void createRlindaQueryObject() {
    		// A fresh set with automatic join style. The sort is added before the other functions.
    		// Null parts are passed to the set as they are.
    		_mQuery = new RlindaSet();
    		_mQuery.requestedJoinStyle(JoinStyle.AUTO);
	    	
    		// set all the various rLinda components
    		_mQuery.addTuple(_tuple);
    		_mQuery.addRules(_rules);
    		_mQuery.addFunction(_sort);
    		_mQuery.setFind(_findTuple);
    		for (Rlinda_Function f : _functions)
    			_mQuery.addFunction(f);
    }

    
    /**setupRlinda - set up an rLinda QL query object
     */
    protected void setupRlinda() {
    	// create the query object
    	if (_mQuery == null)
    		createRlindaQueryObject();
    }
    
    
    /**dbQuery - perform the query to the database
     */
	protected abstract void dbQuery(final long startTime);
	
	
	/**updateTheDatabaseCache - go to the database, get values and update the cache
	 */
	protected void updateTheDatabaseCache() {
		// on first arrival, rate limit the SQL queries to a max rate
		if (_rateLimitedAction == null)
			_rateLimitedAction = new RateLimitedAction(MAX_SQL_QUERY_RATE);
		
		// do the action, rate limited
		_rateLimitedAction.doAction(new ActionListener() {
			// The cache is cleared first so readers get nulls rather than stale values while
			// dbQuery refills it. t0 stays 0 unless timing is enabled.
			@Override
			public void actionPerformed(ActionEvent e) {
				// no current values, nothing seen
				clearCache();
				
				// start timings when wanted
				long t0 = 0L;
		    	if (DEBUG_TIMING)
		    		t0 = System.nanoTime();

				// generate the rLinda query object
				setupRlinda();

				// The qualified this reaches the outer model from inside the anonymous listener.
				DbTableModel_.this.dbQuery(t0);
			}
		});
	}
	


	/**setDbTableColumnNames
	 */
	public void setDbTableColumnNames(String[] colNames) {
		// get the number of columns now
		_displayedColCnt = (colNames == null) ? 0 : colNames.length;
		_mQuery = null;
	}
	
	
	/**getColorMappingNameFor - this set of values
	 */
	public String getColorMappingNameFor(int rowNdx, int colNdx) {
		// Color values sit in _cacheColor at the same row and column as the values they color.
		Object c = getFromCache(_cacheColor, rowNdx, colNdx);
		if (c == null) return null;
		return c.toString();
	}

	
	
	//--------------------------------------
	// TableModel methods
	//--------------------------------------
	
	@Override
	public abstract int getColumnCount();
	@Override
	public abstract int getRowCount();


	/**getValueAt
	 */
	@Override
	public Object getValueAt(int rowNdx, int colNdx) {
		// get from the cache
		return getFromCache(_cacheResult, rowNdx, colNdx);
	}

	
	/**setValueAt
	 */
	@Override
	public void setValueAt(Object val, int rowNdx, int colNdx) {
	}
	

	
	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}
	
	
	@Override
	public void addTableModelListener(TableModelListener l) {
		_listeners.add(l);
	}

	
	@Override
	public void removeTableModelListener(TableModelListener l) {
		_listeners.remove(l);
	}
	
	
	
	
	
    
	/**determineIndexFor
	 */
	static public int determineIndexFor(String matchOn, RlindaSet mQuery, boolean exactMatch) {
		// anything specified?
		if (matchOn == null) return -1;
		
		try {
			// generate a lowecase copy of report ID for compares
			matchOn = matchOn.toLowerCase();
			
			// get the rulenames for comparison
			ArrayList<String> rulenames = mQuery.getFind().getRulenames();
			
			// ----------------------- SEARCH 1: EXACT MATCHES -----------------------
			
			// test to see if we got a perfect match
			for (int i=0; i<rulenames.size(); i++) {
				if (matchOn.equalsIgnoreCase(rulenames.get(i)))
					return i + 1;	// report index 1..n
			}
			
			
			
			// --------- SEARCH 2: SEARCH STARTING WITH BEGINNING OF STRING --------
			
			// user may put incomplete msgID; look through and find 1st msgID that matches everything
			if (!exactMatch) {
				// go through and find first report num that starts with matchOn
				for (int i=0; i<rulenames.size(); i++) {
					if (rulenames.get(i).toLowerCase().startsWith(matchOn)) return i+1; // report index 1..n
				}
				
				
				
				// ------------------------ SEARCH 3: CONTAIN STRING ---------------------
				
	            // match on substring
	            for (int i=0; i<rulenames.size(); i++) {
	                if (rulenames.get(i).toLowerCase().indexOf(matchOn) >= 0) return i+1; // report index 1..n
	            }
			}
			
		} catch (Exception e) {
		}
		
		return -1;
	}
	
	
	public void clearCache() {
		// clear out the real values
		clearCache(_cacheResult);

		// clear out the color entries
		clearCache(_cacheColor);
	}
	
	
	/**
	 * Accepts null. Each column list is emptied before the outer list is cleared.
	 */
	private static void clearCache(ArrayList<ArrayList<Object>> cache) {
		if (cache == null) return;
		
		// clear the lists
		int len = cache.size();
		for (int i=0; i<len; i++) {
			cache.get(i).clear();
		}

		// clear list of lists
		cache.clear();
	}

	

	/**getFromCache
	 */
	protected Object getFromCache(ArrayList<ArrayList<Object>> cache, int rowNdx, int colNdx) {
		// determine the number of columns in the cache
		int colLen = cache.size();
		// A missing column, a short column or a null column list reads as null. Both indices must
		// be non-negative.
		if (colNdx < colLen) {
			ArrayList<Object> colList = cache.get(colNdx);
			
			// determine how many rows in this column
			int rowLen = (colList == null) ? 0 : colList.size();
			if (rowNdx < rowLen) {
				return colList.get(rowNdx);
			}
		}
		return null;
	}
	

	
	/**saveToCache - be sure there are enough lists and add to the list
	 */
	protected void saveToCache(ArrayList<ArrayList<Object>> cache, int rowNdx, int colNdx, Object val) {
		// Negative indices are silently ignored. The cache grows as needed with empty columns and
		// null-padded rows, so cells can be written in any order. Example: saving row 2, column 1
		// into an empty cache yields column 0 = [] and column 1 = [null, null, val].
		if ((rowNdx < 0) || (colNdx < 0)) return;
		
		// make sure there a enough working cells
		// first add enough lists
		while (colNdx >= cache.size()) cache.add(new ArrayList<Object>());

		ArrayList<Object> colList = cache.get(colNdx);
		// make sure there are enough rows
		while (rowNdx >= colList.size()) colList.add(null);

		colList.set(rowNdx, val);
	}
	
	
	
	
	// --------------------------- issueEvent --------------------------
	//
	
	
	/**issueEvent
	 */
	protected void issueEvent(TableModelEvent tme) {
		// Listeners run in registration order on the caller's thread. The count is taken first, so
		// a listener added during dispatch is not called this round.
		int cnt = _listeners.size();
		for (int i=0; i<cnt; i++) {
			_listeners.get(i).tableChanged(tme);
		}
	}
	
	public void fireStructureChanged() {
		// A HEADER_ROW event tells a JTable the whole structure changed. fireHeaderChanged sends
		// the same event.
		issueEvent(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
	}

	public void fireCellChanged(int rowNdx, int colNdx) {
		issueEvent(new TableModelEvent(this, rowNdx, rowNdx, colNdx));
	}
	
	public void fireCellsChanged(int firstRow, int lastRow, int col) {
		issueEvent(new TableModelEvent(this, firstRow, lastRow, col));
	}

	protected void fireRemovedRows(int ndx1, int ndx2) {
		issueEvent(new TableModelEvent(this, ndx1, ndx2, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE)); // rows removed
	}
	
	protected void fireAddedRows(int ndx1, int ndx2) {
		issueEvent(new TableModelEvent(this, ndx1, ndx2, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT)); // rows inserted
	}
	
	protected void fireUpdateAll() {
		// An event with no row range means every row may have changed.
		issueEvent(new TableModelEvent(this));
	}
	
	protected void fireHeaderChanged() {
		issueEvent(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
	}
	
	protected void fireRowsChanged(int ndx1, int ndx2) {
		issueEvent(new TableModelEvent(this, ndx1, ndx2));
	}
	
	
	static public String fmtTime(long nSec) {
		// Converts nanoseconds to milliseconds with one decimal place, truncating. Example:
		// 12,345,678 ns becomes 123, which becomes 12.3.
		return Double.toString(Math.round(nSec / 100000) / 10.0);
	}
	

	static public int intFrom(String s, int onError) {
		// Any parse failure, including a null string, returns onError.
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return onError;
		}
	}
	
	
	/**showResultsOfQuery - display the results of the query to the console
	 */
	static public void showResultsOfQuery(Connection sqlConnection, String msg, String sqlQuery) {
		ResultSet resultSet = null;
		Statement statement = null;
		
		StringBuilder sb = new StringBuilder();
		sb.append("--------------------------------\n");
		if (msg != null)
			sb.append(msg);
		sb.append(" Query: [" + sqlQuery + "]:\n");

		// The lock covers the query and the reading of results. It is released in finally,
		// including on the SQLException return. Other exceptions propagate after the unlock.
		CoordinateDbaseUse.lock();
		try {
			statement = sqlConnection.createStatement();


			resultSet = statement.executeQuery(sqlQuery);
			
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int colCnt = rsmd.getColumnCount();
			sb.append("-->" + colCnt + " columns:");
			// JDBC column indices start at 1.
			for (int i=1; i<=colCnt; i++) {
				sb.append("\t" + rsmd.getColumnName(i));
			}
			sb.append("\n");

			
			while (resultSet.next()) {
				for (int i=1; i<=colCnt; i++) {
					sb.append("\t" + resultSet.getString(i));
				}
				sb.append("\n");
			}
			sb.append("--------------------------------\n");
			Emit.out(sb.toString());
			
		} catch (SQLException e) {
			Emit.out("Error in " + DbaseUtil.class.getName() + ".showResultsOfQuery(): Unable to perform query [" + sqlQuery + "] because: " + e);
			e.printStackTrace();
			return;

		} finally {
			try {
				resultSet.close(); // release the result set, if any
			} catch (Exception ignore) {}
			try {
				statement.close(); // release statement
			} catch (Exception ignore) {}

			CoordinateDbaseUse.unlock();
		}
	}
	
	
	public static boolean getShowTimings()  { return DEBUG_TIMING; }
	public static boolean getShowQueries()  { return DEBUG_QUERIES; }
	public static boolean getShowRlinda()   { return DEBUG_RLINDA; }
	public static boolean getShowResults()  { return DEBUG_RESULTS; }

	public static boolean getDebugXT()  { return DEBUG_XT; }
	public static boolean getDebugXL()  { return DEBUG_XL; }
	public static boolean getDebugY()  { return DEBUG_Y; }
	public static boolean getDebugRC()  { return DEBUG_ROWCOL; }
	
	public static void setShowTimings(boolean b)  { DEBUG_TIMING = b; }
	public static void setShowQueries(boolean b)  { DEBUG_QUERIES = b; }
	public static void setShowRlinda(boolean b)   { DEBUG_RLINDA = b; }
	public static void setShowResults(boolean b)  { DEBUG_RESULTS = b; }

	public static void setDebugXT(boolean b)  { DEBUG_XT = b; }
	public static void setDebugXL(boolean b)  { DEBUG_XL = b; }
	public static void setDebugY(boolean b)  { DEBUG_Y = b; }
	public static void setDebugRC(boolean b)  { DEBUG_ROWCOL = b; }
}
