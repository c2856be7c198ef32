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
 * Model for X data when the ChartPanel is layed out horizontally. This model displays some or all of the 'row' database table.<br>
 * The DataTable (JTable) calls methods in DbTableModel to determine cell values while rendering itself.<br>
 * An RL query is formed which depends on the rows visible; results are cached.
 */
public class DbTableModel_XL extends DbTableModel_
{
    /**
     * N-arg constructor
     * @param parent  parent DataTable object
     * @param manager manager for rows and columns which uses this object
     */
    public DbTableModel_XL(DataTable parent, RowColModel manager)
    {
        // Starts with no displayed columns, so getColumnCount reports 0 and no values are read per
        // result row until _displayedColCnt is set.
        super(parent, manager, "L");
        _displayedColCnt=0;             // no columns
    }

    @Override
    public String getNumberFormatStringFor(int rowNdx, int colNdx)
    {
        // Returns null when no formats are set. A single format applies to every column; otherwise
        // formats are looked up by column only and rowNdx is ignored.
        if (_formats==null || _formats.length==0) return null;
        if (_formats.length==1) return _formats[0];
        return _formats[colNdx];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount()
    {
        return _displayedColCnt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount()
    {
        return _rowColModel.rowCnt();
    }

    @Override
    protected void createRlindaQueryObject()
    {
        super.createRlindaQueryObject();
        _mQuery.requestedJoinStyle(JoinStyle.AUTO);         // force auto join
        // Restricts the query to the row names listed as operands, which setupRlinda refreshes for
        // the visible window.
        _visibleRowsFunc = Rlinda_Function.factory("visRows", "list", null, 0);
        _mQuery.addFunction(_visibleRowsFunc);
    }

    /**
     * Create the RL for XL
     */
    @Override
    protected void setupRlinda()
    {
        super.setupRlinda();
        // Operands are the decimal row names from makeDbRownames, so each setup queries only the
        // rows currently in view.
        _visibleRowsFunc.setOperands(makeDbRownames(), 0, true);
        if (DEBUG_RLINDA && DEBUG_XL)
        {
            String msg = _tableName+" "+_mQuery.getRlindaString(3, true);
            System.out.print(msg);
            Emit.out(msg);
        }
    }

    /**
     * Query the database for the rows requested
     * @param t0 fetch start time NS (for timing only)
     */
    @Override
    protected void dbQuery(long t0)
    {
        String sqlQuery=null;
        try
        {
            sqlQuery = _mQuery.toSql();                 // builds/fetches SQL which restricts query to desired rows only
            if (DEBUG_QUERIES && DEBUG_XL)
            {
                String msg = _tableName+" SQL="+sqlQuery;
                System.out.println(msg);
                Emit.out(msg);
            }
        }
        catch (Exception e)
        {
            System.out.println(_tableName+" dbQuery. Error creating SQL: "+e);
            // No SQL means no query, and the caches keep whatever they held before.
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

        // A failed instance() leaves dbConn null, so this returns before any query is run.
        Connection sqlConnection = (dbConn==null) ? null : dbConn.getConnection();
        if (sqlConnection==null) return;

        if (DEBUG_RESULTS && DEBUG_XL) showResultsOfQuery(dbConn.getConnection(), _tableName, sqlQuery);
        ResultSet results=null;
        Statement statement=null;
        try
        {
            statement = sqlConnection.createStatement();
            results = statement.executeQuery(sqlQuery);                         // may PUKE if rlinda query makes problem SQL

            // Values are read by position, columns 1..dbColCnt, so the SQL must place the
            // displayed columns first and in display order.
            int dbColCnt = _displayedColCnt;                                    // count of values read per result row
            // Color is read only when this index is positive, because JDBC result columns are
            // numbered from 1.
            int fetchNdxColor = determineIndexFor("col4", _mQuery, false);
            if (DEBUG_QUERIES && DEBUG_XL)
            {
                String msg = _tableName+" RESULT FETCH INDEXES: "+"color="+fetchNdxColor+"\n";
                System.out.println(msg);
                Emit.out(msg);
            }

            // Cache rows follow the order of the result rows, not their db row names, so the SQL's
            // row order sets the display order.
            int row=0;
            while (results.next())
            {
                String dbColor=null;

                // One color per result row is applied to every column of that row.
                if (_dbColorColName!=null && fetchNdxColor>0) dbColor = results.getString(fetchNdxColor);
                for (int col=0;col<dbColCnt; col++)
                {
                    int cndx = col+1;
                    Object val=null;
                    try {val = results.getObject(cndx); } catch (Exception e) {}                // value stays null on error
                    saveToCache(_cacheResult, row, col, val);
                    // When the row has no color, no color entry is written.
                    if (dbColor!=null) saveToCache(_cacheColor, row, col, dbColor);
                }
                row++;
            }
        }
        catch (Exception e)
        {
            String msg = e.getMessage();
            // A missing table is treated as empty and is not reported. Rows cached before the
            // failure stay cached.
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

        if (DEBUG_TIMING && DEBUG_XL)
        {
            long t1 = System.nanoTime();
            String msg = "t"+_tableName+"["+(++fetchIndex)+"]: "+fmtTime(t1-t0)
                    +"mS";
            System.out.println(msg);
            Emit.out(msg);
        }
    }

    /**
     * Construct an array of 'row' names which correspond to the first row in the database through the last row requested or to be displayed
     * @return the array created
     */
    @Override
    protected String[] makeDbRownames()
    {
        int dbRowCnt = _rowColModel.rowCnt();           // count of actual rows in the database table
        int dbRowMin = _rowColModel.rowMin();
        // _firstRowIndex counts from 1, so 1 maps to dbRowMin; with dbRowMin=101 and
        // _firstRowIndex=5 the first name is 105. Values below 1 are clamped to dbRowMin.
        int firstDbRow = _firstRowIndex+(dbRowMin-1);
        if (firstDbRow<dbRowMin) firstDbRow = dbRowMin;
        // With dbRowMin=1, _firstRowIndex=5 and _displayedRowCnt=10, this gives names "5" through
        // "14".
        int lastDbRow = firstDbRow+_displayedRowCnt-1;
        if ((lastDbRow-firstDbRow+1)>_displayedRowCnt)  // if more rows than needed
        {
            lastDbRow = dbRowCnt+dbRowMin;
            firstDbRow = lastDbRow-_displayedRowCnt+1;
            if (firstDbRow<dbRowMin) firstDbRow = dbRowMin;
        }
        // When the window is larger than the table, the list is pinned to start at dbRowMin.
        if ((lastDbRow-firstDbRow+1)>dbRowCnt)          // if more rows than needed
        {
            lastDbRow = dbRowCnt+dbRowMin-1;
            firstDbRow = lastDbRow-_displayedRowCnt+1;
            if (firstDbRow<dbRowMin) firstDbRow = dbRowMin;
        }
        String[] dbRowNames = new String[lastDbRow-firstDbRow+1];
        int j = 0;
        for (int i=firstDbRow; i<=lastDbRow; i++)
            { dbRowNames[j] = Integer.toString(i);  j++;}
        return dbRowNames;
    }
}
