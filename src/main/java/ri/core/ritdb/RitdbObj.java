package ri.core.ritdb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ri.core.container.OrderedMap;

/**
 * An item that shadows our conceptual "object" stored in the RITdb. We have
 * an eid, and a map of string, object items related to it. Any change sets
 * our "dirty" bit.
 */
public class RitdbObj {

	private Long _entityId = null;
	private OrderedMap _values = new OrderedMap();
	private OrderedMap _values2 = null;
	private boolean _dirty = false;
	
	public RitdbObj() {
	}
	
	/**
	 * An object built with an id starts clean, unlike entityId(Long), which marks it dirty.
	 */
	public RitdbObj(Long entityId) {
		_entityId = entityId;
		clearDirtyBit(); //just in case
	}
	
	public void entityId(Long entityId) {
		_entityId = entityId;
		setDirtyBit();
	}
	public Long entityId() {return _entityId;}
	
	/**
	 * An indexId of 0 (as used by add(name, value)) stores a plain value. A positive indexId
	 * stores into a 1-based slot of a list. value2 is always a plain put into a separate map.
	 */
	public void add(int indexId, String name, Object value, Object value2) {
		//...this is the real work: if indexId is present,
		//then create (as needed) a list in the main map,
		//each element of which are added in order of their index ids.
		addValueToMap(_values, name, indexId, value);
		if (value2 != null) {
			if (_values2 == null)
				_values2 = new OrderedMap();
			_values2.put(name, value2);
		}
		setDirtyBit();
	}
	
	public void add(String name, Object value) {
		add(0, name, value, null);
	}

	/**Static worker for assembling values...
	 * @param map
	 * @param name
	 * @param indexId
	 * @param value
	 */
	public static void addValueToMap(Map<String, Object> map, String name, Integer indexId, Object value) {
		// For example, with "a"="x" already present, an indexId of 3 for "y" gives ["x", null,
		// "y"]. An indexId of 1 would instead replace "x" in the new list.
		if (indexId != null && indexId > 0) {
			List<Object> list = null;
			Object entry = map.get(name);
			if (entry instanceof List<?>)
				list = (List<Object>)entry;
			if (list == null) {//just in case
				list = new ArrayList<Object>();
				map.put(name, list);
				//careful with order -- if below, we just added a list
				if (entry != null)
					list.add(entry);
			}
			//make room as needed, leaving entries null
			while (list.size() < indexId.intValue())
				list.add(null);
			//add/replace the entry given its index id
			list.set(indexId.intValue() - 1, value);
		}
		else
			if (value != null)
				map.put(name, value);
	}

	public Object value(String key) {return _values.get(key);}
	public String valueAsString(String key) {
		Object v = _values.get(key);
		return v == null ? null : v.toString();
	}

	public Object value2(String key) {return _values2 == null ? null : _values2.get(key);}
	public String value2AsString(String key) {
		if (_values2 == null)
			return null;
		Object v2 = _values2.get(key);
		return v2 == null ? null : v2.toString();
	}
	
	/**
	 * Returns the live map, so changes made through it do not set the dirty bit.
	 */
	public Map<String, Object> values() {return _values;}
	/**
	 * Returns null rather than an empty map when there are no second values.
	 */
	public Map<String, Object> values2() {return _values2 == null || _values2.size() == 0 ? null : _values2;}
	
	public void clearDirtyBit() {_dirty = false;}
	public void setDirtyBit() {_dirty = true;}
	public boolean isDirty() {return _dirty;}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (_values2 == null || _values2.size() == 0)
			sb.append("(").append(_entityId).append(") ").append(_values);
		else
			sb.append("(").append(_entityId).append(") [").append(_values).append("], value2=[").append(_values2).append("]");
		return sb.toString();
	}
	
}
