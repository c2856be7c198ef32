/*
 * Handles database command messages against a JDBC connection that is used as SQLite. parseSmMsgDB
 * takes the first value of an OrderedMap as the command and passes the remaining entries to one
 * handler. Handlers create tables and columns, batch-insert rows, manage indexes and analyze
 * statistics, copy or rename database files, and save or restore files through a GuruMgr. Others
 * reply over Guru system messages, either by broadcasting key/value pairs or by returning query
 * results with the source and destination of the request swapped. Instance fields carry state
 * between calls, including the current database path, the last insert table and the analyze
 * schedule.
 */
package ri.core.dbase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmAttributes;
import ri.core.guru.sm.SmContent;
import ri.core.panel.RiMessageDialog;
import ri.core.rtpanel.datatable.DbaseConnection;
import ri.core.util.Csv;

public class SmDbHandler {
  private String columnType = " NUMERIC";
  private String tableName = null;
  /**
   * Countdown of inserts until the next periodic analyze: parseInsertCommand decrements it once
   * per call and resets it to 300 when it reaches zero; resetdatabase and the analyze command also
   * set it.
   */
  private int analyzeInterval= 3*100;
  /**
   * Cleared by setStats so that later inserts no longer run analyze.
   */
  private boolean enableAnalyze = true;
  /**
   * Progress counter for the analyze schedule in parseInsertCommand; it grows by 10 per insert
   * below 100, then by 100 at each zero of analyzeInterval.
   */
  private int totalParts=0;
  private String _indexName =null;
  private boolean _verbose  = true;
  private long waitTime = 0, t1=0, t2=0, t3=0, t4=0;
  private File _tempDbFile = null;
  /**
   * Table names found by resetdatabase, which are then dropped; the list is cleared at the start
   * of each reset.
   */
  private ArrayList<String> _tableNames = new ArrayList<String>();
  /**
   * Path of the database given to the last parseSmMsgDB call; resetdatabase cleans this file and
   * saveWindow attaches it.
   */
  private String currentDatabase = null;
  /**
   * Holds the prepared insert batch so that it can be executed, cleared and closed after all rows
   * are added.
   */
  private Statement _batchstatement = null;

  public SmDbHandler() {
  }

  /**
   * Replaces each space with an underscore so that an incoming field name can be used as an SQL
   * column name, e.g. "start time" becomes "start_time".
   */
  public static String fixColumnName(String tmpColumnName) {
    tmpColumnName = tmpColumnName.replaceAll(" ","_");
    tmpColumnName = tmpColumnName.replaceAll("","");
    return tmpColumnName;
  }

  /**
   * Dispatches on the lowercased first map value and removes that entry first, so each handler
   * sees only its arguments. An empty command string means an acknowledgement. Returns false for a
   * missing or unknown command. "query" always returns true once doSqlQuery finishes without
   * throwing.
   */
  public boolean parseSmMsgDB(String dbName, Connection sqlConnection, OrderedMap map,
                              GuruSystemMessage sm, boolean verbose) throws SQLException, GuruException {
    currentDatabase = dbName;
    _verbose = verbose;
    String cmd = map.getValueAtAsString(0);
    if (verbose)
      System.out.println("SmDbHandler::Map=" + map);
    if (cmd == null)
      return false;
    cmd = cmd.toLowerCase();
    map.remove(0);

    // parse the command type
    if (cmd.equals("database"))
      return parseDatabaseCommand(sqlConnection, map);
    else if (cmd.equals("definefield"))
      return parseDefineFieldCommand(sqlConnection, map);
    else if (cmd.equals("insert"))
      return parseInsertCommand(sqlConnection, map);
    else if (cmd.equals("broadcast"))
      return parseBroadcastCommand(map);
    else if (cmd.equals(""))
      return parseAckCommand(map, sm);
    else if (cmd.equals("guru"))
      return openDB(map);
    else if (cmd.equals("query")) {
      doSqlQuery(sqlConnection, map, sm);
      return true;
    }
    else
      System.out.println("SmDbHandler.parseSmMsgDB: msg not handled");
    return false;
  }

  /**
   * Runs each branch whose name equalsIgnoreCase the "command" entry. The names are distinct, so
   * at most one branch runs, and the method returns true unless a branch returns early or throws.
   */
  private boolean parseDatabaseCommand(Connection sqlConnection, OrderedMap map) throws SQLException {
    String nm = map.getValueAsString("command").toString();
    if (nm.equalsIgnoreCase("resetdatabase")) {
      analyzeInterval= 3*100;
      totalParts = 0;
      _tableNames.clear();
      try {
        DatabaseMetaData  metaData = sqlConnection.getMetaData();
        ResultSet schemas = metaData.getSchemas();
        // Uses the first schema the metadata reports, or null when there is none, to list the
        // tables that are then dropped.
        String schemaName = schemas.next() ? schemas.getString("TABLE_SCHEM") : null;
        ResultSet tables = metaData.getTables(null, schemaName, "%", new String[] {"TABLE"});
        try {
          while(tables.next()) {
            _tableNames.add(tables.getString(3));
          }
        }
        finally {
          try {schemas.close();} catch (Exception x){}
          try {tables.close();} catch (Exception x){}
        }

      }
      catch (Exception x){
        // ignore it
      }
      System.out.println(">>>ResetDatabase<<<<");
      try{
        String s;
        int num = _tableNames.size();
        for (int i=0;i<num;i++){
          // Drops through the "main" schema name; the loop stops at the first failed drop because
          // the catch is outside it.
          s = "DROP TABLE main."+_tableNames.get(i)+";";
          doExecute(sqlConnection, s);
          if (_verbose) System.out.println("SmDbHandler.executeUpdate("+s+")");

        }
      }catch(Exception x){
        x.printStackTrace();
      }
      sqlConnection.commit();
      try {
        // doCleanup opens its own connection to the file, drops every index and vacuums. The
        // commit before it ends this connection's transaction first.
        doCleanup(new File(this.currentDatabase));
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
    if (nm.equalsIgnoreCase("saveWindow")) {
      // A fixed relative file name; it is deleted and recreated before each save and deleted again
      // by the background thread.
      File file = new File("tmpRitdb2.sqlite");   // todo: make tmp file
      long tt1 = System.currentTimeMillis();
      Connection tableTo = null;

      // make new dbase with matching entities in temp
      try {
        // The caller's SELECT supplies the rows. It runs inside the new database while the current
        // database is attached under the schema name "window", so it can read tables as
        // window.<table>.
        String sql = map.getValueAsStringIgnoreCase("sql");
        // Returning here skips the background save, so no Guru entry is made for an empty request.
        if (sql == null || sql.length() == 0)  // no data to save
          return true;
        file.delete();
        file.createNewFile();
        tableTo = DbaseUtil.doConnectTo("sqlite", null, false, file.getAbsolutePath(), null, null,false);
        // The new table's column order must match the columns produced by the caller's SELECT,
        // because the INSERT gives no column list.
        doExecute(tableTo, "CREATE TABLE ritdb1(sequence integer PRIMARY KEY, entityId integer, indexId integer DEFAULT 0, name TEXT DEFAULT R, value none, value2 TEXT)");
        doExecute(tableTo, "ATTACH '" + currentDatabase + "' AS window;");
        doExecute(tableTo, "INSERT INTO main.ritdb1 " + sql + ";");
        doExecute(tableTo, "DETACH DATABASE window;");
        long tt2 = System.currentTimeMillis();
        System.out.println("SaveWindow action done in "+(tt2-tt1)+" mSec");
      }
      catch (Exception x) {
        System.out.println("Error in SmDbHandler.parseDatabaseCommand: "+x);
        System.out.println("Error in SmDbHandler.parseDatabaseCommand: "+x);
        x.printStackTrace();
      }
      // saveAttributes is a list separated by the 0x1e record separator; KeyValMap builds the Guru
      // save attributes from it.
      String[] saveAttrib = Csv.toArrayIgnoreQuotes(map.getValueAsStringIgnoreCase("saveAttributes"), '\u001e', -1);

      final KeyValMap attribs = new KeyValMap(saveAttrib);
      // Copied into final locals so the anonymous thread can use them. The thread closes the
      // connection only after the file has been read and saved.
      final Connection useTableTo = tableTo;
      // save that file off to guru in a background thread
      new Thread() {
        public void run() {
          InputStream din = null;
          try {
            GuruMgr guru = GuruAccess.instance("local");
            din = new FileInputStream(file);
            // The file is streamed to the local Guru. Closing the stream and deleting the file
            // happen in finally, so the temp file is removed even when the save fails.
            guru.objSave(attribs, din);
          }
          catch (Exception x) {
            System.out.println("Error connecting to local Guru in SmDbHandler: "+x);
          }
          finally {
            try { useTableTo.close(); } catch (Exception x) {}
            try { din.close(); } catch (Exception x){}
            file.delete();
          }

        }
      }.start(); // end thread
  }

    if (nm.equalsIgnoreCase("save")) {
      // save to guru (for later retrieval)
      ResultSet results = null;
      Statement statement = null;
      try {
        statement = sqlConnection.createStatement();
        results = statement.executeQuery("PRAGMA database_list;");  // todo: is this supported in all jdbc impls?
        // this assumes that only one dbase per connection is ever needed... or had.
        // first record should be main
        results.next();
        _tempDbFile = new File(results.getString("file"));
        if (map.getValueAsString("cleanup") != null) {
          doCleanup(_tempDbFile);  // this takes a while
        }
      }
      catch(Exception x) {
        // On failure _tempDbFile is cleared and the method returns before any Guru save is
        // attempted.
        _tempDbFile = null;
        System.out.println("Error in SmDbHandler.parseDatabaseCommand: "+x);
        return true;
      }
      catch(Error x) {
        System.out.println("!!!SmDbHandler java.lang.Error!!!:" + x);
        System.out.println("!!!SmDbHandler java.lang.Error!!!:" + x);
        x.printStackTrace();
        // Shows an error dialog for an Error; execution then continues to the Guru save.
        RiMessageDialog dlg = new RiMessageDialog("ERROR", "java.lang.Error from SmDbHandler:\n" + x, -1, false);
      }
      finally {
        try {results.close();} catch (Exception x){}
        try {statement.close();} catch (Exception x){}
      }


      String[] saveAttrib = Csv.toArrayIgnoreQuotes(map.getValueAsStringIgnoreCase("saveAttributes"), '\u001e', -1);

      final KeyValMap attribs = new KeyValMap(saveAttrib);
      // The database is named to Guru by the srcpath attribute; the content passed to objSave is a
      // one-byte array.
      attribs.put("srcpath", _tempDbFile.getAbsolutePath());

      try {
        // Connects to Guru with an empty host and port "50010" rather than the "local" instance
        // used elsewhere.
        GuruMgr guru = GuruAccess.instance("", "50010");
        guru.objSave(attribs, new byte[1]);
      }
      catch (Exception x) {
        System.out.println("Error connecting to local Guru in SmDbHandler: "+x);
      }

    }

    if (nm.equalsIgnoreCase("saveToGuru")) {
      String[] saveAttrib = Csv.toArrayIgnoreQuotes(map.getValueAsStringIgnoreCase("saveAttributes"), '\u001e', -1);

      final KeyValMap attribs = new KeyValMap(saveAttrib);
      // Unlike "save", the path comes straight from the savePath entry, with no database query or
      // cleanup.
      attribs.put("srcpath", map.getValueAsString("savePath").toString());
      try {
        GuruMgr guru = GuruAccess.instance("", "50010");
        guru.objSave(attribs, new byte[1]);
      }
      catch (Exception x) {
        System.out.println("Error connecting to local Guru in SmDbHandler: "+x);
      }
    }

    if (nm.equalsIgnoreCase("saveFile")) {
      // save to file (for later retrieval)
      String saveDBname = map.getValueAsString("saveAttributes").toString();
      File outFile = new File(saveDBname);
      Statement statement = sqlConnection.createStatement();
      try {
        // The "backup to" statement asks the SQLite driver to write a copy of the open database to
        // the quoted path; cleanup, if asked for, then runs on that copy.
        statement.executeUpdate("backup to \""+ outFile.getAbsolutePath() +"\"");
        try {
          if (map.getValueAsString("cleanup") != null) {
            doCleanup(outFile);  // this takes a while
          }
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        }
      }
      finally {
        try {statement.close();} catch (Exception x){}
      }
    }

    if (nm.equalsIgnoreCase("renameFile")) {
      // doesn't create a useful copy utility (ex no vacuum) but is fast and easy
      String saveDBname = map.getValueAsString("saveAttributes").toString();

      String returnVal = null;
      try {
        // Recovers the file path by stripping the "jdbc:sqlite:" prefix from the connection URL,
        // so this only works for URLs in that form.
        returnVal = sqlConnection.getMetaData().getURL().substring("jdbc:sqlite:".length());
      } catch (SQLException e) {
        e.printStackTrace();
      }

      // disconnect
      sqlConnection.commit();
      // The caller's connection is committed and closed here and remains unusable after the
      // rename.
      sqlConnection.close();

      File old = new File(returnVal);

      // close any other connection still open on the file
      DbaseConnection db = null;
      try {
        // Looks up any DbaseConnection registered for the same file and closes it as well, since
        // the rename needs every handle on the file to be released.
        db = DbaseConnection.get(old);
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (db != null) {
        System.out.println("parseDatabaseCommand is closing dbase connection");
        db.closeup(true);
      }
      System.out.println("parseDatabaseCommand renaming " + old.getAbsolutePath());
      System.out.println("renaming to "+ new File(saveDBname).getAbsolutePath());
      // Prints the boolean result of renameTo; a false result is only logged.
      System.out.println("renamed " + old.renameTo(new File(saveDBname)));
      // todo: reconnect to original file afterwards??
    }

    if (nm.equalsIgnoreCase("createIndex")) {
      String indexName = map.getValueAsString("name").toString()+"_idx";
      // Column names are split on 0x1e and joined with ", ". createIndexes appends " DESC" after
      // the whole list, so fields "a␞b" give the index columns "a, b DESC".
      String [] colIndex = Csv.toArrayIgnoreQuotes(map.getValueAsStringIgnoreCase("fields"),'\u001e',-1);
      StringBuilder indexColumns = new StringBuilder();
      for (int i = 0; i < colIndex.length; i++) {
        if (i>0) {
          indexColumns.append(", ");
        }
        indexColumns.append(colIndex[i]);
      }
      // The index is built on the table named by "tuple" and is called name plus "_idx".
      createIndexes(sqlConnection, map.getValueAsString("tuple").toString(),indexName,indexColumns.toString());
    }

    if (nm.equalsIgnoreCase("dropIndex")) {
      String indexName = map.getValueAsString("name").toString();
      doExecute(sqlConnection, "drop index if exists main."+indexName);
    }

    if (nm.equalsIgnoreCase("setStats")) {
      // Re-analyze existing tables
      // HACK. Create stat1 table manually.
      doExecute(sqlConnection, "create index if not exists entity on ritdb1 (entityID DESC, name DESC)");
      doExecute(sqlConnection, "create index if not exists name on ritdb1 (name, value DESC, indexID)");
      doExecute(sqlConnection, "analyze");
      doExecute(sqlConnection, "insert into sqlite_stat1 (tbl,idx,stat) values ('ritdb1', 'name','7305236 66412 50 4')");
      doExecute(sqlConnection, "insert into sqlite_stat1 (tbl,idx,stat) values ('ritdb1', 'entity','7305236 390 46')");
      // Stops the per-insert analyze schedule so that later inserts do not recompute these
      // statistics.
      enableAnalyze=false;
    }

    if (nm.equalsIgnoreCase("analyze")) {
      // Sets the countdown used by parseInsertCommand; "type" is read only for the log line.
      analyzeInterval= Integer.parseInt(map.getValueAsString("interval").toString());
      System.out.println("SmDbHandler analyze type->"+ map.getValueAsString("type").toString());
    }
    return true;
  }

  /**
   * Removes the namespace entry, which gives the table name, and then walks the remaining entries.
   * A "name" entry creates the table with that column, or adds the column if creation fails. An
   * "index" entry indexes the most recent column.
   */
  private boolean parseDefineFieldCommand(Connection sqlConnection, OrderedMap map) throws SQLException {
    String key, val, tblName;
    int ndx;
    String lastColumn=null;
    ndx = map.getIndexForIgnoreCase("namespace");
    tblName = map.getValueAtAsString(ndx);
    map.remove(ndx);
    ndx=0;
    while(ndx < map.size()) {
      key = map.getKeyAtAsString(ndx);
      if (key==null)
        break;
      //TODO add indexref
      val = map.getValueAtAsString(ndx);
      String primaryKey = "";
      String defaultKey = "";
      // These flags are looked up in the whole map on every step, so a "unique" or "default" entry
      // applies to each column defined in this message.
      if (map.getValueAsString("unique") != null)
        primaryKey = " PRIMARY KEY";
      if (map.getValueAsString("default") != null)
        defaultKey = " DEFAULT " + map.getValueAsString("default");
      // Removes the current entry. Because ndx does not advance, the second remove in each branch
      // removes the entry that followed it.
      map.remove(ndx);  // key
      if (key.equalsIgnoreCase("name")) {
        try {
          // The first column defines a new table. If the table already exists the statement fails,
          // and the catch adds the column with ALTER TABLE instead, without PRIMARY KEY.
          String s = "create table "+tblName+"(" + val + " " + map.getValueAsString("type") + primaryKey + defaultKey + ");";
          if (_verbose) System.out.println("SmDbHandler.executeUpdate("+s+")");
          doExecuteUpdate(sqlConnection, s);
        }
        catch (Exception x) {
          // add new column to table
          String s = "ALTER TABLE "+tblName+" ADD COLUMN " + val + " " + map.getValueAsString("type") + defaultKey + ";";
          Statement statement = null;
          try {
            statement = sqlConnection.createStatement();
            statement.executeUpdate(s);
          }
          finally {
            try {statement.close();} catch (Exception x2){}
          }

          if (_verbose) System.out.println("SmDbHandler.executeUpdate("+s+")");
        }
        lastColumn = val;
        map.remove(ndx);  // val
      }
      else if (key.equalsIgnoreCase("index")) {
        // Index name is the table name joined directly to the last defined column; lastColumn is
        // null if no name entry came first.
        String indexName=tblName+lastColumn;
        createIndexes(sqlConnection, tblName,indexName,lastColumn);
        map.remove(ndx);  // val
      }
      else
        ndx++;
    }
    if (map.size() > 0)
      System.out.println("SmDbHandler Warning. "+ map.size() +" unrecognized Worksheet message(s): "+map);
    return true;
  }

  /**
   * Builds one parameterized INSERT from the "fields" entry, binds each row from the "values"
   * entry, executes all rows as a single batch and commits. Afterwards it may run analyze
   * according to the schedule.
   */
  private boolean parseInsertCommand(Connection sqlConnection, OrderedMap map) throws SQLException {
    analyzeInterval--;
    int ndx = map.getIndexForIgnoreCase("fields");
    String valname = map.getValueAtAsString(ndx);
    String [] fieldEntries = Csv.toArrayIgnoreQuotes(valname,'\u001e',-1);
    String [] colNames = new String[fieldEntries.length];
    for (int i=0; i<fieldEntries.length; i++){
      // Each field is "table.column". The table part goes into the tableName field, so the last
      // field decides the table, and the value carries over to later calls.
      tableName = fieldEntries[i].substring(0,fieldEntries[i].indexOf("."));
      colNames[i] = fixColumnName(fieldEntries[i].substring(fieldEntries[i].indexOf(".") + 1));
    }
    map.remove(ndx);
    ndx = map.getIndexForIgnoreCase("values");
    valname = map.getValueAtAsString(ndx);
    String[] rowEntries = Csv.toArrayIgnoreQuotes(valname,'\u001e',-1);
    // Integer division, so any trailing values that do not fill a whole row are ignored. For
    // example, 7 values for 3 columns give 2 rows and the 7th value is unused.
    int rowCnt = rowEntries.length/colNames.length;
    int colCnt = colNames.length;
    String colStr=null,valStr=null, s=null;
    String sequenceStart = map.getValueAsString("sequence");
    Long sequence = 0L;
    if (sequenceStart != null)
      sequence = Long.parseLong(sequenceStart)*1000L;

    if (tableName != null) {
      StringBuilder tmpCol2 = new StringBuilder();
      StringBuilder tmpVal2 = new StringBuilder();
      for (int j = 0; j < colCnt; j++) {
        tmpCol2.append(colNames[j]+",");
        tmpVal2.append("?,");
      }
      // Drops the trailing comma, e.g. columns a and b give "a,b" and "?,?".
      colStr =tmpCol2.substring(0, tmpCol2.length()-1).toString();
      valStr=tmpVal2.substring(0, tmpVal2.length()-1).toString();
      s = null;
      if (sequenceStart != null)  {
        s = "INSERT INTO " + tableName + " (sequence," + colStr + ") VALUES (?," + valStr + ") " + ";";
      }
      else {
        s = "INSERT INTO " + tableName + " (" + colStr + ") VALUES (" + valStr + ") "+";";
      }
      PreparedStatement batch = null;
      for (int i = 0; i < rowCnt; i++) {
        if (batch == null) {
          batch = sqlConnection.prepareStatement(s);
          _batchstatement = batch;
        }
        int p = 1;
        if (sequenceStart != null)
          batch.setLong(p++, sequence++);
        for (int j = 0; j < colCnt; j++) {
          // An empty value string is bound as SQL NULL rather than an empty text.
          if(rowEntries[i * colCnt + j].length()<1){
            rowEntries[i*colCnt+j]= null;
            batch.setNull(p++, Types.NULL);
          }
          else
            batch.setString(p++, rowEntries[i*colCnt+j]);
        }
        if (_verbose) System.out.println("SmDbHandler.executeUpdate("+s+")");
        batch.addBatch();
      }
      // todo: execute batch  automatically for large datastructures
      if (_batchstatement != null) {
        // All rows go to the database in one executeBatch followed by one commit.
        _batchstatement.executeBatch();
        sqlConnection.commit();
        try {
          _batchstatement.clearBatch();
        }
        finally {
          try {_batchstatement.close();} catch(Exception x){}
          _batchstatement = null;
        }
      }
    }
    else{
      System.out.println("Error. SmDbHandler got insert with no table name");
    }
    // Schedule: while totalParts is under 100, each insert runs analyze and adds 10, which covers
    // the first 10 inserts. After that, analyze runs whenever the countdown hits zero, every 300
    // inserts, while totalParts ≤ 900, and again only at exactly 2500 or 5000. Each zero adds 100
    // to totalParts.
    if(enableAnalyze){
      if(totalParts< 100){
        doExecute(sqlConnection, "analyze");
        totalParts+= 10;
      }
      if(analyzeInterval==0) {
        if(totalParts<=900){
        doExecute(sqlConnection, "analyze");
        }
        if(totalParts==2500){
          doExecute(sqlConnection, "analyze");
        }
        if(totalParts==5000){
          doExecute(sqlConnection, "analyze");
        }
        totalParts += 100;
        analyzeInterval=300;
      }
    }
    return true;
  }

  /**
   * Runs one statement and then always commits and closes it, even after a failure. Errors from
   * the commit or the close are swallowed, so only the statement's own SQLException reaches the
   * caller.
   */
  public static boolean doExecute(Connection sqlConnection, String sql) throws SQLException {
    Statement statement = null;
    try {
      statement = sqlConnection.createStatement();
      return statement.execute(sql);
    }
    finally {
      try {
        sqlConnection.commit();
        statement.close();
      } catch(Exception x) {}
    }
  }

    /**
     * Same commit-and-close pattern as doExecute, but returns the update count.
     */
    public static int doExecuteUpdate(Connection sqlConnection, String sql) throws SQLException {
    Statement statement = null;
    try {
      statement = sqlConnection.createStatement();
      return statement.executeUpdate(sql);
    }
    finally {
      try {
        sqlConnection.commit();
        statement.close();
      }
      catch(Exception x) {}
    }
  }


  /**
   * system message handling
   */

  private boolean parseBroadcastCommand(OrderedMap map) {
    String channelName = map.getValueAsStringIgnoreCase("bChannel");
    map.remove("bChannel");
    if (channelName == null)
      return true;
    SmContent smc = new SmContent();
    smc.newMsg();
    String key, arg;
    for (int i=0, cnt=map.size(); i<cnt; i++) {
      key = map.getKeyAtAsString(i);
      arg = map.getValueAtAsString(i);
      if (key!= null && arg!=null)
        smc.addSubMsg(key+"="+arg, false);
      else if (arg!= null)
        smc.addSubMsg(arg, false);
    }
    GuruSystemMessage smSend = new GuruSystemMessage("00000000", null, channelName, smc);
    try {
      GuruMgr guru = GuruAccess.instance("local"); // this should use an exisiting Guru instance
      guru.systemMessageBroadcast(smSend);
      // Pauses 15 ms after each broadcast; the pause is skipped if the broadcast throws.
      TimeUnit.MILLISECONDS.sleep(15);
    }
    catch (Exception x) {
      System.out.println("Exception in SmDbHandler.parseBroadcastCommand: "+x);
    }
    return true;
  }

  /**
   * Replies to the sender of sm on the "aChannel" channel. The first sub-message is the "aHandler"
   * value, followed by the remaining entries formatted as in parseBroadcastCommand.
   */
  private boolean parseAckCommand(OrderedMap map, GuruSystemMessage sm) {
    // This is essentially a remote CMDEXEC from something with a locahandler.
    String channelName = map.getValueAsStringIgnoreCase("aChannel");
    String handlerName = map.getValueAsStringIgnoreCase("aHandler");
    map.remove("aChannel");
    map.remove("aHandler");
    if (channelName == null)
      return true;
    SmContent smc = new SmContent();
    smc.newMsg();
    String key, arg;
    smc.addSubMsg(handlerName, false);
    for (int i=0, cnt=map.size(); i<cnt; i++) {
      key = map.getKeyAtAsString(i);
      arg = map.getValueAtAsString(i);
      if (key!= null && arg!=null)
        smc.addSubMsg(key+"="+arg, false);
      else if (arg!= null)
        smc.addSubMsg(arg, false);
    }
    // have to reverse the src/dst of the message
    SmAttributes header   = sm.getAttributes();
    // The incoming destination becomes the reply's source and the incoming source becomes its
    // destination; the message id is kept so the reply matches the request.
    String smSrc          = header.getSmDstSepBy('\u001e');
    String smDst          = header.getSmSrcSepBy('\u001e');
    String src            = "";
    String msgId          = header.getMsgId();
    SmAttributes sendHeader = new SmAttributes(smDst, smSrc, src, msgId);
    GuruSystemMessage smSend = new GuruSystemMessage(sendHeader, channelName, smc);
    try {
      GuruMgr guru = GuruAccess.instance("local");
      guru.systemMessageBroadcast(smSend);
    }
    catch (Exception x) {
      System.out.println("Exception in SmDbHandler.parseAckCommand: "+x);
    }
    return true;
  }
                                                    
  /**
   * Returns at once and does the work in a new thread. That thread reads query and srcPath from
   * the same map, retrieves the stored bytes from Guru and writes them to srcPath.
   */
  private boolean openDB(OrderedMap map) {
    // thread this stuff as it waits
    new Thread() {
      public void run() {
        String query=map.getValueAsStringIgnoreCase("query");
        map.remove("query");
        map.remove("channel");
        map.remove("type");
        GuruMgr guru = null;
        Query quid = new Query(query, -1);
        System.out.println("SmDbHandler.openOnDB() query=" + quid);
        try {
          if (guru == null){
            try{
              guru = GuruAccess.instance();
            }catch (Exception x){System.out.println("Error connecting to guru in SmDbHandler.openDB: "+x);}
          }
          String newDbName = map.getValueAsStringIgnoreCase("srcPath");
          System.out.println("SmDbHandler.openOnDB() newDbName=" + newDbName);
          map.remove("srcPath");

          // A failed Guru connection leaves guru null, so this call throws and is reported by the
          // outer catch; no file is written in that case.
          byte[] dbFile = guru.localObjectRetrieve(quid);
          System.out.println("SmDbHandler.openOnDB() dbsize=" + dbFile.length);
          // todo: diff between create file from guru and save from db
          try {
            FileOutputStream out = new FileOutputStream(newDbName);
            out.write(dbFile);
            out.flush();
            out.close();
          } catch (IOException ex) {
            System.out.println("SmDbHandler.openDB() Error writing file: " + ex);
          }
        }
        catch (Exception x){
          System.out.println("Exception in SmDbHandler.dbOpen: "+x);
        } 
      }
    }.start();
    return true;
  }

  /**
   * Echoes the request's message text back on the request's own channel, with source and
   * destination swapped as in parseAckCommand.
   */
  private boolean subscribeCommand(GuruSystemMessage sm) throws SQLException {
    SmContent smc = new SmContent();
    smc.newMsg();
    smc.addSubMsg(sm.getMessagesAsString(), false);
    System.out.println("SmDbHandler subscribeCommand sm="+sm);
    // have to reverse the src/dst of the message
    SmAttributes header = sm.getAttributes();
    String smSrc = header.getSmDstSepBy('\u001e');
    String smDst = header.getSmSrcSepBy('\u001e');
    String src = "";
    String msgId = header.getMsgId();
    SmAttributes sendHeader = new SmAttributes(smDst, smSrc, src, msgId);
    GuruSystemMessage smSend = new GuruSystemMessage(sendHeader, sm.getChannelAsString(), smc);
    try {
      GuruMgr guru = GuruAccess.instance("local");
      guru.systemMessageBroadcast(smSend);
    }
    catch (Exception x) {
      System.out.println("Exception in SmDbHandler.QueryCommand: "+x);
    }
    return true;
  }

  /**
   * local utilities
  */

  private void createIndexes(Connection sqlConnection, String tblName, String indexName, String column) throws SQLException {
    doExecute(sqlConnection, "drop index if exists main."+indexName);
    doExecute(sqlConnection, "create index if not exists main."+indexName+" ON "+tblName+" ("+column+" DESC);");
    doExecute(sqlConnection, "REINDEX main."+indexName);
    _indexName =indexName;
  }

  /**
   * Reads the file with a single read call into a buffer of the file's length; a short read is
   * only warned about. Returns null if anything throws.
   */
  private static byte[] readIn(File f) {
    BufferedInputStream din = null;
    try {
      byte[] data = null;
      din  = new BufferedInputStream(new FileInputStream(f));
      int expLen = (int)f.length();
      data = new byte[expLen];
      int len = din.read(data);
      if (len!= expLen)
        System.out.println("Warning. Reading in file '"+f.getAbsolutePath()+"' expected "+expLen+
                           " bytes but got "+len);
      return data;
    }
    catch (Exception x) {
    }
    finally {
      try { din.close();} catch (Exception x) {}
    }
    return null;
  }

  /**
   * Integer-divides by 100000 before rounding, then divides by 10, so the fraction is truncated.
   * For example, 123456789 gives 1234, then 123.4.
   */
  public static String fmtTime(long nSec) {
    return Double.toString(((double)Math.round(nSec/100000))/10);
  }

  /**
   * Runs the "sql" SELECT and sends all rows back as one sub-message. Each row starts with 0x1e
   * and each column value with 0x1f, and a NULL becomes an empty string. Two rows (a,b) and
   * (c,null) give "␞␟a␟b␞␟c␟".
   */
  private void doSqlQuery(Connection sqlConnection, OrderedMap map, GuruSystemMessage sm) throws SQLException, GuruException {
    String sql = map.getValueAsStringIgnoreCase("sql");
    if (sql == null || sql.length() == 0)  // no data to select
      return;
    Statement statement = sqlConnection.createStatement();
    SmContent smcResp = new SmContent();
    StringBuilder resultsString = new StringBuilder();
    try {
      ResultSet resultSet = statement.executeQuery(sql);
      ResultSetMetaData rsmd = resultSet.getMetaData();
      int colCnt = rsmd.getColumnCount();
      smcResp.newMsg();
      resultsString.append("");
      while (resultSet.next()) {
        resultsString.append('\u001e');
        for (int i = 1;i <= colCnt; i++) {
          resultsString.append('\u001f');
          // todo: you might want to make these resulsets on the preferencesserver.. but we want them stored in database if you use sql or similar format. otherwise just as table lookups
          String value = resultSet.getString(i);
          resultsString.append(value == null ? "" : value);
        }
      }
    }
    finally {
      statement.close();   // 'resultset' is closed as well
      sqlConnection.commit();   // ends the read, which would lock out the file's other connections
    }
    smcResp.addSubMsg(resultsString.toString(), false);
    System.out.println("doSqlQuery rs: "+ printWithSeps(smcResp.toString().getBytes()));
    SmAttributes header = sm.getAttributes();
    String smSrc = header.getSmDstSepBy('\u001e');
    String smDst = header.getSmSrcSepBy('\u001e');
    String src = "";
    String msgId = "nil";
    // The reply goes to the channel named by the last entry in the request's source list; an empty
    // list would make the index -1 and throw.
    int cnt = header.getSmSrcAsArray().length;
    SmAttributes sendHeader = new SmAttributes(smDst, smSrc, src, msgId);

    GuruSystemMessage smSend = new GuruSystemMessage(sendHeader, header.getSmSrcAsArray()[cnt-1], smcResp);
    try {
      GuruMgr guru = GuruAccess.instance("local");
      guru.systemMessageBroadcast(smSend);
    }
    catch (Exception x) {
      System.out.println("Exception in SmDbHandler.QueryCommand: "+x);
    }
  }

  /**
   * Works on a copy, so the caller's bytes are unchanged. Separator bytes 28–31 become ^ + ~ ` and
   * zero bytes become ?, which makes the message structure readable in logs.
   */
  public static String printWithSeps(byte[] bytes) {
    if (bytes == null)
      return " null ";
    byte[] buffer = bytes.clone();
    for (int i=0; i<buffer.length; i++) {
      if (buffer[i] == 28)
        buffer[i] = '^';
      if (buffer[i] == 29)
        buffer[i] = '+';
      if (buffer[i] == 30)
        buffer[i] = '~';
      if (buffer[i] == 31)
        buffer[i] = '`';
      if (buffer[i] == 0)
        buffer[i] = '?';
    }
    return new String(buffer);
  }

  /**
   * Uses a separate connection to the file. Index names are collected first and dropped only after
   * the query finishes. The vacuum that follows rebuilds the file without them, which can take a
   * long time on large databases.
   */
  private void doCleanup(File dbaseFile) throws SQLException, ClassNotFoundException {
    Connection conn = DialogSqliteConnect.doConnectTo(dbaseFile.getAbsolutePath(), false);
    Statement statement = conn.createStatement();

    ResultSet results = null;
    try {
      // create an array
      ArrayList<String> indexes = new ArrayList<String>();

      // sqlite-specfic query to find indexes
      results = statement.executeQuery("SELECT name FROM sqlite_master WHERE type == 'index'");
      while (results.next()) {
        indexes.add(results.getString(1));
      }
      for (String nm : indexes)
        statement.executeUpdate("drop index "+ nm);
      statement.execute("vacuum");
    }
    finally {
      try{results.close();} catch (Exception x) {}
      try{statement.close();} catch (Exception x) {}
     try{conn.close();} catch (Exception x) {}
    }
  }

}
