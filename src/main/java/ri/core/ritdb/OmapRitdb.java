package ri.core.ritdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import ri.core.container.OrderedMap;
import ri.core.rlinda.RlindaExecException;
import ri.core.rlinda.RlindaSet;
import ri.core.util.StringManip;

/**
 * An ordered map that provides a deferred means of managing data associated
 * with a database reference.
 */
public class OmapRitdb extends OrderedMap {

	private RitdbConn _ritdbConn = null;
	private String[] _nameVals = null;
	private boolean _autoCommit = false;
	private RlindaSet _rlindaSet = null;
	private OrderedMap _cachedOmap = null;
	
	
	/**Constructs an instance that is not connected to any
	 * data base. It will only be able to represent local data. */
	public OmapRitdb() {
		// Overload resolution prefers the non-varargs copy constructor, so this passes null to it
		// and returns early: no connection, no query, no cache.
		this(null);
	}

	/**Constructs an instance where access to the given connection
	 * will be made if data is determined to be "dirty": at that
	 * moment, local data is written out to the store connected
	 * to the connection object, during <code>commitIfDirty()</code>.
	 * @param ritdbConn the connection to use to store/retrieve data if/as needed.
	 * @param allowDuplicateKeyNames indicates whether keys may contain duplicate values or not.
	 * @param nameVals name/value pairs to use as the query for searching the
	 * data base for records.
	 */
	public OmapRitdb(RitdbConn ritdbConn, boolean allowDuplicateKeyNames, String... nameVals) {
		// The cache stays null until first access, which loads it through updateFromStore().
		super(allowDuplicateKeyNames);
		_ritdbConn = ritdbConn;
		_nameVals = nameVals;
	}

	/**Constructs an instance where access to the given connection
	 * will be made if data is determined to be "dirty": at that
	 * moment, local data is written out to the store connected
	 * to the connection object, during <code>commitIfDirty()</code>.
	 * @param ritdbConn the connection to use to store/retrieve data if/as needed.
	 * @param nameVals name/value pairs to use as the query for searching the
	 * data base for records.
	 */
	public OmapRitdb(RitdbConn ritdbConn, String... nameVals) {
		super(false);
		_ritdbConn = ritdbConn;
		_nameVals = nameVals;
	}

	/**Constructs an instance where access to the given connection
	 * will be made if data is determined to be "dirty": at that
	 * moment, local data is written out to the store connected
	 * to the connection object, during <code>commitIfDirty()</code>.
	 * @param ritdbConn the connection to use to store/retrieve data if/as needed.
	 * @param cacheMap a map to use as the map we were initialized to
	 * (will not call updateFromStore() to initialize it).
	 * @param nameVals name/value pairs to use as the query for searching the
	 * data base for records.
	 */
	public OmapRitdb(RitdbConn ritdbConn, OrderedMap cacheMap, String... nameVals) {
		super(false);
		_ritdbConn = ritdbConn;
		// The caller's map is kept as the same reference, so changes made here also show in that
		// map.
		_cachedOmap = cacheMap;
		_nameVals = nameVals;
		// The given map is taken as matching the store, so nothing is written until it changes
		// again.
		clearDirtyBit();
	}
	
	/**
	 * Copies the query array and the cached map into new objects, so later edits on either
	 * instance do not touch the other's query or cache. A null source leaves an unconnected, empty
	 * instance.
	 */
	public OmapRitdb(OmapRitdb rmap) {
		super(false);
		if (rmap == null)
			return;
		_ritdbConn = rmap._ritdbConn;
		if (rmap._nameVals != null) {
			int len = rmap._nameVals.length;
			_nameVals = new String[len];
			for (int i=0; i<len; i++)
				_nameVals[i] = rmap._nameVals[i];
		}
		else
			_nameVals = null;
		_autoCommit = rmap._autoCommit;
		// The RlindaSet is never carried over to the copy.
		_rlindaSet = null;
		if (rmap._cachedOmap == null)
			_cachedOmap = null;
		else
			_cachedOmap = new OrderedMap(rmap._cachedOmap);
	}
	
	/**Disconnects from Ritdb object: any data still held
	 * locally <em>must</em> be written to store, or the
	 * changes will be lost! Calls commitIfDirty() to do it.
	 */
	public void closeUp() {
		commitIfDirty();
	}
	
	/**Turns autocommit on (any changes cause an immediate update to
	 * the database), or off (changes on held data in memory does not
	 * result in database being updated).
	 * @param b
	 */
	public void setAutoCommit(boolean b) {
		_autoCommit = b;
	}

	/**
	 * Loads the cache. With override false, an existing cache is kept and nothing is read. With no
	 * cache and no usable connection, starts an empty local map instead. Errors are only printed;
	 * an existing cache is left as it was, and a missing one starts empty.
	 */
	private void updateFromStore(boolean override) {
		//one of these must be non null
		if (_cachedOmap == null) {
			if (_ritdbConn == null || !_ritdbConn.isConnected()) {
				_cachedOmap = new OrderedMap();
				return;
			}
		}
		if (_cachedOmap != null && !override)
			return;
		
		try {
			Long eid = _ritdbConn.reader.fetchEidLatest(_nameVals);
			// When nothing matches, an existing cache is kept; otherwise an empty map is started.
			if (eid == null) {
				System.out.println("OmapRitdb: no RITdb item found matching: " +
									StringManip.convertToString(_nameVals));
				if (_cachedOmap == null)
					_cachedOmap = new OrderedMap();
			}
			else {
				_cachedOmap = _ritdbConn.reader.readOrderedMap(eid);
			}
			// Data just read from the store, or a fresh empty map, counts as unchanged.
			clearDirtyBit();
		}
		catch (RlindaExecException e) {
			System.out.println("INTERNAL ERROR IN OmapRitdb.updateFromStore: " + e);
		}
		catch (SQLException e) {
			System.out.println("OmapRitdb.updateFromStore: " + e);
		}
		if (_cachedOmap == null)
			_cachedOmap = new OrderedMap();
	}

	/**If connected to a _ritdbConn, writes out internal data
	 * to store (note that this does not cause the dirty bit
	 * to be tested; this is the raw update method!)
	 */
	private void updateToStore() {
		// Without a connection or a loaded cache, there is nothing to write and the dirty state is
		// left untouched.
		if (_ritdbConn == null)
			return;
		if (_cachedOmap == null)
			return;
		
		try {
			//first find eid for name,val parms in store
			Long eid = _ritdbConn.reader.fetchEidLatest(_nameVals);
			// The eid is looked up on every write, so the write goes to the latest item matching
			// the query. The eid may be null when nothing matches.
			_ritdbConn.writer.emitObject(eid, _cachedOmap);
			// Cleared only after a successful write, so failed changes are retried by
			// commitIfDirty().
			clearDirtyBit();
		}
		catch (RlindaExecException e) {
			System.out.println("INTERNAL ERROR IN OmapRitdb.updateToStore: " + e);
		}
		catch (SQLException e) {
			System.out.println("OmapRitdb.updateToStore: " + e);
		}
	}
	
	/**Deletes the entity this map stands for (the latest one
	 * matching its query) from the store.
	 */
	public void deleteFromStore() throws RlindaExecException, SQLException {
		Long eid = _ritdbConn.reader.fetchEidLatest(_nameVals);
		if (eid == null)
			return;
		try (PreparedStatement ps = _ritdbConn.connection().prepareStatement("delete from ritdb1 where entityID=?")) {
			ps.setLong(1, eid);
			ps.executeUpdate();
		}
	}
	
	/**If data held locally was changed, writes it out to
	 * the store.
	 */
	public void commitIfDirty() {
		// If the cache was never loaded, isDirty() is false and nothing is written.
		if (isDirty())
			updateToStore();
	}
	
	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#isDirty()
	 */
	@Override
	public boolean isDirty() {
		// Dirtiness comes only from the cached map, so an instance that was never accessed is
		// never dirty.
		if (_cachedOmap == null)
			return false;
		return _cachedOmap.isDirty();
	}
	
	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#clearDirtyBit()
	 */
	@Override
	public void clearDirtyBit() {
		if (_cachedOmap != null)
			_cachedOmap.clearDirtyBit();
	}
	
	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#add(java.lang.Object)
	 */
	@Override
	public Object add(Object value) {
		// Every accessor starts by loading the cache if it is not loaded yet. The first access on
		// a connected instance therefore reads the store. Mutators then write at once only when
		// auto commit is on.
		updateFromStore(false);
		_cachedOmap.add(value);
		if (_autoCommit)
			updateToStore();
		// Always returns null, whatever the cached map's add returned.
		return null;
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#clear()
	 */
	@Override
	public void clear() {
		updateFromStore(false);
		_cachedOmap.clear();
		if (_autoCommit)
			updateToStore();
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#containsKey(java.lang.Object)
	 */
	@Override
	public boolean containsKey(Object key) {
		updateFromStore(false);
		return _cachedOmap.containsKey(key);
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#containsValue(java.lang.Object)
	 */
	@Override
	public boolean containsValue(Object value) {
		updateFromStore(false);
		return _cachedOmap.containsValue(value);
	}
	
	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object ob) {
		updateFromStore(false);
		return super.equals(ob);
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#clone()
	 */
	@Override
	public Object clone() {
		// The clone shares this connection and gets copies of the query array, the cached data
		// and the auto-commit setting.
		updateFromStore(false);
		return new OmapRitdb(this);
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#hashCode()
	 */
	@Override
	public int hashCode() {
		updateFromStore(false);
		return super.hashCode();
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#entrySet()
	 */
	@Override
	public Set<java.util.Map.Entry<String, Object>> entrySet() {
		updateFromStore(false);
		return _cachedOmap.entrySet();
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#get(java.lang.Object)
	 */
	@Override
	public Object get(Object key) {
		updateFromStore(false);
		return _cachedOmap.get(key);
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#get(int, java.lang.Object)
	 */
	@Override
	public Object get(int startIndex, Object key) {
		updateFromStore(false);
		return _cachedOmap.get(startIndex, key);
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#getIndexFor(java.lang.String)
	 */
	public int getIndexFor(String key) {
		updateFromStore(false);
		return _cachedOmap.getIndexFor(key);
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#getIndexForIgnoreCase(java.lang.String)
	 */
	public int getIndexForIgnoreCase(String key) {
		updateFromStore(false);
		return _cachedOmap.getIndexForIgnoreCase(key);
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#putKeyAt(int, java.lang.String)
	 */
	@Override
	public void putKeyAt(int ndx, String key) {
		updateFromStore(false);
		_cachedOmap.putKeyAt(ndx, key);
		if (_autoCommit)
			updateToStore();
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#getKeyAt(int)
	 */
	@Override
	public String getKeyAt(int ndx) {
		updateFromStore(false);
		return _cachedOmap.getKeyAt(ndx);
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#getKeyAtAsString(int)
	 */
	@Override
	public String getKeyAtAsString(int ndx) {
		updateFromStore(false);
		return _cachedOmap.getKeyAtAsString(ndx);
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#getKeyValueAt(int)
	 */
	@Override
	public String getKeyValueAt(int ndx) {
		updateFromStore(false);
		return _cachedOmap.getKeyValueAt(ndx);
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#putValueAt(int, java.lang.Object)
	 */
	@Override
	public void putValueAt(int ndx, Object val) {
		updateFromStore(false);
		_cachedOmap.putValueAt(ndx, val);
		if (_autoCommit)
			updateToStore();
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#getValueAt(int)
	 */
	@Override
	public Object getValueAt(int ndx) {
		updateFromStore(false);
		return _cachedOmap.getValueAt(ndx);
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#getValueAtAsString(int)
	 */
	@Override
	public String getValueAtAsString(int ndx) {
		updateFromStore(false);
		return _cachedOmap.getValueAtAsString(ndx);
	}
	
	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#getValueAsString(java.lang.String)
	 */
	public String getValueAsString(String key) {
		updateFromStore(false);
		return _cachedOmap.getValueAsString(key);
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#getValueAsStringIgnoreCase(java.lang.String)
	 */
	public String getValueAsStringIgnoreCase(String key) {
		updateFromStore(false);
		return _cachedOmap.getValueAsStringIgnoreCase(key);
	}
	
	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#values()
	 */
	@Override
	public Collection<Object> values() {
		updateFromStore(false);
		return _cachedOmap.values();
	}
	
	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		updateFromStore(false);
		return _cachedOmap.isEmpty();
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#keySet()
	 */
	@Override
	public Set<String> keySet() {
		updateFromStore(false);
		return _cachedOmap.keySet();
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#put(java.lang.String, java.lang.Object)
	 */
	@Override
	public Object put(String key, Object value) {
		updateFromStore(false);
		Object prev = _cachedOmap.put(key, value);
		if (_autoCommit)
			updateToStore();
		return prev;
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#putAll(java.util.Map)
	 */
	@Override
	public void putAll(Map<? extends String, ? extends Object> t) {
		updateFromStore(false);
		_cachedOmap.putAll(t);
		if (_autoCommit)
			updateToStore();
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#putAll(ri.core.container.OrderedMap)
	 */
	@Override
	public void putAll(OrderedMap t) {
		updateFromStore(false);
		_cachedOmap.putAll(t);
		if (_autoCommit)
			updateToStore();
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#remove(java.lang.Object)
	 */
	@Override
	public Object remove(Object key) {
		updateFromStore(false);
		Object removed = _cachedOmap.remove(key);
		if (_autoCommit)
			updateToStore();
		return removed;
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#remove(int)
	 */
	@Override
	public Object remove(int ndx) {
		updateFromStore(false);
		Object removed = _cachedOmap.remove(ndx);
		if (_autoCommit)
			updateToStore();
		return removed;
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#setValueAt(int, java.lang.String, java.lang.Object)
	 */
	@Override
	public Object setValueAt(int ndx, String key, Object value) {
		updateFromStore(false);
		Object prev = _cachedOmap.setValueAt(ndx, key, value);
		if (_autoCommit)
			updateToStore();
		return prev;
	}

	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#size()
	 */
	@Override
	public int size() {
		updateFromStore(false);
		return _cachedOmap.size();
	}
	
	/* (non-Javadoc)
	 * @see ri.core.container.OrderedMap#toString()
	 */
	@Override
	public String toString() {
		// Does not trigger a load: only cached data and the query are shown.
		StringBuilder sb = new StringBuilder();
		if (_cachedOmap != null)
			sb.append(_cachedOmap.toString());
		if (_nameVals != null && _nameVals.length > 0)
			sb.append(" Query=" + StringManip.arrayToString(_nameVals));
		if (isDirty())
			sb.append(" [dirty]");
		return sb.toString();
	}

}
