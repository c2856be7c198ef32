/*
 * Writes entities into the ritdb1 table as one row per name/value, each row carrying entity id,
 * index position, name, value and an optional value2. The constructor either drops and recreates
 * the table or appends to it, and prepares one insert whose shape depends on whether sequence is
 * assigned by the database or passed by the caller. Every emitRecord only adds a row to the
 * prepared statement's JDBC batch. Rows reach the table when commitBatch or endBatch runs
 * executeBatch, and beginBatch adds a commit after every 5000 rows. emitObject spreads a map,
 * including arrays and collections, into such rows.
 */
package ri.core.ritdb;

import java.lang.reflect.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Class to help write values to RITDB external SQL datastores. Different ways
 * of emitting values to the dbase are provided.
 */
public class RitdbWriter {

  /**
   * Every statement here, including the index setup, targets this one table, the same one
   * RitdbReader queries.
   */
  private final String DB_TABLE = "ritdb1";

  private java.sql.Connection _sqlConnection = null;
  private java.sql.Statement _sqlStatement = null;
  /**
   * Built once in initializeDatabase: five parameters when sequence auto-increments, six (sequence
   * first) otherwise.
   */
  private java.sql.PreparedStatement _prepStatement;
  /**
   * Chooses which emitRecord form is allowed; the other one throws.
   */
  private boolean _autoIncrSequence = true;
  /**
   * Last entity id handed out by emitObject when the caller passes none; it starts from 0 and does
   * not look at ids already in the table.
   */
  private long _currentEid = 0;

  private boolean _batchAutoCommit = false;
  private int _batchAutoCommitThreshold = 5000;
  /**
   * Counts rows added since the last commit while batching is on; toString reports it.
   */
  private int _batchAutoCommitCntr = 0;

  public RitdbWriter(java.sql.Connection sqlConnection, boolean append,
                     boolean autoIncrSequence) throws SQLException {
    _sqlConnection = sqlConnection;
    _autoIncrSequence = autoIncrSequence;
    // With a null connection nothing is set up and both statements stay null.
    initializeDatabase(append);
  } // RitdbWriter

  public void closeUp() {
    try {
      // Errors are ignored here, including the SQLException JDBC raises for commit in auto-commit
      // mode. Rows still waiting in the batch are not executed by this method, and the connection
      // is left open for the caller.
      _sqlConnection.commit();
    } catch (Exception e) { // catch anything
    }
    try {
      _prepStatement.close();
    } catch (Exception e) { // catch anything
    }
    try {
      _sqlStatement.close();
    } catch (Exception e) { // catch anything
    }
  } // closeUp

  public boolean isConnected() {
    if (_sqlConnection == null) return false;
    try {
      if (!_sqlConnection.isClosed()) return true;
      return false;
    } catch (Exception e) { // catch anything
    }
    return false;

  } // isConnected

  private void initializeDatabase(boolean append) throws SQLException {
    if (_sqlConnection == null) return;

    if (_sqlStatement == null) _sqlStatement = _sqlConnection.createStatement();
    // Auto-commit is on until beginBatch turns it off.
    _sqlConnection.setAutoCommit(true);

    // Without append the existing table and all its rows are dropped first.
    if (!append) _sqlStatement.executeUpdate("drop table if exists " + DB_TABLE + ";");

    // null, integer, real, text, and blob.
    if (_autoIncrSequence) {
      // With append an existing table is kept as it is, whichever sequence mode created it,
      // because of "if not exists".
      _sqlStatement.executeUpdate("create table if not exists " + DB_TABLE + " (" + "sequence INTEGER PRIMARY KEY AUTOINCREMENT,"
                                  + "entityID INTEGER," + "indexID INTEGER," + "name TEXT," + "value NONE,"
                                  + "value2 TEXT" + ");");
      _prepStatement = _sqlConnection.prepareStatement("insert into " + DB_TABLE
                                                       + " (entityID,indexID,name,value,value2) values (?,?,?,?,?);");
    } else {
      _sqlStatement.executeUpdate("create table if not exists " + DB_TABLE + " (" + "sequence INTEGER PRIMARY KEY,"
                                  + "entityID INTEGER," + "indexID INTEGER," + "name TEXT," + "value NONE,"
                                  + "value2 TEXT" + ");");
      // Parameter order matches the table's column order: sequence, entityID, indexID, name,
      // value, value2.
      _prepStatement = _sqlConnection.prepareStatement("insert into " + DB_TABLE + " values (?,?,?,?,?,?);");
    }

  } // initializeDatabase

  //----------------------------------------------------------------------------

  /** Start a series of successive records emit()'d with option 'batch' false. */
  public void beginBatch() throws SQLException {
    // While batching, emitRecord commits on its own every _batchAutoCommitThreshold rows.
    _sqlConnection.setAutoCommit(false);
    _batchAutoCommitCntr = 0;
    _batchAutoCommit = true;
  }

  //----------------------------------------------------------------------------

  /** Perform batch commit. */
  public void commitBatch() throws SQLException {
    // Runs the rows added so far, then commits them in one transaction.
    _prepStatement.executeBatch();
    _sqlConnection.commit();
    _batchAutoCommitCntr = 0;
  }

  //----------------------------------------------------------------------------

  /** Indicate that current batch should be committed to dbase. */
  public void endBatch() throws SQLException {
    // Flushes any rows left after the last automatic commit and returns the connection to
    // auto-commit; with 12000 rows, commits happen at 5000 and 10000 and here for the last 2000.
    _batchAutoCommit = false;
    _prepStatement.executeBatch();
    _sqlConnection.commit();
    _sqlConnection.setAutoCommit(true);
  }

  //----------------------------------------------------------------------------

  private void setPrepEntry(PreparedStatement p, Object value, int colNdx)
      throws SQLException {
    if (value == null) {
      // A null is bound as a CHAR-typed SQL NULL whatever the column.
      p.setNull(colNdx, java.sql.Types.CHAR);
    } else {
      Class clazz = value.getClass();
      // Classes are compared exactly, so other types fall to toString: a Short 7 is bound as the
      // text "7", a Boolean as "true".
      if (clazz == String.class) p.setString(colNdx, (String) value);
      else if (clazz == Long.class) p.setLong(colNdx, (Long) value);
      else if (clazz == Integer.class) p.setInt(colNdx, (Integer) value);
      else if (clazz == Double.class) p.setDouble(colNdx, (Double) value);
      else if (clazz == Float.class) p.setFloat(colNdx, (Float) value);
      else if (clazz == byte[].class) p.setBytes(colNdx, (byte[]) value);
      else p.setString(colNdx, value.toString()); // unrecognized
    } // else
  } // setPrepEntry

  //----------------------------------------------------------------------------

  /** Emit a single "name=value" value with an explicit sequence id. */
  public void emitRecord(long sequenceId, long entityId, int indexId, String name, Object value,
                         Object value2) throws SQLException {
    if (_autoIncrSequence) throw new SQLException(
        "wrong emitRecord() called. Must call version without sequenceId");
    int colNdx = 0;
    // The pre-increments bind parameters 1 through 6 in the insert's column order.
    _prepStatement.setLong(++colNdx, sequenceId);
    _prepStatement.setLong(++colNdx, entityId);
    _prepStatement.setLong(++colNdx, indexId);
    setPrepEntry(_prepStatement, name, ++colNdx);
    setPrepEntry(_prepStatement, value, ++colNdx);
    setPrepEntry(_prepStatement, value2, ++colNdx);
    // Only added to the batch; this form does not count toward the automatic batch commit.
    _prepStatement.addBatch();
  } // emitRecord

  //----------------------------------------------------------------------------

  /** Emit a single "name=value" value. */
  public void emitRecord(long entityId, int indexId, String name, Object value, Object value2)
      throws SQLException {
    if (!_autoIncrSequence) throw new SQLException(
        "wrong emitRecord() called. Must call version with sequenceId");

    int colNdx = 0;
    // Parameters 1 to 5 match the auto-increment insert, which leaves sequence out.
    _prepStatement.setLong(++colNdx, entityId);
    _prepStatement.setLong(++colNdx, indexId);
    setPrepEntry(_prepStatement, name, ++colNdx);
    setPrepEntry(_prepStatement, value, ++colNdx);
    setPrepEntry(_prepStatement, value2, ++colNdx);
    // The row is only queued; it reaches the table on the next executeBatch.
    _prepStatement.addBatch();
    if (_batchAutoCommit) {
      // With the default threshold, the 5000th row added after beginBatch triggers a commit and
      // resets the counter.
      if (++_batchAutoCommitCntr >= _batchAutoCommitThreshold) {
        commitBatch();
      }
    }
  } // emitRecord[1]

  //----------------------------------------------------------------------------

  /** Emit a single "name=value" value. */
  public void emitRecord(Long entityId, Integer indexId, String name, Object value)
      throws SQLException {
    // Unboxing makes a null entityId or indexId throw a NullPointerException.
    emitRecord(entityId.longValue(), indexId.intValue(), name, value, null);
  } // emitRecord[2]

  //----------------------------------------------------------------------------

  /** Emit a single "name=value" value without index position set. */
  public void emitRecord(Long entityId, String name, Object value) throws SQLException {
    // Index 0 marks a single, non-positional value, as emitObject uses for scalars.
    emitRecord(entityId.longValue(), 0, name, value, null);
  } // emitRecord[3]

  //----------------------------------------------------------------------------

  public long emitObject(Long entityId, RitdbObj rito) throws SQLException {
    // RitdbObj's values and values2 maps are written with the same rules as the map form.
    return emitObject(entityId, rito.values(), rito.values2());
  }

  //----------------------------------------------------------------------------

  public long emitObject(Long entityId, Map<String, ? extends Object> values) throws SQLException {
    return emitObject(entityId, values, null);
  }

  //----------------------------------------------------------------------------

  public long emitObject_ALT(Long entityId, Map<String, ? extends Object> values,
                         Map<String, ? extends Object> values2) throws SQLException {
    // Same row rules as emitObject below, but walks entrySet, so each value comes from the entry
    // instead of a second lookup.
    if (entityId == null) entityId = ++_currentEid;
    String key;
    Object val;
    Object val2;

    Iterator<? extends Map.Entry<String, ? extends Object>> iter = values.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String, ? extends Object> entry = iter.next();
      key = entry.getKey();
      val = entry.getValue();
      val2 = (values2 == null ? null : values2.get(key));
      if (val != null) {
        Class cls = val.getClass();
        if (cls.isArray()) {
          int len = Array.getLength(val);
          for (int jI = 1; jI <= len; ++jI) {
            emitRecord(entityId.longValue(), jI, key, Array.get(val, jI - 1), val2);
          }
        } else if (val instanceof Collection) {
          Collection<? extends Object> col = (Collection) val;
          int jI = 0;
          for (Iterator<? extends Object> entries = col.iterator(); entries.hasNext();) {
            emitRecord(entityId, ++jI, key, entries.next(), val2);
          }
        } else {
          emitRecord(entityId.longValue(), 0, key, val, val2);
        }
      } else if (val2 != null) {
        emitRecord(entityId.longValue(), 0, key, val, val2);
      }
    } // while entries
    return entityId;
  } // emitObject_ALT

  //----------------------------------------------------------------------------

  /**
   * The generic way to write all elements of a map yielding one entity record
   * from a Map<>
   */
  public long emitObject(Long entityId, Map<String, ? extends Object> values,
                         Map<String, ? extends Object> values2) throws SQLException {
    // A null id takes the next counter value: the first object without an id gets 1, the next 2.
    if (entityId == null) entityId = ++_currentEid;
    String key;
    Object val;
    Object val2;

    Iterator<String> iter = values.keySet().iterator();
    while (iter.hasNext()) {
      key = iter.next();
      val = (values == null ? null : values.get(key));
      // value2 is looked up by the same key; keys only present in values2 are never written.
      val2 = (values2 == null ? null : values2.get(key));
      if (val != null) {
        Class cls = val.getClass();
        // An array gives one row per element with index 1 to length, and the same value2 on every
        // row: "tags" = {"a","b"} gives (tags,1,a) and (tags,2,b).
        if (cls.isArray()) {
          int len = Array.getLength(val);
          for (int jI = 1; jI <= len; ++jI) {
            emitRecord(entityId.longValue(), jI, key, Array.get(val, jI - 1), val2);
          }
        } else if (val instanceof Collection) {
          Collection<? extends Object> col = (Collection) val;
          int jI = 0;
          for (Iterator<? extends Object> entries = col.iterator(); entries.hasNext();) {
            // Collections follow the same 1-based numbering in iteration order.
            emitRecord(entityId, ++jI, key, entries.next(), val2);
          }
        } else {
          // A single value is written with index 0.
          emitRecord(entityId.longValue(), 0, key, val, val2);
        }
      } else if (val2 != null) {
        emitRecord(entityId.longValue(), 0, key, val, val2);
      }
    } // while entries
    // Returns the id actually used, so callers passing null learn the generated one.
    return entityId;
  } // emitObject

  //----------------------------------------------------------------------------

  public void setupIndexes() throws SQLException {
    // The first index serves lookups by entity and name, the second lookups by name and value such
    // as the reader's rule queries.
    _sqlStatement.execute("create index if not exists enNdx on " + DB_TABLE + "(entityID,name)");
    _sqlStatement.execute("create index if not exists nviNdx on " + DB_TABLE + "(name,value,indexID)");
  } // setupIndexes

  //----------------------------------------------------------------------------

  public void removeIndexes() throws SQLException {
    _sqlStatement.execute("DROP INDEX IF EXISTS enNdx;");
    _sqlStatement.execute("DROP INDEX IF EXISTS nviNdx;");
  } // removeIndexes

  //----------------------------------------------------------------------------

  public int executeUpdate(String sql) throws SQLException {
    // Without a statement (null connection) nothing runs and 0 is returned.
    if (_sqlStatement == null) return 0;
    return _sqlStatement.executeUpdate(sql);
  } // executeUpdate

  public boolean execute(String sql) throws SQLException {
    if (_sqlStatement == null) return false;
    return _sqlStatement.execute(sql);
  } // execute

  public java.sql.Statement statement() {
    return _sqlStatement;
  } // statement

  public java.sql.Connection connection() {
    return _sqlConnection;
  } // connection

  @Override
  public String toString() {
    return "RitdbWriter" + (isConnected() ? " connected" : " not-connected") + ", eid#="
           + _currentEid + ", batches=" + _batchAutoCommitCntr;
  } // toString

} // RitdbWriter
