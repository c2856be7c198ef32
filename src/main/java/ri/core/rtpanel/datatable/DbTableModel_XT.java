package ri.core.rtpanel.datatable;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import ri.core.panel.Emit;
import ri.core.panel.RiMessageDialog;
import ri.core.rlinda.JoinStyle;
import ri.core.rlinda.Rlinda_Function;

/**
 * Model for X (Column Header) data when the ChartPanel is layed out vertically. This model displays some or all of the 'column' database table.<br>
 * The JTable calls methods in DbTableModel to determine cell values while rendering.<br>
 * An RL query is formed which depends on the columns visible; results are cached.
 */
public class DbTableModel_XT extends DbTableModel_
{
    private int _firstDbCol=0;                          // first visible db column; subtracted from fetched names to get cache indexes

    /**
     * N-arg constructor
     * @param parent  parent DataTable object
     * @param manager manager for rows and columns which uses this object
     */
    public DbTableModel_XT(DataTable parent, RowColModel manager)
    {
        super(parent, manager,"T");
    }

    @Override
    public String getColumnName(int col)
    { return "";}

    /**
     * Return the db table column names as the row names
     * @return X labels
     */
    @Override
    public String[] getRowNames()
    {
        // Callers receive the stored array itself, or a shared empty array before any names are
        // set.
        if (_colNames==null) return EMPTY_STRING_ARRAY;
        return _colNames;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount()
    {
        return _displayedColCnt;
    }

    @Override
    public String getNumberFormatStringFor(int rowNdx, int colNdx)
    {
        if (_formats==null || _formats.length==0) return null;
        if (_formats.length==1) return _formats[0];
        return _formats[rowNdx];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount()
    {
        // One display row per db column name; 0 until names are set.
        return (_colNames==null)? 0 : _colNames.length;
    }

    @Override
    protected void createRlindaQueryObject()
    {
        super.createRlindaQueryObject();
        _mQuery.requestedJoinStyle(JoinStyle.AUTO);                  // force auto join
        // Restricts the query to the db column names listed as operands, which setupRlinda
        // refreshes for the visible window.
        _visibleColsFunc = Rlinda_Function.factory("visCols", "list", null, 0);
        _mQuery.addFunction(_visibleColsFunc);
    }

    /**
     * Create the RL for XT
     */
    @Override
    protected void setupRlinda()
    {
        super.setupRlinda();
        int[] visibleDbColumns = calculateVisibleDbColumns();
        // dbQuery subtracts this from every fetched name, so it has to be set before the query is
        // run.
        _firstDbCol = visibleDbColumns[0];
        int lastDbCol = visibleDbColumns[1];
        _visibleColsFunc.setOperands(makeDbRownames(), 0, true);
        if (DEBUG_RLINDA && DEBUG_XT)
        {
            String msg = _tableName+" "+_mQuery.getRlindaString(3,true);
            System.out.println(msg);
            Emit.out(msg);
        }
    }

    /**
     * Query the database for the columns requested.
     * @param t0 fetch start time NS (for timing only)
     */
    @Override
    protected void dbQuery(long t0)
    {
        String sqlQuery=null;
        long t2=0L, t3=0L, t4=0L, t5=0L;
        long t6Cnt=0L;
        double t6Sum=0;
        try
        {
            sqlQuery = _mQuery.toSql();                 // builds/fetches SQL which restricts query to desired columns only
            if (DEBUG_TIMING) t2 = System.nanoTime();
            if (DEBUG_QUERIES && DEBUG_XT)
            {
                String msg = _tableName+" SQL="+sqlQuery;
                System.out.println(msg);
                Emit.out(msg);
            }
        }
        catch (Exception e)
        {
            System.out.println(_tableName+" dbQuery. Error creating SQL: "+e);
            return;
        }                    // todo flag error
        File dbFile = _parent.getDatabaseFile();
        DbaseConnection dbConn=null;
        try
        {
            dbConn = DbaseConnection.instance(dbFile);        // may PUKE because of file problem
        }
        catch (Exception e)
        {
            System.out.println("Error fetching dbase file in "+_tableName+": "+e);
        }

        Connection sqlConnection = (dbConn==null) ? null : dbConn.getConnection();
        if (sqlConnection==null) return;

        if (DEBUG_RESULTS && DEBUG_XT) showResultsOfQuery(dbConn.getConnection(), _tableName, sqlQuery);
        ResultSet results=null;
        Statement statement=null;
        try
        {
            statement = sqlConnection.createStatement();
            if (DEBUG_TIMING) t3 = System.nanoTime();
            results = statement.executeQuery(sqlQuery);                         // may PUKE if rlinda query makes problem SQL
            if (DEBUG_TIMING) t4 = System.nanoTime();

            // If no 'viscols' index is found, the error is logged and result column 1 is used as
            // the name column.
            int fetchNdxRows = determineIndexFor("viscols", _mQuery, false);
            int fetchNdxColor = determineIndexFor("color", _mQuery, false);
            if (fetchNdxRows<=0) System.out.println(_tableName+" Unable to determine results fetch index for db 'row' entries");
            if (fetchNdxRows<=0) fetchNdxRows = 1;
            if (DEBUG_QUERIES && DEBUG_XT)
            {
                String msg = _tableName+" RESULT FETCH INDEXES: "+"db row="+fetchNdxRows+", color="+fetchNdxColor+"\n";
                System.out.println(msg);
                Emit.out(msg);
            }
            // One value is read per db column name, from result columns 1..dbColCnt.
            int dbColCnt = getRowCount();

            if (DEBUG_TIMING) t5 = System.nanoTime();
            while (results.next())
            {
                try
                {
                    int dbRowNdx = (fetchNdxRows>0)? results.getInt(fetchNdxRows) : 0;          // this is the row name (!) not a zero-based index
                    // With _firstDbCol=20, a fetched name of 23 becomes index 3.
                    dbRowNdx -= _firstDbCol;                                                    // convert to an index relative to the first visible column
                    String dbColor=null;

                    if (_dbColorColName!=null && fetchNdxColor>0) dbColor = results.getString(fetchNdxColor);
                    for (int dbColNdx=0;dbColNdx<dbColCnt; dbColNdx++)
                    {
                        Object dbResult=null;
                        try {dbResult = results.getObject(dbColNdx+1); } catch (Exception e) {}                 // value stays null on error
                        long t6a = 0, t6b=0;
                        if (DEBUG_TIMING) t6a = System.nanoTime();
                        // The cache is transposed: each result row fills one cache column, placed
                        // by its fetched name rather than its arrival order, so the SQL's row
                        // order does not matter here.
                        saveToCache(_cacheResult, dbColNdx, dbRowNdx, dbResult);
                        // Unlike XL, the color is saved even when it is null.
                        saveToCache(_cacheColor, dbColNdx, dbRowNdx, dbColor);
                        if (DEBUG_TIMING) {t6b = System.nanoTime(); t6Sum+=(t6b-t6a); t6Cnt++;}
                    }
                }
                catch (Exception e) {}
            }
        }
        catch (Exception e)
        {
            String msg = e.getMessage();
            // A missing table is treated as empty and is not reported.
            if (msg==null || msg.indexOf("no such table")<0) System.out.println("Unable to fetch X data because "+msg);
        }
        catch (java.lang.Error e)
        {
            System.out.println("!!!SmDbHandler java.lang.Error!!!:"+e);
            e.printStackTrace();
            RiMessageDialog dialog = new RiMessageDialog("ERROR", "java.lang.Error from SmDbHandler:\n"+e, -1, false);
        }
        finally
        {
            // results or statement is still null if creation failed. The resulting exception is
            // swallowed here.
            try {results.close();} catch (Exception e) {}
            try {statement.close();} catch (Exception e) {}
        }

        if (DEBUG_TIMING && DEBUG_XT)
        {
            long t1 = System.nanoTime();
            // "Get Db" spans connection lookup and statement creation. "Fetch" covers reading and
            // caching all rows, in nS without a unit label.
            String msg = "t"+_tableName+"["+(++fetchIndex)+"]: "+fmtTime(t1-t0)
                    +"mS, Gen SQL="+(t2-t0)+"nS, Query="+(t4-t3)+"nS, Get Db="+(t3-t2)+"nS, Fetch "+(t1-t4) ;
            System.out.println(msg);
            Emit.out(msg);
        }
    }

    /**
     * Construct an array of 'column' names which correspond to the first column in the database through the last column requested or to be displayed
     * @return the array created
     */
    @Override
    protected String[] makeDbRownames()
    {
        int dbRowCnt = _rowColModel.colCnt();           // count of 'column' entries in the database table
        int dbRowOffset = _rowColModel.colMin();
        int firstDbRow;
        // A negative _firstColIndex shows the last columns: with colCnt=50, colMin=1 and 10
        // displayed, the first name is 41, giving "41" through "50".
        if (_firstColIndex<0) firstDbRow = dbRowCnt-_displayedColCnt+1+(dbRowOffset-1);
        else firstDbRow = _firstColIndex+(dbRowOffset-1);
        if (firstDbRow<dbRowOffset) firstDbRow = dbRowOffset;
        int lastDbRow = firstDbRow+_displayedColCnt-1;
        if ((lastDbRow-firstDbRow+1)>_displayedColCnt)  // if more rows than needed
        {
            lastDbRow = dbRowCnt+dbRowOffset;
            firstDbRow = lastDbRow-_displayedColCnt+1;
            if (firstDbRow<dbRowOffset) firstDbRow = dbRowOffset;
        }
        if ((lastDbRow-firstDbRow+1)>dbRowCnt)          // if more rows than needed
        {
            lastDbRow = dbRowCnt+dbRowOffset;
            firstDbRow = lastDbRow-_displayedColCnt+1;
            if (firstDbRow<dbRowOffset) firstDbRow = dbRowOffset;
        }
        // Always exactly _displayedColCnt names, counted up from firstDbRow. lastDbRow only serves
        // to adjust firstDbRow.
        String[] dbRowNames = new String[_displayedColCnt];
        int j = 0;
        for (int i=firstDbRow; i<firstDbRow+_displayedColCnt; i++)
        { dbRowNames[j] = Integer.toString(i);  j++;}
        return dbRowNames;
    }

    @Override
    public void setDbTableColumnNames(String[] colNames)
    {
        // The given names are not stored. This only discards the current query object.
        _mQuery = null;
    }
}
