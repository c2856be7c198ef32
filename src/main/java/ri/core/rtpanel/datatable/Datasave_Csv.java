/*
 * Exports a ritdb database to a delimited text file by running three Rlinda query sets: a top
 * header (T), a left header (L) and the data (Y). The sets are built from a csv script that is
 * either passed in or read from the app table. saveTo takes the CoordinateDbaseUse lock, runs
 * initializeRlinda to build the sets and title settings, and fills _tHeader and _lHeader with
 * dbQuery_Header. It then hands off to emitNormal or emitTransposed, each of which loads _data
 * with dbQuery_Data and writes the lines. The lists, query sets and settings are instance fields
 * shared by these steps, so initializeRlinda must come before the queries and the queries before
 * writing; errors in single fetches are counted by showError and the export carries on.
 */
package ri.core.rtpanel.datatable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import ri.core.container.OrderedMap;
import ri.core.dbase.CoordinateDbaseUse;
import ri.core.panel.Emit;
import ri.core.riri.RiriSep;
import ri.core.rlinda.JoinStyle;
import ri.core.rlinda.RlindaExecException;
import ri.core.rlinda.RlindaParseException;
import ri.core.rlinda.RlindaSet;
import ri.core.rtpanel.viewer.AppEntry;
import ri.core.rtpanel.viewer.AppFromDbase;
import ri.core.rtpanel.viewer.AvailableAppsDialog;
import ri.core.util.StringManip;

/*==========================================================================
 * DERIVED CLASS  Datasave_Csv
 *
 *     Class for saving ritdb table data to a csv file.
 */

public class Datasave_Csv extends Datasave_ {

	/**
	 * Supplies rowMin and colMin, which turn database row and column indexes into list positions,
	 * and colCnt, where zero skips the data query.
	 */
	private RowColModel _rowColModel;

	/**
	 * Data values filled by dbQuery_Data, indexed [row][col] after the offsets are applied; outer
	 * slots created only as padding hold empty lists and inner gaps hold null.
	 */
	private ArrayList<ArrayList<String>> _data    = new ArrayList<ArrayList<String>>();
	/**
	 * One list per result row of the left-header query, each cell kept as a string; the emitters
	 * pad these stored lists in place with empty strings.
	 */
	private ArrayList<ArrayList<String>> _lHeader = new ArrayList<ArrayList<String>>();
	/**
	 * Same shape as _lHeader, filled from the top-header query.
	 */
	private ArrayList<ArrayList<String>> _tHeader = new ArrayList<ArrayList<String>>();

	/**
	 * Set by initializeRlinda; a set that fails to parse keeps its earlier value (null at first),
	 * and a null set makes its query return with an empty list.
	 */
	private RlindaSet   _rlindaSetY = null;
	private RlindaSet   _rlindaSetT = null;
	private RlindaSet   _rlindaSetL = null;

	/**
	 * Settings read from the csv script; emitTopHeader and emitTransposed read only the
	 * "columntitles" of each sub-pane from it.
	 */
	private RiriMap     _appSettings = null;
	/**
	 * Text of the last error shown, so showError can skip immediate repeats of the same message.
	 */
	private String      _errMsg      = null;
	/**
	 * Counts every error passed to showError, whether printed or not; main reports it.
	 */
	private int         _errCnt      = 0;
	private String      _delimiter   = ",";

	/**
	 * Makes saveTo use emitTransposed instead of emitNormal.
	 */
	private boolean     _transposedEmit = false;

	/**
	 * Static, so a change through setCsvViewDescription reaches every instance at its next
	 * initializeRlinda; compared case-insensitively with app descriptions.
	 */
	private static String _viewDescription = "default csv view";

	/**
	 * When not null, this script text is used in place of the app table's csv entry.
	 */
	private String      _csvScriptOverride = null;

	//===========================
	// PUBLIC
	//===========================

	public Datasave_Csv( File ritdbFile, RowColModel rowColModel, String csvScriptOverride, String delim, boolean transpose ) throws ClassNotFoundException, SQLException {

		// The inherited open runs before any field is set, so an exception from it aborts
		// construction. A null or empty delimiter falls back to a comma; passing "\t" gives
		// tab-separated output.
		open( ritdbFile );
		_rowColModel       = rowColModel;
		_csvScriptOverride = csvScriptOverride;
		if ( delim == null || delim.length()==0 )
			_delimiter = ",";
		else
			_delimiter = delim;
		_transposedEmit = transpose;
	}

	/**
	 * Affects the app lookup of all instances, taking effect the next time any of them saves.
	 */
	public static void setCsvViewDescription( String descrip ) {
		_viewDescription = descrip;
	}

	/**
	 * Holds the CoordinateDbaseUse lock for the whole save. The unlock in finally runs even when a
	 * query or write throws, and its own exceptions are swallowed so the writer is still closed
	 * afterwards. FileWriter replaces any existing content of saveFile.
	 */
	@Override
	public void saveTo( File saveFile ) throws IOException, SQLException {
		BufferedWriter dout = null;
		CoordinateDbaseUse.lock();
		try {
			System.out.println("@@@ csv save - CoordinateDbaseUse.lock @@@");
			// Must come first, since it sets the three RlindaSet fields and the settings that the
			// header queries and emitters read.
			initializeRlinda( _sqlConnection );

			dbQuery_Header( _rlindaSetT, _tHeader );
			dbQuery_Header( _rlindaSetL, _lHeader );

			// Opened only after both header queries return, so a SQLException from them leaves the
			// target file untouched.
			dout = new BufferedWriter( new FileWriter( saveFile ));

			if( _transposedEmit )
				emitTransposed( dout );
			else
				emitNormal( dout );

		} finally {
			try { CoordinateDbaseUse.unlock(); System.out.println("@@@ csv save - CoordinateDbaseUse.unlock @@@"); } catch( Exception ex ) { }
			if ( dout != null ) dout.close();
		}
	}
	/**
	 * Writes the same layout as emitNormal. Each _data row becomes one line: its left-header
	 * entry, quoted and padded to the widest entry seen, then each value after a delimiter,
	 * unquoted.
	 */
	private void emit_orderby( BufferedWriter dout ) throws IOException, SQLException {
		dbQuery_Data( _rlindaSetY, _data );
		int lheaderMaxCnt = getMaxWidthFor( _lHeader );

		int lheaderCnt = lheaderMaxCnt;

		// Write out the top left header and the top header if present
		emitTopHeader( dout, lheaderCnt );

		Iterator<ArrayList<String>> lheaderIter = _lHeader.iterator();
		for( ArrayList<String> dataList : _data ) {
			boolean firstCol = true;
			for( String yentry : dataList ) {

				// Write out left header for this row if present
				if( firstCol ) {
					firstCol = false;

					ArrayList<String> lentry = null;
					if( lheaderIter.hasNext() ) {
						lentry = lheaderIter.next();
						if( lentry.size() > lheaderCnt )
							lheaderCnt = lentry.size();
					}
					if ( lentry == null )
						lentry = new ArrayList<String>();

					// Pad out
					while( lentry.size() < lheaderCnt ) {
						lentry.add( "" );
					}

					boolean first = true;
					for( String lhEntry : lentry ) {
						if ( first ) first = false;
						else dout.write( _delimiter );

						if ( lhEntry != null ) {
							dout.write( "\"" );
							dout.write( lhEntry );
							dout.write( "\"" );
						}
					}
				}

				// Write out this <value> at [row,col]  value delimiter value
				dout.write( _delimiter );
				if ( yentry != null )
					dout.write( yentry );
			}
			dout.newLine();
		}
	}
	/**
	 * Streams the Y query instead of loading _data. Values are collected into datarow by column
	 * until the row number changes, and then emitRowContent writes the previous row. Rows must
	 * arrive grouped by row index; a row index that reappears later becomes a separate line.
	 * Unlike dbQuery_Data, it does not call removeVisRowsCols on the set.
	 */
	private void emitNormal_NEW( BufferedWriter dout ) throws IOException, SQLException {

		//=============================================================
		// First pass:  get values for the data display
		//=============================================================

		int lheaderMaxCnt = getMaxWidthFor( _lHeader );

		int lheaderCnt = lheaderMaxCnt;

		// Write out the top left header and the top header if present
		emitTopHeader( dout, lheaderCnt );

		//=============================================================
		// Iterate over each result row
		//=============================================================

		//--------------------------------------------------------------
		// Confirm we have a valid rowcolmodel and colct
		//--------------------------------------------------------------

		if ( _rowColModel == null ) return;
		// The top header has already been written here, so a null model or zero column count
		// yields a file holding only the header.
		if ( _rowColModel.colCnt()==0 ) return;

		//--------------------------------------------------------------
		// Things that can cause exceptions
		//--------------------------------------------------------------

		Statement sqlStatement  = null;
		ResultSet results       = null;
		RlindaSet rlindaSet     = _rlindaSetY;

		try {
			sqlStatement = _sqlConnection.createStatement();

			String sqlQuery = null;
			if ( rlindaSet != null )
				sqlQuery = rlindaSet.toSql(); // May throw Rlinda exception
			if ( sqlQuery != null )
				results  = sqlStatement.executeQuery( sqlQuery ); // May throw sql exception

			// Should never be executing null sql
			if ( results == null ) return;

			ResultSetMetaData rsmd = results.getMetaData();
			int rsColCnt = rsmd.getColumnCount();

			//-------------------------------------
			// Prepare table for the data
			//-------------------------------------

			int colOffset = _rowColModel.colMin();
			int rowOffset = _rowColModel.rowMin();

			//-------------------------------------
			// Determine datanames we need to fetch
			//-------------------------------------

			// Note: this is one based
			int fetchNdxData = DbTableModel_.determineIndexFor( "data",    rlindaSet, false );
			int fetchNdxCols = DbTableModel_.determineIndexFor( "viscols", rlindaSet, false );
			int fetchNdxRows = DbTableModel_.determineIndexFor( "visrows", rlindaSet, false );
			// A non-positive index is only reported; the row loop then reads "" for the value or 0
			// for that index.
			if( fetchNdxData <= 0 ) Emit.out("Y CSV: Unable to determine results fetch index for 'data' entries");
			if( fetchNdxCols <= 0 ) Emit.out("Y CSV: Unable to determine results fetch index for 'column' entries");
			if( fetchNdxRows <= 0 ) Emit.out("Y CSV: Unable to determine results fetch index for 'row' entries");

			int row;
			int col;
			String dbValue;
			int    dbColNdx;
			int    dbRowNdx;

			Iterator<ArrayList<String>> lheaderIter = _lHeader.iterator();

			//------------------------------
			// Emit data
			//------------------------------

			int currentRow = -1;
			ArrayList<String> datarow = new ArrayList<String>();

			int rowCntr = 0;
			while( results.next()) {
				try {
					// NOTE: Column fetches are 1-based
					dbValue     = ( fetchNdxData > 0 ?  results.getString( fetchNdxData ) : "" );
					dbColNdx    = ( fetchNdxCols > 0 ?  results.getInt(    fetchNdxCols ) : 0 );
					dbRowNdx    = ( fetchNdxRows > 0 ?  results.getInt(    fetchNdxRows ) : 0 );

					// Compute the actual row and column (these are "0-based and normalized")
					row = dbRowNdx - rowOffset + 1;
					// Rows are shifted to start at 1 and columns at 0: with rowMin 5 and colMin 3,
					// database cell (5,3) lands at row 1, col 0.
					col = dbColNdx - colOffset;

					// Move to the next row
					if ( row != currentRow ) {
						currentRow = row;
						rowCntr += 1;
						// At the first change datarow is still empty, so emitRowContent writes
						// nothing; each later change flushes the row collected so far before the
						// new value is placed.
						lheaderCnt = emitRowContent( dout, datarow, lheaderIter, lheaderCnt );

					}


					// Gaps before col are filled with null, which emitRowContent writes as empty
					// cells.
					placeValueIn( datarow, col, dbValue );
					System.out.println( "Placed " + dbValue + " at ("  + row + ", " + col + ")" );

				} catch( Exception e ) { showError( "emitNormal", e ); }
			}
			// Flushes the last collected row, since no row change follows it.
			lheaderCnt = emitRowContent( dout, datarow, lheaderIter, lheaderCnt );

		} catch( Exception e ) { showError( "emitNormal. Error creating SQL: ", e); }
		finally {
			// Either object may be null when the query never ran; the resulting exception is
			// swallowed.
			try { sqlStatement.close(); } catch( Exception ex ) { };
			try { results.close(); } catch( Exception ex ) { };
		}
	}
	/**
	 * Grows list with nulls until ndx is a valid index, then sets it; an empty list with ndx 2
	 * becomes [null, null, value]. A negative ndx makes set throw.
	 */
	private void placeValueIn( ArrayList<String> list, int ndx, String value ) {
		while( list.size() <= ndx )
			list.add( null );
		list.set( ndx, value );
	}
	/**
	 * Nulls every slot but keeps the list's size; a null list is a no-op.
	 */
	private void clearEntries( ArrayList<String> list ) {
		int len = (list == null ? 0 : list.size());
		for( int i=0; i<len; i++ ) list.set( i, null );
	}
	/**
	 * Writes a line break first, then the next left-header entry padded and quoted, then each
	 * datarow value after a delimiter. Because the break comes before the row, the last row ends
	 * without one. An empty datarow writes nothing and does not advance the iterator. Returns
	 * lheaderCnt, raised to the width of any wider entry so later rows pad to it, and clears
	 * datarow for reuse.
	 */
	private int emitRowContent( BufferedWriter dout, ArrayList<String> datarow, Iterator<ArrayList<String>> lheaderIter, int lheaderCnt )  throws IOException {
		if( datarow.size() == 0 ) return lheaderCnt;

		// Write out left header for this row if present
		dout.newLine();

		ArrayList<String> lentry = null;
		if( lheaderIter.hasNext() ) {
			lentry = lheaderIter.next();
			if( lentry.size() > lheaderCnt )
				lheaderCnt = lentry.size();
		}
		// Once the left headers run out, an empty list is padded, so the row still starts with
		// lheaderCnt empty cells.
		if ( lentry == null )
			lentry = new ArrayList<String>();

		// Pad out
		while( lentry.size() < lheaderCnt ) {
			lentry.add( "" );
		}

		boolean first = true;
		for( String lhEntry : lentry ) {
			if ( first ) first = false;
			else dout.write( _delimiter );

			if ( lhEntry != null ) {
				dout.write( "\"" );
				dout.write( lhEntry );
				dout.write( "\"" );
			}
		}

		// Write out this <value> at [row,col]  value delimiter value
		// We know we at least have a value or blank at [row,col]
		for( String value : datarow ) {
			dout.write( _delimiter );
			if ( value != null )
				dout.write( value );
		}
		datarow.clear(); // clean up for next row
		return lheaderCnt;
	}
	/**
	 * Each _data row becomes one line: its left-header entry, quoted and padded, then each value
	 * after a delimiter, unquoted. With a comma, lheaderCnt 2, entry ["a","b"] and values
	 * ["1",null,"3"], the line is "a","b",1,,3. A row with no values, such as an outer slot
	 * saveDataTo created only as padding, gives an empty line and uses up no left-header entry.
	 */
	private void emitNormal( BufferedWriter dout ) throws IOException, SQLException {
		dbQuery_Data( _rlindaSetY, _data );

		int lheaderMaxCnt = getMaxWidthFor( _lHeader );

		int lheaderCnt = lheaderMaxCnt;

		// Write out the top left header and the top header if present
		emitTopHeader( dout, lheaderCnt );

		Iterator<ArrayList<String>> lheaderIter = _lHeader.iterator();
		for( ArrayList<String> dataList : _data ) {
			boolean firstCol = true;
			for( String yentry : dataList ) {

				// Write out left header for this row if present
				if( firstCol ) {
					firstCol = false;

					ArrayList<String> lentry = null;
					if( lheaderIter.hasNext() ) {
						lentry = lheaderIter.next();
						// lheaderCnt only grows: an entry wider than all before it widens this row
						// and every later one.
						if( lentry.size() > lheaderCnt )
							lheaderCnt = lentry.size();
					}
					if ( lentry == null )
						lentry = new ArrayList<String>();

					// Pad out
					while( lentry.size() < lheaderCnt ) {
						lentry.add( "" );
					}

					boolean first = true;
					for( String lhEntry : lentry ) {
						if ( first ) first = false;
						else dout.write( _delimiter );

						if ( lhEntry != null ) {
							dout.write( "\"" );
							dout.write( lhEntry );
							dout.write( "\"" );
						}
					}
				}

				// Write out this <value> at [row,col]  value delimiter value
				dout.write( _delimiter );
				if ( yentry != null )
					dout.write( yentry );
			}
			dout.newLine();
		}
	}
	/**
	 * Swaps the roles of the headers: left-header lists run across the top, top-header lists label
	 * the lines, and each _data row becomes a column. It writes lheaderCnt header lines, one line
	 * of top titles, then one line per value index. With theaderCnt 2, each header line starts
	 * with one delimiter, then the left title, a delimiter, and each left-header list's entry
	 * after its own delimiter.
	 */
	private void emitTransposed( BufferedWriter dout ) throws IOException, SQLException {
		dbQuery_Data( _rlindaSetY, _data );

		String[] leftTitles = null;
		String[] topTitles  = null;
		String[] yTitles    = null;
		// Title lookup failures are printed and leave the titles null, so the output simply has no
		// titles.
		try {
			if ( _appSettings != null ) {
				//---------------------------------------
				// Get titles
				//---------------------------------------
				OrderedMap entryMap = _appSettings.getSectionMap( "subPane,type=X2Left" );
				if ( entryMap != null ) {
					leftTitles = RiriSep.separateAtLevel( 3, RiriMap.getParamFrom( entryMap, "columntitles" ) );
				}
				entryMap = _appSettings.getSectionMap( "subPane,type=X1Top" );
				if ( entryMap != null ) {
					topTitles  = RiriSep.separateAtLevel( 3, RiriMap.getParamFrom( entryMap, "columntitles" ) );
				}
				entryMap = _appSettings.getSectionMap( "subPane,type=Y" );
				if ( entryMap != null ) {
					yTitles    = RiriSep.separateAtLevel( 3, RiriMap.getParamFrom( entryMap, "columntitles" ) );
				}
			}
		} catch( Exception e ) { System.out.println( "Error fetching the titles: " + e );	}

		int leftTitleslen = (leftTitles == null ? 0 : leftTitles.length);
		int topTitleslen  = (topTitles  == null ? 0 : topTitles.length);
		int yTitleslen    = (yTitles    == null ? 0 : yTitles.length);

		//---------------------------------------
		// The field titles header rows
		//---------------------------------------

		int theaderCnt = getMaxWidthFor( _tHeader );
		int lheaderCnt = getMaxWidthFor( _lHeader );
		String s;

		int lHeaderSize = _lHeader.size();
		// Line i holds element i of every left-header list; a list shorter than i+1 leaves its
		// cell empty.
		for( int i=0; i<lheaderCnt; i++ ) {

			// Write out spaces up to the left column title headers
			for( int k=0; k<theaderCnt-1; k++ ) dout.write( _delimiter );

			// Write out the left column title headers
			if ( i < leftTitleslen )
				dout.write( leftTitles[ i ]==null?"":leftTitles[ i ] );
			dout.write( _delimiter );

			for ( int j=0; j<lHeaderSize; j++ ) {
				ArrayList<String> headerList = _lHeader.get( j );
				dout.write( _delimiter );
				if ( headerList != null && i < headerList.size() ) {
					dout.write( "\"" );
					s = headerList.get( i );
					dout.write( s==null?"":s );
					dout.write( "\"" );
				}
			}
			dout.newLine();
		}

		//---------------------------------------
		// The field titles row
		//---------------------------------------

		for( int i=0; i<theaderCnt; i++ ) {

			// Write out delimiter up to titles
			if ( i > 0 )
				dout.write( _delimiter );

			// Write out topTitles
			if ( i < topTitleslen ) {
				// Titles past the end of topTitles become empty cells, so this line has theaderCnt
				// cells.
				dout.write( "\"" );
				dout.write( topTitles[ i ]==null?"":topTitles[ i ] );
				dout.write( "\"" );
			}
		}

		// Close titles
		dout.newLine();

		//---------------------------------------
		// The actual data
		//---------------------------------------

		Iterator<ArrayList<String>> theaderIter = _tHeader.iterator();

		// The number of value lines comes from _data row 1, not row 0; shorter rows give empty
		// cells and longer rows are cut. Rows of sizes 0, 4 and 3 give four lines, with row 2's
		// column empty on the last one.
		int dataListLen = _data.size();
		ArrayList<String> item1 = (dataListLen > 1 ? _data.get(1) : null);
		int dataValLen = (item1 != null ? item1.size() : 0);

		for( int ndxVal=0; ndxVal<dataValLen; ndxVal++ ) {

			// ndxVal == index into _data (value)
			ArrayList<String> tentry = null;
			// Top-header entries label value lines in order; once they run out, a line starts with
			// theaderCnt empty cells.
			if( theaderIter.hasNext() ) {
				tentry = theaderIter.next();
			}
			if ( tentry == null )
				tentry = new ArrayList<String>();

			// Pad out
			while( tentry.size() < theaderCnt ) {
				tentry.add( "" );
			}

			// Write out the top header entries for this value row
			boolean first = true;
			for( String thEntry : tentry ) {
				if ( first ) first = false;
				else dout.write( _delimiter );

				if ( thEntry != null ) {
					dout.write( "\"" );
					dout.write( thEntry );
					dout.write( "\"" );
				}
			}

			// Write out the values
			for ( int ndxList=0; ndxList<dataListLen; ndxList++ ) {
				// Every _data row contributes one column, including an empty row 0, which becomes
				// an empty cell on each line.
				ArrayList<String> dataList = _data.get( ndxList );
				String dataVal = (dataList != null && dataList.size() > ndxVal ? dataList.get( ndxVal ) : null);
				dout.write( _delimiter );
				if ( dataVal != null )
					dout.write( dataVal );
			}
			dout.newLine();
		}
	}
	/**
	 * Each header line begins with lheaderCnt-1 cells, filled with left titles on the first line
	 * and empty on later lines. One top title follows, then element whichRow of every top-header
	 * list, quoted. Lines continue until some list lacks element whichRow, so the shortest list
	 * sets the count: lists of sizes 2 and 3 give two lines. With no top-header lists nothing is
	 * written, left titles included.
	 */
	private void emitTopHeader( BufferedWriter dout, int lheaderCnt ) throws IOException {

		String[] leftTitles = null;
		String[] topTitles  = null;
		String[] yTitles    = null;
		try {
			if ( _appSettings != null ) {

				//---------------------------------------
				// Get titles
				//---------------------------------------
				OrderedMap entryMap = _appSettings.getSectionMap( "subPane,type=X2Left" );
				if ( entryMap != null ) {
					leftTitles = RiriSep.separateAtLevel( 3, RiriMap.getParamFrom( entryMap, "columntitles" ) );
				}
				entryMap = _appSettings.getSectionMap( "subPane,type=X1Top" );
				if ( entryMap != null ) {
					topTitles  = RiriSep.separateAtLevel( 3, RiriMap.getParamFrom( entryMap, "columntitles" ) );
				}
				entryMap = _appSettings.getSectionMap( "subPane,type=Y" );
				if ( entryMap != null ) {
					yTitles    = RiriSep.separateAtLevel( 3, RiriMap.getParamFrom( entryMap, "columntitles" ) );
				}
			}
		} catch( Exception e ) { System.out.println( "Error fetching the titles: " + e );	}

		int leftTitleslen = (leftTitles == null ? 0 : leftTitles.length);
		int topTitleslen  = (topTitles  == null ? 0 : topTitles.length);
		int yTitleslen    = (yTitles    == null ? 0 : yTitles.length);

		//--------------------------------------
		// The header information
		//--------------------------------------
		StringBuilder sbHeader = new StringBuilder( "" );

		//--------------------------------------
		// Headers
		//--------------------------------------

		// Write out spaces up to the left column title header line 0
		for( int i=0; i<lheaderCnt-1; i++ ) {
			if ( leftTitleslen > i )
				sbHeader.append( leftTitles[ i ] ).append( _delimiter );
			else
				sbHeader.append( _delimiter );
		}

		// Write out the top header rows
		int whichRow = 0;
		boolean done = false;
		if ( _tHeader == null || _tHeader.size()==0 ) done = true;

		int tHeaderCnt;
		int topTitleIndex = 0;
		String topTitle;
		while( !done ) {

			// Add the topTitle here (only one over a series of tHeaders)
			if( topTitleslen > topTitleIndex )
				topTitle = topTitles[ topTitleIndex ];
			else
				topTitle = "";

			sbHeader.append( topTitle );
			topTitleIndex += 1;

			// Iterate over the tHeaders; the row is dropped once one of them has no data
			tHeaderCnt = _tHeader.size();

			for( int i=0; i<tHeaderCnt; i++ ) {
				ArrayList<String>list = _tHeader.get( i );

				// No data?  We're at the end
				if ( whichRow >= list.size() ) {
					done = true;

				} else {
					// Write out the line from this header
					sbHeader.append( _delimiter );
					if ( list != null && list.size() > 0 ) {
						sbHeader.append( "\"").append( list.get( whichRow )).append( "\"" );
					}
				}
			}
			if ( !done ) {
				dout.write( sbHeader.toString() ); dout.newLine();
				whichRow += 1;
				// Later lines start with plain delimiters; left titles appear only on the first
				// line.
				sbHeader.setLength( 0 );

				//Write out spaces up to the left column headers
				for( int c=0; c<lheaderCnt-1; c++ )
					sbHeader.append( _delimiter );
			}
		}
	}
	/**
	 * Returns the size of the longest inner list, or 0 for an empty outer list; sizes 2, 3 and 1
	 * give 3.
	 */
	private int getMaxWidthFor( ArrayList<ArrayList<String>> list ) {
		int maxWid = 0;
		Iterator<ArrayList<String>> iter = list.iterator();
		while( iter.hasNext()) {
			ArrayList<String> entry = iter.next();
			if ( entry.size() > maxWid ) {
				maxWid = entry.size();
			}
		}
		return maxWid;
	}
	/**
	 * Counts every call but prints only when the text differs from the last one: errors A, A, A, B
	 * print A and B and leave a count of 4, while A, B, A print all three.
	 */
	private void showError( String source, Exception e ) {
		_errCnt++;

		// Only print a message when it differs from the previous one
		String newMsg = e.toString();
		boolean printIt = true;
		if ( _errMsg == null )
			_errMsg = newMsg;
		else {
			if ( _errMsg.equals( newMsg ) )
				printIt = false;
			else
				_errMsg = newMsg;
		}

		if( printIt ) Emit.out( "Error in Datasave_Csv " + source + ": " + e );
	}
	/**
	 * Returns column 1 of the first result row as an int, or defaultValue when there is no row or
	 * anything throws. The result set is closed here, but the statement is left for the caller.
	 */
	public static int getIntValForQuery( Statement sqlStatement, String sqlQuery, int defaultValue ) {
		ResultSet results = null;
		try {
			results = sqlStatement.executeQuery( sqlQuery );
			if ( results.next() ) return results.getInt( 1 );
		} catch( Exception e ) { return defaultValue; }
		finally {
			try { results.close(); } catch( Exception ex ) {}
		}
		return defaultValue;
	}
	/**
	 * Clears each inner list before the outer one, so an inner list still referenced elsewhere is
	 * emptied as well.
	 */
	private void clearList( ArrayList<ArrayList<String>> list ) {
		if ( list == null ) return;
		int len = list.size();
		for( int i=0; i<len; i++ ) {
			ArrayList<String> entry = list.get( i );
			entry.clear();
		}
		list.clear();
	}

	/**
	 * Returns _data[row][col], or null for any index out of range or a null row list.
	 */
	private String getResultData( int rowNdx, int colNdx ) {
		// We expect all is well, but it might not be, check just to ensure we can't cause an exception here
		int rowLen = _data.size();
		if ( rowNdx < rowLen && rowNdx >= 0 ) {
			ArrayList<String> rowList = _data.get( rowNdx );
			int colLen = (rowList == null ? 0 : rowList.size());
			if ( colNdx < colLen && colNdx >= 0 ) {
				return rowList.get( colNdx );
			}
		}
		return null;
	}
	/**
	 * Grows the outer list with empty lists and the chosen row with nulls so [rowNdx][colNdx]
	 * exists, then stores val; negative indexes are ignored. An empty list given (2,1) becomes
	 * [[], [], [null, val]].
	 */
	private void saveDataTo( ArrayList<ArrayList<String>> list, int rowNdx, int colNdx, String val ) {
		if ( rowNdx < 0 || colNdx < 0 ) return;
		while( rowNdx >= list.size() )
			list.add( new ArrayList<String>() );
		ArrayList<String> rowList = list.get( rowNdx );
		while( colNdx >= rowList.size() )
			rowList.add( null );
		rowList.set( colNdx, val );
	}
	/**
	 * Builds colCnt+1 names, the numbers colMin through colMin+colCnt inclusive: colMin 1 and
	 * colCnt 3 give "1" to "4". Returns null without a model.
	 */
	private String[] makeDbColnames() {
		if ( _rowColModel == null ) return null;

		int dbColCnt   = _rowColModel.colCnt();
		int dbColMin   = _rowColModel.colMin();
		int firstDbCol = dbColMin;
		int lastDbCol  = dbColCnt + dbColMin;
		String[] dbColNames = new String[ (lastDbCol - firstDbCol + 1 ) ];
		int j = 0;
		for( int i=firstDbCol; i<=lastDbCol; i++) {
			dbColNames[ j ] = Integer.toString( i );
			j++;
		}
		return dbColNames;
	}
	/**
	 * Same scheme for rows: rowMin 0 and rowCnt 2 give "0", "1" and "2".
	 */
	private String[] makeDbRownames() {
		if ( _rowColModel == null ) return null;

		int dbRowCnt   = _rowColModel.rowCnt();
		int dbRowMin   = _rowColModel.rowMin();
		int _firstDbRow = dbRowMin;
		int lastDbRow  = dbRowCnt + dbRowMin;
		String[] dbRowNames = new String[ (lastDbRow - _firstDbRow + 1) ];
		int j = 0 ;
		for( int i=_firstDbRow; i<=lastDbRow; i++) {
			dbRowNames[ j ] = Integer.toString( i );
			j++;
		}
		return dbRowNames;
	}

	/**
	 * Replaces list with the query result as strings, one inner list per result row and one entry
	 * per result column. A cell that fails to read is reported and stored as null. A failure to
	 * build the SQL is reported and leaves the list empty, while a SQLException from running the
	 * query propagates to saveTo. A null set leaves the list empty.
	 */
	private void dbQuery_Header( RlindaSet rlindaSet, ArrayList<ArrayList<String>> list ) throws SQLException {
		clearList( list );

		if ( rlindaSet == null )
			return;

		Statement sqlStatement = null;
		ResultSet results      = null;

		try {
			String sqlQuery = rlindaSet.toSql(); // May throw Rlinda exception
			sqlStatement    = _sqlConnection.createStatement();
			results         = sqlStatement.executeQuery( sqlQuery ); // may throw sql exception

			// ? Should never be executing null sql
			if ( results == null ) return;

			ResultSetMetaData rsmd = results.getMetaData();
			int rsColCnt = rsmd.getColumnCount();

			int row = 0;
			int col;
			while( results.next()) {
				for( col=0; col<rsColCnt; col++) {
					String val = null;
					try {
						val =  results.getString( col + 1 );
					} catch( Exception e ) { showError( "dbQuery_Header", e ); }

					saveDataTo( list, row, col, val );
				}
				row++;
			}
		} catch( RlindaExecException e ) { showError( "dbQuery_Header. Unable to generate SQL because ", e); }
		finally {
			try { sqlStatement.close(); } catch( Exception ex ) { }
			try { results.close(); } catch( Exception ex ) { }
		}
	}
	/**
	 * Reads the Y query into list, placing each value at the (row, col) given by its visrows and
	 * viscols fields after the offsets; a later value for the same cell overwrites an earlier one.
	 * Per-row failures, and any failure to build or run the query, are reported and skipped, so
	 * this never throws from the query itself.
	 */
	private void dbQuery_Data( RlindaSet rlindaSet, ArrayList<ArrayList<String>> list ) throws SQLException {
		clearList( list );

		//--------------------------------------------------------------
		// Confirm we have a valid rowcolmodel and colct
		//--------------------------------------------------------------

		if ( _rowColModel == null ) return;
		if ( _rowColModel.colCnt()==0 ) return;

		//--------------------------------------------------------------
		// Things that can cause exceptions
		//--------------------------------------------------------------

		if ( rlindaSet == null ) return;
		rlindaSet.removeVisRowsCols();

		Statement sqlStatement  = null;
		ResultSet results   = null;

		try {
			String sqlQuery = rlindaSet.toSql(); // May throw Rlinda exception
			sqlStatement = _sqlConnection.createStatement();
			results  = sqlStatement.executeQuery( sqlQuery ); // May throw sql exception

			// Should never be executing null sql
			if ( results == null ) return;

			ResultSetMetaData rsmd = results.getMetaData();
			int rsColCnt = rsmd.getColumnCount();

			//-------------------------------------
			// Prepare table for the data
			//-------------------------------------

			int colOffset = _rowColModel.colMin();
			int rowOffset = _rowColModel.rowMin();

			//-------------------------------------
			// Determine datanames we need to fetch
			//-------------------------------------

			// Note: this is one based
			int fetchNdxData = DbTableModel_.determineIndexFor( "data",    rlindaSet, false );
			int fetchNdxCols = DbTableModel_.determineIndexFor( "viscols", rlindaSet, false );
			int fetchNdxRows = DbTableModel_.determineIndexFor( "visrows", rlindaSet, false );
			if( fetchNdxData <= 0 ) Emit.out("Y CSV: Unable to determine results fetch index for 'data' entries");
			if( fetchNdxCols <= 0 ) Emit.out("Y CSV: Unable to determine results fetch index for 'column' entries");
			if( fetchNdxRows <= 0 ) Emit.out("Y CSV: Unable to determine results fetch index for 'row' entries");

			int row;
			int col;
			String dbValue;
			int    dbColNdx;
			int    dbRowNdx;

			//------------------------------
			// Emit data
			//------------------------------

			while( results.next()) {
				try {
					// NOTE: Column fetches are 1-based
					dbValue     = ( fetchNdxData > 0 ?  results.getString( fetchNdxData ) : "" );
					dbColNdx    = ( fetchNdxCols > 0 ?  results.getInt(    fetchNdxCols ) : 0 );
					dbRowNdx    = ( fetchNdxRows > 0 ?  results.getInt(    fetchNdxRows ) : 0 );

					// Compute the actual row and column (these are "0-based and normalized")
					row = dbRowNdx - rowOffset + 1;
					// With rowMin 5, database row 5 maps to list row 1 and row 0 stays an empty
					// padding list. A column below colMin, or a row more than one below rowMin,
					// gives a negative index that saveDataTo drops.
					col = dbColNdx - colOffset;

					saveDataTo( list, row, col, dbValue );

				} catch( Exception e ) { showError( "dbQuery_Data", e ); }
			}

		} catch( Exception e ) { showError( "dbQuery_Data. Error creating SQL: ", e); }
		finally {
			try { sqlStatement.close(); } catch( Exception ex ) { };
			try { results.close(); } catch( Exception ex ) { };
		}
	}

	/**
	 * Finds the csv script: the override if set, otherwise the app whose description matches
	 * _viewDescription, falling back to the first app listed. It then takes the T, L and Y rlinda
	 * texts and the settings from it. Failures are reported and end setup early, leaving the query
	 * fields as they were. saveTo passes _sqlConnection, so both connections used here are the
	 * same.
	 */
	private void initializeRlinda( Connection sqlConnection ) {

		//-------------------------------------------------------
		// Fetch the 'csv' definition from the app table
		//-------------------------------------------------------
		RlindaCleanup  csvScriptEntry = null;

		if ( _csvScriptOverride != null ) {
			// Convert to riri, then back to visual ascii (riri needs to be coded, ascii is readable)
			String csvDef = RiriSep.convertAsciiToRiri( _csvScriptOverride );
			csvDef = RiriSep.getVisualAsciiFromRiri( csvDef );
			try {
				csvScriptEntry = new RlindaCleanup( csvDef );
			} catch( Exception ex ) { ; }
			System.out.println( "CSV rlinda override=[" + csvScriptEntry + "]" );

		} else {
			try {
				ArrayList<AppEntry> list          = AvailableAppsDialog.getAppsListFrom( _sqlConnection );
				AppEntry            csvAppEntry   = null;

				if ( list != null ) {

					// Determine which settings to fish out
					for( AppEntry appEntry : list ) {
						// Matching ignores case, and the first matching app wins.
						if ( _viewDescription.equalsIgnoreCase( appEntry.description() ) ) {
							csvAppEntry = appEntry;
							break;
						}
					}

					// No entry found?  Use the first entry
					if ( csvAppEntry == null ) {
						// With an empty app list, csvAppEntry stays null and is still passed to
						// fetchScriptEntryFor.
						if ( list.size() > 0 )
							csvAppEntry = list.get( 0 );
					}

					String csvDef = AppFromDbase.fetchScriptEntryFor( sqlConnection, csvAppEntry, null );
					csvDef = RiriSep.convertAsciiToRiri( csvDef );
					csvDef = RiriSep.getVisualAsciiFromRiri( csvDef );
					if ( csvDef != null ) {
						csvScriptEntry = new RlindaCleanup( csvDef );
						System.out.println( "CSV Definition Entries [" + csvScriptEntry.toString() + "]" );
					}
				}
			} catch( Exception e ) {
				Emit.out( "Error fetching the csv app entry, in RlindaCleanup: " + e );
			}
		}
		//-------------------------------------------------------

		if( csvScriptEntry == null ) {
			Emit.out("No CSV entry information found");
			return;
		}
		String rlindaT = csvScriptEntry.toRiriString_T();
		String rlindaL = csvScriptEntry.toRiriString_L();
		String rlindaY = csvScriptEntry.toRiriString_Y();

		//---------------------------------------------------------------
		// Set raw rlinda sets
		//---------------------------------------------------------------
		// Extract the appSettings which gives us the titles
		_appSettings = csvScriptEntry.getSettings();

		try {
			// Each set is parsed on its own: a parse error is reported and leaves only that field
			// unchanged, so the other queries still run.
			_rlindaSetT = new RlindaSet( RiriSep.convertAsciiToRiri( rlindaT ) );
		} catch ( RlindaParseException e2 ) { Emit.out( e2 ); }

		try {
			_rlindaSetL = new RlindaSet( RiriSep.convertAsciiToRiri( rlindaL ) );
		} catch ( RlindaParseException e2 ) { Emit.out( e2 ); }

		try {
			_rlindaSetY = new RlindaSet( RiriSep.convertAsciiToRiri( rlindaY ) );
		} catch ( RlindaParseException e2 ) { Emit.out( e2 ); }

		// Set Join Style in the Y rlinda
		if ( _rlindaSetY != null )
			_rlindaSetY.requestedJoinStyle( JoinStyle.INNER_WHERE );
	}

	/**
	 * Saves the ritdb file named by the first argument, or a built-in default path, next to itself
	 * with its extension replaced by .csv (or .tsv when doTabs is set), using the transposed
	 * layout. The instance is closed in finally, and a non-zero error count is printed afterwards.
	 */
	public static void main( String args[] ) {
		boolean   transposeOutput = true;
		boolean   doTabs          = false;

		String    delimiter       = ( doTabs ? "\t" : "," );
		String    filename        = args.length > 0 ? args[0] : "/Users/sampleuser/Downloads/sample.ritdb";
		File      ritdbFile       = new File( filename );
		String    fileExt         = ( doTabs ? ".tsv" : ".csv" );
		File      saveFile        = new File( StringManip.stripExtension( filename ) + fileExt );

		System.out.println( "Input file: " + ritdbFile + "\nOutput file: " + saveFile );

		// Rowcolmodel carries present coordinates as to which row col we reside at time of save
		RowColModel rowColModel = new RowColModel( ritdbFile );
		rowColModel.setDbTableName( "ritdb1" );

		Datasave_Csv ds = null;
		try {

			ds = new Datasave_Csv( ritdbFile, rowColModel, null, delimiter, transposeOutput );
			ds.saveTo( saveFile );

		} catch( Exception e ) { e.printStackTrace(); } finally { if ( ds != null ) ds.close(); }

		// Check status
		if ( ds != null && ds._errCnt > 0 )
			System.out.println( "Number of errors generated: " + ds._errCnt );
	}
}
