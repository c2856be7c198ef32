package ri.core.ritdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import ri.core.container.OrderedMap;

public class OmapRitdbFactory {

	/**
	 * Registry keyed by factory name. Creating another factory under the same name replaces the
	 * earlier entry without closing it.
	 */
	private static HashMap<String, OmapRitdbFactory> factories =
						new HashMap<String, OmapRitdbFactory>();

	private String _name = null;
	private ArrayList<OmapRitdb> _list = new ArrayList<OmapRitdb>();
	private RitdbConn _ritdbConn = null;
	
	private OmapRitdbFactory(String name, Connection sqlConn) throws SQLException {
		_name = name;
		_ritdbConn = new RitdbConn(sqlConn);
	}
	
	public static OmapRitdbFactory createFactoryFor(String name, Connection sqlConn) throws SQLException {
		OmapRitdbFactory fac = new OmapRitdbFactory(name, sqlConn);
		factories.put(name, fac);
		return fac;
	}
	
	public static OmapRitdbFactory instance(String name) {
		return factories.get(name);
	}

	public static void closeUp(String name) {
		OmapRitdbFactory fac = instance(name);
		if (fac != null)
			fac.closeUp(true);
	}
	
	/**
	 * Commits every tracked map first, because closing the reader and writer afterwards leaves the
	 * maps with no usable store.
	 */
	public void closeUp(boolean closeSqlConnection) {
		for (OmapRitdb rmap : _list)
			rmap.closeUp();
		_list.clear();
		// The connection must be fetched before closing, since RitdbConn.closeUp() nulls the
		// reader and writer and connection() then returns null.
		Connection conn = _ritdbConn.connection();
		if (_ritdbConn != null)
			_ritdbConn.closeUp();
		if (closeSqlConnection)
				try {
					conn.close();
				}
				catch (SQLException ignore) {}
		// The factory is unregistered even if closing the SQL connection failed; that failure is
		// ignored.
		if (factories.get(_name) == this)
			factories.remove(_name);
	}
	
	public Iterator<OmapRitdb> iterator() {
		return _list.iterator();
	}
	
	public RitdbReader reader() {
		return _ritdbConn.reader;
	}
	
	public RitdbWriter writer() {
		return _ritdbConn.writer;
	}

	/**
	 * Remove OmapRitdb instance from the factory. May perform
	 * an update before continuing to remove it.
	 * @param r instance to remove.
	 * @param autoUpdate if true, will perform an update on the object
	 * if isDirty() returns true before continuing to remove it.
	 */
	public void remove(OmapRitdb r, boolean autoUpdate) {
		// Without autoUpdate, changes not yet committed on r are not written by this factory's
		// closeUp() any more.
		if (autoUpdate)
			r.closeUp();
		_list.remove(r);
	}

	/**
	 * Creates an instance for this factory, kept so that it is closed
	 * up along with the factory.
	 * <p>
	 * Call commitIfDirty() to cause updating to store, or turn on
	 * auto commit.
	 */
	public OmapRitdb make(String... nameVals) {
		OmapRitdb r = new OmapRitdb(_ritdbConn, nameVals);
		// Tracked so that the factory's closeUp() commits it.
		_list.add(r);
		return r;
	}

	public OmapRitdb make(OrderedMap cacheMap, String... nameVals) {
		OmapRitdb r = new OmapRitdb(_ritdbConn, cacheMap, nameVals);
		_list.add(r);
		return r;
	}
	
	/**
	 * Creates an OmapRitdbNode for this factory, which will share the same
	 * connection as this factory.
	 * @param allowDuplicateKeyNames allows same attribute names to appear
	 * in an entry
	 * @param nameVals items to use for matching a query.
	 */
	public OmapRitdbNode makeNode(boolean allowDuplicateKeyNames, String... nameVals) {
		OmapRitdbNode r = new OmapRitdbNode(_ritdbConn, allowDuplicateKeyNames, nameVals);
		_list.add(r);
		return r;
	}
	
	public OmapRitdbNode makeNode(String... nameVals) {
		OmapRitdbNode r = new OmapRitdbNode(_ritdbConn, nameVals);
		_list.add(r);
		return r;
	}
	
	public OmapRitdbNode makeNode(OrderedMap cacheMap, String... nameVals) {
		OmapRitdbNode r = new OmapRitdbNode(_ritdbConn, cacheMap, nameVals);
		_list.add(r);
		return r;
	}
	
}
