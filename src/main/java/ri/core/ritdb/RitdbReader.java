/*
 * Reads entity records from the ritdb1 table, where each row holds one name/value of an entity,
 * and turns them into lists of entity ids, RitdbObj objects, ordered maps or caller-handled result
 * sets. RLINDA queries in ASCII form are parsed by RlindaSet and turned into SQL with toSql before
 * running, and getEidRlindaFor builds such queries from name/value pairs. Every query runs on one
 * Statement created from the caller's connection in the constructor. closeUp closes only that
 * statement, never the connection.
 */
package ri.core.ritdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import ri.core.container.OrderedMap;
import ri.core.dbase.DbaseUtil;
import ri.core.rlinda.RlindaExecException;
import ri.core.rlinda.RlindaParseException;
import ri.core.rlinda.RlindaSet;

/**
 * Basic data (and tag retrieval) for RITDB databases.
 */
public class RitdbReader {

  private final boolean addDebuggingMarkers = false;

  /**
   * Supplied and owned by the caller: nothing in this class closes it, so main closes it itself.
   */
  private java.sql.Connection _sqlConnection = null;
  /**
   * Shared by every query. Under JDBC, running a new query on a Statement closes the ResultSet it
   * returned before, so a result set from executeQuery must be fully read before any other query
   * method of this reader is called.
   */
  private java.sql.Statement _sqlStatement = null;

  public RitdbReader(java.sql.Connection sqlConnection) throws SQLException {
    _sqlConnection = sqlConnection;
    // With a null connection no statement is made, isConnected reports false and executeQuery
    // returns null.
    if (_sqlConnection != null) _sqlStatement = _sqlConnection.createStatement();
  } // RitdbReader

  public void closeUp() {
    try {
      // Closing the statement also closes any ResultSet still open on it; errors are ignored, and
      // the field is nulled so a later executeQuery returns null.
      _sqlStatement.close();
    } catch (Exception e) { // catch anything
    }
    _sqlStatement = null;

  } // closeUp

  public boolean isConnected() {
    if (_sqlConnection == null) return false;
    try {
      // An exception from isClosed is treated the same as a closed connection.
      if (!_sqlConnection.isClosed()) return true;
      return false;
    } catch (Exception e) { // catch anything
    }
    return false;

  } // isConnected

  // ---------------------------------------------------------------------------

  public List<String> exampleQuery() throws RlindaExecException, RlindaParseException, SQLException {
    // The find clause names the columns in order, eid, name and value, which the loop below reads
    // as columns 1, 2 and 3; the sort function orders rows by eid ascending.
    String query = "+find=~set1~eid~name~value"
      + "+tuple=~ritdb1~ritdb1.entityID~ritdb1.name~ritdb1.value"
      + "+rule=~set1~ritdb1~?eid~ENTITY_TYPE~TEST"
      + "+rule=~set1~ritdb1~?eid~_~parent~1"
      + "+rule=~set1~ritdb1~?eid~_~?name~?value"
      + "+function=~f1~sort~ASC~eid";
    List<String> list = new java.util.ArrayList<String>();
    RlindaSet rlindaSet = RlindaSet.rlindaFromAsciiLines(query);
    String sql = rlindaSet.toSql();
    ResultSet results = null;
    try {
      results = executeQuery(sql);
      while (results.next()) {
        long eid = results.getLong(1);
        String name = results.getString(2);
        Object value = results.getObject(3);
        // Each entry reads like "(title, Intro), eid=3".
        list.add("(" + name + ", " + value + ")" + ", eid=" + eid);
      } // while rows
    } finally {
      try {
        // If the query itself threw, results is still null; the resulting exception here is
        // swallowed so the query's own exception is the one that propagates.
        results.close();
      } catch (Exception e) { // catch anything
      }
    }

    return list;
  } // exampleQuery

  // ---------------------------------------------------------------------------

  /**
   * Execute an RLINDA query, calling resultsFetcher.fetch() to gather results.
   */
  public void queryFetch(String queryString, boolean asciiRlinda,
                         ResultsFetcher resultsFetcher) {
    ResultSet results = null;
    try {
      String sql;
      // The flag alone decides between parsing RLINDA and passing the text through unchanged as
      // SQL.
      if (asciiRlinda) {
        // Assume queryString is in RLinda ITDB ASCII syntax
        RlindaSet rlindaSet = RlindaSet.rlindaFromAsciiLines(queryString);
        sql = rlindaSet.toSql();
      } else {
        // Assume it is actually SQL
        sql = queryString;
      }
      results = _sqlStatement.executeQuery(sql);
      // fetch must read everything it needs before returning, because the result set is closed in
      // the finally block right after.
      resultsFetcher.fetch(results);
    } catch (Exception e) { // catch anything
      // Every failure, whether in parsing, conversion, the SQL run or fetch itself, goes to
      // fetchException; this method never throws to its caller.
      resultsFetcher.fetchException(e);
    } finally {
      try {
        results.close();
      } catch (Exception e) { // catch anything
      }
    }
  } // queryFetch[1]

  // ---------------------------------------------------------------------------

  /**
   * Execute a programmatically constructed RLINDA query, calling
   * resultsFetcher.fetch() to gather results.
   */
  public void queryFetch(RlindaSet rlindaSet, ResultsFetcher resultsFetcher) {
    ResultSet results = null;
    try {
      String sql = rlindaSet.toSql();
      results = _sqlStatement.executeQuery(sql);
      resultsFetcher.fetch(results);
    } catch (Exception e) { // catch anything
      // Same contract as the string form: errors reach fetchException, not the caller.
      resultsFetcher.fetchException(e);
    } finally {
      try {
        results.close();
      } catch (Exception e) { // catch anything
      }
    }
  } // queryFetch[2]

  // ---------------------------------------------------------------------------

  /** Order is guaranteed to be that of database. */
  public RitdbObj readRitdbObject(Long entityId) throws SQLException {
    RitdbObj rito = new RitdbObj(entityId);
    // The id is concatenated into the SQL; a null id gives "entityID=null", which per SQL matches
    // no row, so an empty object comes back.
    String sql = "SELECT indexID, name, value, value2 FROM ritdb1" + " WHERE entityID=" + entityId
      + " ORDER BY sequence ASC";
    // Ordering by sequence returns the rows in the order they were inserted when sequence
    // auto-increments.
    ResultSet results = _sqlStatement.executeQuery(sql);
    try {
      while (results.next()) {
        // The stored indexID is narrowed to int; the writer stores it from an int, so it fits.
        int indexId = (int) results.getLong(1);
        String name = results.getString(2);
        // null, integer, real, text, and blob.
        Object value = results.getObject(3);
        Object value2 = results.getObject(4);
        // Both value and value2 are kept; readOrderedMap keeps only value.
        rito.add(indexId, name, value, value2);
      } // while rows
    } finally {
      try {
        results.close();
      } catch (Exception e) { // catch anything
      }
    }
    // The dirty bit is cleared only after every row has been added.
    rito.clearDirtyBit();
    return rito;
  } // readRitdbObject

  // ---------------------------------------------------------------------------

  /** Same as readOrderedMap() but returns simple Map interface type. */
  public Map<String, Object> readMap(Long entityId) throws SQLException {
    return readOrderedMap(entityId);
  } // readMap

  // ---------------------------------------------------------------------------

  /**
   * Order is guaranteed to be that of database, where possible.
   */
  public OrderedMap readOrderedMap(Long entityId) throws SQLException {
    OrderedMap omap = new OrderedMap();
    String sql = "SELECT indexID, name, value, value2 FROM ritdb1" + " WHERE entityID=" + entityId
      + " ORDER BY sequence ASC";
    ResultSet results = _sqlStatement.executeQuery(sql);
    try {
      while (results.next()) {
        int indexId = (int) results.getLong(1);
        String name = results.getString(2);
        Object value = results.getObject(3);
        // The value2 column is read and discarded; the map gets only name, index and value through
        // addValueToMap.
        results.getObject(4);
        // null, integer, real, text, and blob.
        RitdbObj.addValueToMap(omap, name, indexId, value);
      } // while rows
    } finally {
      try {
        results.close();
      } catch (Exception e) { // catch anything
      }
    }
    omap.clearDirtyBit();
    return omap;
  } // readOrderedMap

  // ---------------------------------------------------------------------------

  /** Return all distinct EntityIDs in dbase. */
  public List<Long> fetchAllEids() throws SQLException {
    List<Long> list = new java.util.ArrayList<Long>();
    // Distinct ids sorted ascending; an empty table yields an empty list.
    String sql = "select distinct entityID from ritdb1 order by entityID ASC";
    ResultSet results = _sqlStatement.executeQuery(sql);
    try {
      while (results.next())
        list.add(results.getLong(1));
    } finally {
      try {
        results.close();
      } catch (Exception e) { // catch anything
      }
    }
    return list;
  } // fetchAllEids

  // ---------------------------------------------------------------------------

  /**
   * Return EntityIDs found from given ascii RLINDA set. It is possible to do
   * pretty much any query which an RLINDA query supports.
   */
  public List<Long> fetchEidsFromQuery(String rlindaQuery) throws RlindaExecException,
      RlindaParseException, SQLException {
    List<Long> list = new java.util.ArrayList<Long>();
    RlindaSet rlindaSet = RlindaSet.rlindaFromAsciiLines(rlindaQuery);
    String sql = rlindaSet.toSql();
    ResultSet results = null;
    try {
      results = _sqlStatement.executeQuery(sql);
      // Only the first column is read, so the query's find clause must put the entity id first.
      while (results.next())
        list.add(results.getLong(1));
    } finally {
      try {
        results.close();
      } catch (Exception e) { // catch anything
      }
    }
    return list;
  }

  //----------------------------------------------------------------------------

  public List<Long> fetchEidsFrom(String ... nameVals) throws RlindaExecException, SQLException {

    // Ascending order gives ids smallest first; fetchEidLatest reuses the same builder with
    // descending order.
    String sql = getEidRlindaFor(true, nameVals).toSql();
    List<Long> list = new java.util.ArrayList<Long>();

    ResultSet results = null;
    try {
      results = _sqlStatement.executeQuery(sql);
      while (results.next())
        list.add(results.getLong(1));
    } finally {
      try {
        results.close();
      } catch (Exception e) { // catch anything
      }
    }
    return list;

  } // fetchEidsFrom

  //----------------------------------------------------------------------------

  public Long fetchEidLatest(String ... nameVals) throws RlindaExecException, SQLException {

    // Sorting descending makes the first row the largest matching id: matches 4, 9 and 12 return
    // 12. No match returns null.
    String sql = getEidRlindaFor(false, nameVals).toSql();

    ResultSet results = null;
    try {
      results = _sqlStatement.executeQuery(sql);
      if (!results.next()) return null;
      return results.getLong(1);
    } finally {
      try {
        results.close();
      } catch (Exception e) { // catch anything
      }
    }

  } // fetchEidLatest

  //----------------------------------------------------------------------------

  public static RlindaSet getEidRlindaFor(boolean ascending, String ... nameVals) throws RlindaExecException {

    // Base query: find eids from ritdb1 triples, sorted by eid in the chosen direction, duplicates
    // removed; one rule per name/value pair is appended below.
    StringBuilder query = new StringBuilder(""
        + "+find=~set1~eid"
        + "+tuple=~ritdb1~ritdb1.entityID~ritdb1.name~ritdb1.value"
        + "+function=~f1~sort~" + (ascending ? "ASC" : "DESC") + "~eid"
        + "+function=~f2~distinct"
        );

    int len = nameVals.length;
    // Arguments are read as name, value pairs: ("ENTITY_TYPE","TEST","IN_SECTION","4") appends two
    // rules, ENTITY_TYPE~TEST and IN_SECTION~4.
    for (int i = 0; i < len; i+=2) {
      String key = nameVals[i];
      // With an odd count the last name is paired with an empty string.
      String val = i+1 < len ? nameVals[i+1] : "";
      query.append("+rule=~set1~ritdb1~?eid~"+key+"~"+val);
    }

    // A parse failure is printed and rethrown as an RlindaExecException.
    try {
      return RlindaSet.rlindaFromAsciiLines(query.toString());
    } catch (RlindaParseException e) {
      System.out.println("INTERNAL ERROR IN getRlindaForNameVals(" + nameVals + "): " + e);
      throw new RlindaExecException("cannot parse query for name/value pairs: " + e);
    }

  } // getEidRlindaFor

  //----------------------------------------------------------------------------

  // mostly a convenience for row counts
  public Integer fetchInt(String rlindaQuery) throws RlindaExecException, RlindaParseException,
      SQLException {

    RlindaSet rlindaSet = RlindaSet.rlindaFromAsciiLines(rlindaQuery);
    String sql = rlindaSet.toSql();
    Integer val = null;
    ResultSet results = null;
    try {
      results = _sqlStatement.executeQuery(sql);
      // Takes column 1 of the first row only. null means no row came back; an SQL NULL in that
      // column reads as 0 per JDBC getInt.
      if (results.next()) val = results.getInt(1);
    } finally {
      try {
        results.close();
      } catch (Exception e) { // catch anything
      }
    }

    return val;

  } // fetchInt

  //----------------------------------------------------------------------------

  public ResultSet executeQuery(String sql) throws SQLException {
    // Returns the live result set; the caller must close it and finish reading before the next
    // query on this reader.
    if (_sqlStatement == null) return null;
    return _sqlStatement.executeQuery(sql);
  } // executeQuery

  public java.sql.Statement statement() {
    return _sqlStatement;
  } // statement

  public java.sql.Connection connection() {
    return _sqlConnection;
  } // connection

  @Override
  public String toString() {
    return "RitdbReader" + (isConnected() ? " connected" : " not-connected");
  } // toString


  //----------------------------------------------------------------------------

  public static void main(String[] args) {
    // Runs each reader method once against a SQLite file, printing the results; any exception,
    // including an empty id list at get(0), ends in the stack trace.
    String dbName = "testplan.ritdb";

    java.sql.Connection connection = null;
    try {
      connection = DbaseUtil.doConnectToSqlite(dbName, true );
      RitdbReader r = new RitdbReader(connection);

      List<Long> eids = r.fetchAllEids();
      System.out.println("fetchAllEids: "+eids+"\n");

      OrderedMap omap = r.readOrderedMap(eids.get(0));
      System.out.println("readOrderedMap: "+omap+"\n");

      String q = "+find=~set1~count(eid)+tuple=~ritdb1~ritdb1.entityID~ritdb1.name~ritdb1.value+rule=~set1~ritdb1~?eid~ENTITY_TYPE~SECTION";
      int val = r.fetchInt(q);
      System.out.println("fetchInt: "+val+"\n");

      // Three pairs become three rules, so only ids matching TEST type, section 4 and subsection 1
      // are returned.
      eids = r.fetchEidsFrom("ENTITY_TYPE", "TEST", "IN_SECTION", "4", "IN_SUBSECTION", "1");
      System.out.println("fetchEidsFromNameVals: "+eids+"\n");

      q = "+find=~set1~eid+tuple=~ritdb1~ritdb1.entityID~ritdb1.name~ritdb1.value+rule=~set1~ritdb1~?eid~ENTITY_TYPE~CONNECT+function=~f1~sort~ASC~eid";
      eids = r.fetchEidsFromQuery(q);
      System.out.println("fetchEidsFromQuery: "+eids);

      // closeUp closes only the statement; the connection is closed in the finally block.
      r.closeUp();

      System.out.println("Done");
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        connection.close();
      } catch (Exception e) { // catch anything
      }
    }
  } // main[TEST]

} // RitdbReader
