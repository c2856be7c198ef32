package ri.core.dbase;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;

import ri.core.panel.Emit;

/**
 * <p>Various handy SQL-related methods.</p>
 */
public class DbaseUtil {

   private DbaseUtil() {
	   ;
   }
   
   /**
    * <p>Check the 'os.name' property and, if it starts with 'os' (ignoring case),
    * change the Sqlite native library path and name: org.sqlite.lib.path is
    * set to '.' and org.sqlite.lib.name is set to "lsqlite.dll".</p>
    */
   private static void doSpecialSqlitePrep() {
	   
	   String osname = System.getProperty("os.name");
	   if (osname == null)
		   return;
	   
	   // Only an 'os.name' beginning with "os" (any case) gets the property override; every other
	   // platform returns here and leaves the org.sqlite.lib.* properties as they were.
	   if (!osname.toLowerCase().startsWith("os"))
		   return;
	    
	   // Update the org.sqlite.lib.* property values
	   
	   String sqliteNativeLibPath = "."; // native library expected in the current directory
	   String sqliteNativeLibName = "lsqlite.dll";
	   
	   String origNativeLibPath = System.getProperty("org.sqlite.lib.path");
	   // The constant is trimmed and compared case-insensitively, so a path differing only in case
	   // or surrounding spaces is kept. A null original never matches, so the property is always
	   // set when unset.
	   if (!sqliteNativeLibPath.trim().equalsIgnoreCase(origNativeLibPath)) {
		   System.setProperty("org.sqlite.lib.path", sqliteNativeLibPath);
		   Emit.out("Sqlite Native Library Path (org.sqlite.lib.path) changed to " + sqliteNativeLibPath + " (was " + origNativeLibPath + ")");
	   }

	   String origNativeLibName = System.getProperty("org.sqlite.lib.name");
	   if (!sqliteNativeLibName.equalsIgnoreCase(origNativeLibName)) {
		   System.setProperty("org.sqlite.lib.name", sqliteNativeLibName);
		   Emit.out("Sqlite Native Library Name (org.sqlite.lib.name) changed to " + sqliteNativeLibName + " (was " + origNativeLibName + ")");
		   
	   }
   }
	   
   /**
    * <p>Connect to a sqlite database named 'dbName'. If 'dbName' is null or
    * empty, then an empty (temporary?) database will be generated.</p>
    * 
    * @param dbName    sqlite database name, typically just name of file e.g. "catfe.sqlite".
    *                  To create a temporary or in-memory database, pass in null or
    *                  empty string.
    * @param verbose   if true, emit some info about type of database driver and
    *                  and connection string ("jdbc:sqlite:dbName").
    * 
    * @return a Connection to the database
    */
   public static Connection doConnectToSqlite(String dbName, boolean verbose) throws SQLException, ClassNotFoundException {
      
	   // Null becomes "", so the URL is then just "jdbc:sqlite:" with nothing after the colon.
	   dbName = dbName == null ? "" : dbName.trim();

	   // Ensure sqlite native library specified correctly, etc
	   doSpecialSqlitePrep();
	   
      String jdbcClassName = "org.sqlite.JDBC";
      Class.forName(jdbcClassName);
      String connectTo = "jdbc:sqlite:" + dbName;
      if (verbose)
         Emit.out("Connect using: '" + connectTo + "' (driver=" + jdbcClassName + ")");
      return DriverManager.getConnection(connectTo);
   }

   /**
    * 
    * 
    * @param dbName
    * @param verbose
    * @return a connection (with no username and no password)
    */
   public static Connection doConnectToAccess(String dbName, boolean verbose) throws SQLException, ClassNotFoundException {
      dbName = dbName == null ? "" : dbName.trim();
      String jdbcClassName = "sun.java.odbc.JdbcOdbcDriver";
      Class.forName(jdbcClassName);
      String connectTo = "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)}; DBQ=" + dbName;
      if (verbose)
         Emit.out("Connect using: '" + connectTo + "' (driver=" + jdbcClassName + ")");
      return DriverManager.getConnection(connectTo);
   }
   
   /**
    * <p>Connect to a dbase of the given 'jdbcType' (e.g. "sqlite", "Access", "hsqldb",
    * etc.) and the given 'dbName'.</p>
    * 
    * <p>If 'jdbcType' is "Access" then format of jdbc/odbc connection string is 
    * "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)}; DBQ=<dbase-name>".</p>
    * 
    * <p>Otherwise, a JDBC connection of the form 'jdbc:<jdbcType>:
    * <connect-string>" is created and attempted.</p>
    * 
    * 
    * @param jdbcType if not one of the known types, treated as the jdbc driver
    *                 class name.
    * @param ip e.g. "127.0.0.1"
    * @param isNonSqliteFile if true and no 'ip' is given, a "file:" prefix is used
    * @param dbName
    * @param login
    * @param pwd
    * @param verbose
    * @return a connection (with login and password if either is given)
    */
   public static Connection doConnectTo(String jdbcType, String ip, boolean isNonSqliteFile,
		      String dbName, String login, String pwd, boolean verbose)
		         throws SQLException, ClassNotFoundException {

	   // Checked before the null normalization below; equalsIgnoreCase on the literal tolerates a
	   // null jdbcType.
	   if ("Access".equalsIgnoreCase(jdbcType))
		   return doConnectToAccess(dbName, verbose);
	   
	   jdbcType = (jdbcType == null) ? "" : jdbcType.trim();
	   ip = (ip == null) ? "" : ip.trim();
	   dbName = (dbName == null) ? "" : dbName.trim();
	   login = (login == null) ? "" : login.trim();
	   pwd = (pwd == null) ? "" : pwd.trim();

	   // Setup JDBC Driver
	   
	   String jdbcClassName = null;
	   if (jdbcType.equalsIgnoreCase("postgresql"))
		   jdbcClassName = "org.postgresql.Driver";
	   else if (jdbcType.equalsIgnoreCase("db2"))
		   jdbcClassName = "COM.ibm.db2.jdbc.net.DB2Driver";
	   else if (jdbcType.equalsIgnoreCase("sqlite")) {
		   
           // Ensure sqlite native library configured correctly, etc
		   doSpecialSqlitePrep();
		   
		   jdbcClassName = "org.sqlite.JDBC";
	   }
	   else if (jdbcType.equalsIgnoreCase("hsqldb"))
		   jdbcClassName = "org.hsqldb.jdbcDriver";
	   else
		   jdbcClassName = jdbcType;

	   Class.forName(jdbcClassName);
	   
	   StringBuilder connectTo = new StringBuilder();
	   connectTo.append("jdbc:");
	   connectTo.append(jdbcType); // e.g. 'postgresql' or 'sqlite'
	   connectTo.append(":");
	   
	   if (ip != null && ip.length() > 0) {
		   connectTo.append("//");
		   connectTo.append(ip);
		   connectTo.append('/');
	   }
	   else if (isNonSqliteFile)
		   connectTo.append("file:");
	   
	   connectTo.append(dbName); // e.g. dbase name
	   
	   boolean hasLogin = (login != null) && (login.length() > 0);
	   boolean hasPwd   = (pwd != null) && (pwd.length() > 0);
      
	   if (verbose)
		   Emit.out("Connect using: '" + connectTo + "' (driver=" + jdbcClassName + ")");
	   
	   // Credentials are sent only if at least one of them is non-empty. A missing one is then
	   // passed as "" rather than null.
	   if (!hasLogin && !hasPwd)
		   return DriverManager.getConnection(connectTo.toString());
	   
	   return DriverManager.getConnection(connectTo.toString(), login, pwd);
   }

   /**
    * <p>Generate the results of the given SQL query; perhaps include
    * a message.</p>
    * 
    * @param msg
    * @param sqlStatement
    * @param sqlQuery
    */
   public static void showResultsOfQuery(String msg, Statement sqlStatement, String sqlQuery) {
      Emit.out("--------------------------------");
      // Printed without a newline so the " Query:" text follows on the same line.
      if (msg != null)
         Emit.outNoCr(msg);
      
      Emit.out(" Query: [" + sqlQuery + "]:");
      ResultSet resultSet = null;
      try {
	     resultSet = sqlStatement.executeQuery(sqlQuery);
	  
	     ResultSetMetaData rsmd = resultSet.getMetaData();
	     int colCnt = rsmd.getColumnCount();
	     Emit.outNoCr("-->" + colCnt + " columns:");
	     // JDBC columns are 1-based; colCnt itself is included.
	     for (int i = 1; i <= colCnt; i++)
	        Emit.outNoCr("\t" + rsmd.getColumnName(i));
	     Emit.out("");

	     while (resultSet.next()) {
	        for (int col = 1; col <= colCnt; col++)
	           Emit.outNoCr("\t" + resultSet.getString(col));
	        
	        Emit.out("");
	     }
	     
	     Emit.out("--------------------------------");
       }
       catch (SQLException ex0) {
         Emit.out("Error in " + DbaseUtil.class.getName() + ".showResultsOfQuery(): Unable to perform query [" + sqlQuery + "] because: " + ex0);
         ex0.printStackTrace();
       }
       finally {
    	   // resultSet is still null if executeQuery failed; the resulting exception is swallowed
    	   // here. The Statement is not closed, so the caller keeps ownership of it.
    	   try { resultSet.close(); } catch (Exception ignore) {}
       }
   }
   
   public static void showResultsOfQuery(String msg, Connection sqlConnection, String sqlQuery) {
      Statement sqlStatement = null;
      try {
    	  sqlStatement = sqlConnection.createStatement();
      }
      catch (SQLException ex) {
         Emit.out("Error in " + DbaseUtil.class.getName() + ".showResultsOfQuery(): Unable to create a dbase 'statement' (for query [" + sqlQuery + "]): " + ex);
      }
      // If no statement could be created, the error is only logged and the query is never run.
      if (sqlStatement != null) {
         showResultsOfQuery(msg, sqlStatement, sqlQuery);
         try { sqlStatement.close(); } catch (Exception ignore) {}
      }
   }
   
   /**
    * <p>Execute the given SQL 'prep' statement and commit to dbase.</p>
    */
   public static void emitBatch(Connection sqlConnection, PreparedStatement prep) throws SQLException {
      
      // Batch failures are logged and rethrown, so the commit below is skipped.
      try {
    	  prep.executeBatch();
      }
      catch (SQLException e) {
    	  Emit.err("Error executing batch command: " + e);
    	  Emit.err("   PREP=[" + prep.toString() + "]");
    	  e.printStackTrace();
    	  throw e;
      }
      // A null connection skips the commit; the batch is still executed.
      if (sqlConnection != null)
         sqlConnection.commit();
   }
   
   /**
    * Remove given dbase table.
    */
   public static void dropTable(Connection sqlConnection, String tableName) {
	   Statement statement = null;
	   try {
		   statement = sqlConnection.createStatement();
		   statement.executeUpdate("drop table if exists " + tableName);
	   } catch (Exception e) {
         Emit.err("Error removing database table '" + tableName + "': " + e);
      }
	   finally {
		   // statement is null if createStatement failed; that case is absorbed by the catch.
		   try { statement.close(); } catch (Exception ignore) {}
	   }
   }
   
   /**
    * Ensure the given table is created & has at least the given column.
    * 
    * @param tableName
    * @param colName
    */
   public static void ensureHasDbaseTable(Connection sqlConnection, String tableName, String colName) {
	   Statement statement = null;
	   try {
		   statement = sqlConnection.createStatement();
		   statement.executeUpdate("create table if not exists " + tableName +
	                             " (" + colName + ");");
      } catch (Exception e) {
         Emit.err("Error setting up database table '" + tableName + "': " + e);
      }
	   finally {
		   try { statement.close(); } catch (Exception ignore) {}
	   }
   }
   
   /**
    * Ensure the given table or columns is created & has at least those columns.
    * 
    * @param tableName
    * @param colNames
    */
   public static void ensureHasDbaseTable(Connection sqlConnection, String tableName, String[] colNames) {
	   StringBuilder sb = new StringBuilder();
	   boolean firstOne = true;
	   // Names are joined with commas as given, e.g. {"a","b"} gives "create table if not exists T
	   // (a,b);". An empty array gives "()".
	   for (String nm: colNames) {
		   if (firstOne)
			   firstOne = false;
		   else
			   sb.append(',');

		   sb.append(nm);
	   }
	   Statement statement = null;
	   try {
		   statement = sqlConnection.createStatement();
		   statement.executeUpdate("create table if not exists " + tableName +
	                             " (" + sb.toString() + ");");
      } catch (Exception e) {
         Emit.err("Error setting up database table '" + tableName + "': " + e);
      }
	   finally {
		   try { statement.close(); } catch (Exception ignore) {}
	   }
   }
   
   /**
    * Update given cache of column names.
    * 
    * @param tableName
    * @param colNamesCache
    */
   public static void updateColumnnamesCache(
		   Connection sqlConnection, String tableName, HashSet<String> colNamesCache) {
      ResultSet resultSet = null;
      // Cleared first, so on any failure the cache holds only the names read before it.
      colNamesCache.clear();
      try {
         DatabaseMetaData metaData = sqlConnection.getMetaData();
         // The table name is passed as a metadata pattern, so "_" and "%" in it act as wildcards.
         resultSet = metaData.getColumns(null, null, tableName, null);
         while (resultSet.next()) {
            // Column 4 of DatabaseMetaData.getColumns is COLUMN_NAME.
            String colName = resultSet.getString(4);
            colNamesCache.add(colName);
         }
      } catch (Exception e) {
         Emit.err("Error updating column names cache for '" + tableName + "': " + e);
      }
      finally {
    	  try { resultSet.close(); } catch (Exception ignore) {}
      }
   }
   
   /**
    * <p>Generate array list of table names for given connection..</p>
    * 
    * @return list of table names (or null if the connection is null)
    */
   public static ArrayList<String> getDbTableNames(Connection sqlConnection) {
      if (sqlConnection == null)
         return null;
      
      ArrayList<String> tableNames = new ArrayList<String>();
      ResultSet rs = null;
      try {
         DatabaseMetaData md = sqlConnection.getMetaData();
         
         // Specify the type of object; in this case we want tables
         String[] types = { "TABLE" };
         rs = md.getTables(null, null, null, types);

         // Get the table names
         while (rs.next()) {
            // Column 3 of DatabaseMetaData.getTables is TABLE_NAME.
            String tableName = rs.getString(3);
            tableNames.add(tableName);
         }
         rs.close();
      } catch (Exception e) {
         Emit.err("Error getting database table names: " + e);
      }
      finally {
         try { rs.close(); } catch (Exception ignore) {}
      }
      
      return tableNames;
    }
   
   /**
    * Generate comma-separated list of all column names
    * present in the given table.
    * 
    * @param sqlConnection
    * @param tableName
    * @return comma-separated list of column names
    */
   public static String getColumnsFor(Connection sqlConnection, String tableName) throws SQLException {
      // A null connection gives "" here, while getColumnsListFor gives null and getColumnCount
      // gives 0.
      if (sqlConnection == null)
         return "";

      DatabaseMetaData metaData = sqlConnection.getMetaData();
      ResultSet resultSet = null;
      StringBuilder sb = new StringBuilder();
      try {
         resultSet = metaData.getColumns(null, null, tableName, null);
         boolean first = true;
         while (resultSet.next()) {
            String colName = resultSet.getString(4);
            // Commas inside a name become ';' so that splitting the result on ',' gives one entry
            // per column. For example, a column "a,b" is returned as "a;b".
            if (colName.indexOf(',') >= 0)
            	colName = colName.replaceAll(",", ";");
            if (first)
               first = false;
            else
               sb.append(",");
            sb.append(colName);
         }
      }
      finally {
    	  try { resultSet.close(); } catch (Exception ignore) {}
      }
      return sb.toString();
   }
   
   /**
    * Generate array list of all column names
    * present in the given table.
    * 
    * @param sqlConnection
    * @param tableName
    * @return list of column names
    */
   public static ArrayList<String> getColumnsListFor(Connection sqlConnection, String tableName) throws SQLException {
      if (sqlConnection == null)
         return null;

      DatabaseMetaData metaData = sqlConnection.getMetaData();
      ResultSet resultSet = null;
      ArrayList<String> list = new ArrayList<String>();
      try {
         resultSet = metaData.getColumns(null, null, tableName, null);
         while (resultSet.next()) {
            String colName = resultSet.getString(4);
            list.add(colName);
         }
      } finally {
    	  try { resultSet.close(); } catch (Exception ignore) {}
      }
      
      return list;
   }
   
   /**
    * Return number of columns in the given table.
    * 
    * @param sqlConnection
    * @param tableName
    * @return number of columns
    */
   public static int getColumnCount(Connection sqlConnection, String tableName) throws SQLException {
      if (sqlConnection == null)
         return 0;

      int colCnt = 0;
      DatabaseMetaData metaData = sqlConnection.getMetaData();
      ResultSet resultSet = null;
      try {
         resultSet = metaData.getColumns(null, null, tableName, null);
         while (resultSet.next())
        	 colCnt++;
      } finally {
    	  try { resultSet.close(); } catch (Exception ignore) {}
      }
      
      return colCnt;
   }
   
   /**
    * Ensure given dbase table has the specified field names (create 
    * extra columns as necessary).
    */
   public static void ensureHaveDbaseColumns(Connection sqlConnection, String tableName,
		                                     HashSet<String> colNamesCache,
		                                     String[] columnNames) throws SQLException {
	   
	  if (sqlConnection == null) {
		 Emit.out(" no database connection");
		 return;
	  }
	  
      ArrayList<String> newColNames = null;
      // A null columnNames is treated as empty; colNamesCache must be non-null.
      int cnt = (columnNames == null) ? 0 : columnNames.length;
      for (int i = 0; i < cnt; i++)
         if (!colNamesCache.contains(columnNames[i])) {
            if (newColNames == null)
               newColNames = new ArrayList<String>();
            newColNames.add(columnNames[i]);
            // The cache is updated before the ALTER runs, so a name whose ALTER fails stays cached
            // and is not retried on later calls. This also makes a repeated name within
            // columnNames be added only once.
            colNamesCache.add(columnNames[i]);
         }

      if (newColNames == null)
         return;  // no new fields --> ok
      cnt = newColNames.size();
      if (cnt == 0)
         return;
      
      Statement statement = null;
      try {
         statement = sqlConnection.createStatement();
         for (int i = 0; i < cnt; i++) {
            String colName = newColNames.get(i);

            // Each column gets its own try, so one failing ALTER does not stop the rest.
            try {
               // The column name is double-quoted so names with spaces or reserved words work; the
               // table name is inserted as is.
               statement.executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN \"" + colName + "\";");
             } catch (SQLException sqlE) {
               if (sqlE.toString().indexOf("duplicate column") >= 0) {
            	   ;
               }
               Emit.err(" adding column: " + sqlE);
            }
         }
      } finally {
    	  try { statement.close(); } catch (Exception ignore) {}
      }
   }
   
   public static String createPreparedStatementFor(String tableName, String[] fields, ArrayList<String> addtlFields) {
      // There is no column list, so the placeholder count must equal the table's column count. For
      // example, 3 fields plus 2 extra gives "insert into T values (?,?,?,?,?);".
      StringBuffer sbPrepStmt = new StringBuffer("insert into " + tableName + " values (");
      int len = (fields == null) ? 0 : fields.length;
      if (len > 0)
    	  sbPrepStmt.append("?");
      for (int i = 1; i < len; i++)
          sbPrepStmt.append(",?");
      
   	  // Add placeholders for extra fields
      len = (addtlFields == null) ? 0 : addtlFields.size();
      for (int i = 0; i < len; i++)
          sbPrepStmt.append((i == 0 && (fields == null || fields.length == 0)) ? "?" : ",?");
      
	  sbPrepStmt.append(");");
	  
	  return sbPrepStmt.toString();
   }
}
