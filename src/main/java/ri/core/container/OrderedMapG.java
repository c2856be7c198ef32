/*
 * Keeps a String-keyed map as two parallel lists, _keys and _items, where the key and the value at
 * index i belong together. This keeps insertion order and lets entries be read or replaced by
 * position as well as by key. Key lookups scan from the front, so the first matching key wins.
 * With duplicate keys allowed, put always appends; otherwise it replaces the first match in place.
 * A LinkedHashSet of keys is built lazily for containsKey and keySet, and each method that changes
 * keys nulls it so it is rebuilt. A dirty flag records whether anything changed since construction
 * or the last clearDirtyBit call.
 */
package ri.core.container;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

// A Map but with the added feature of allowing multiple
//  same-name keys and allowing setting values by index,
//  although normally values are only retrieved by keyname.
public class OrderedMapG<E>  implements Map<String,E>,  Serializable {

	/**
	 * Keys by position, always the same length as _items; may hold null keys and, when duplicates
	 * are allowed, repeated names.
	 */
	private ArrayList<String> _keys;
	private ArrayList<E>      _items;
	/**
	 * Cached distinct keys in first-seen order, built by keySet(); null means stale and is rebuilt
	 * on the next use.
	 */
	private LinkedHashSet<String>   _keySet = null;      
	private boolean           _allowDuplicateKeynames = false;
	private boolean           _dirty = false;  // Has the contents changed from the original?
	
	public OrderedMapG() {
		this(false);
	}
	
	public OrderedMapG(boolean allowDuplicateKeynames) {
		_allowDuplicateKeynames = allowDuplicateKeynames;
		_keys = new ArrayList<String>();
		_items = new ArrayList<E>();
		clearDirtyBit();
	}

	/**
	 * Appends a value under a null key, so get(null) finds it only if no earlier null key exists;
	 * returns null because nothing is replaced.
	 */
	public E add(E value) {
		_keys.add(null);
		_items.add(value);
		_keySet = null;
		setDirtyBit();
		return null;
	}


	@Override
	public void clear() {
		_keys.clear();
		_items.clear();
		_keySet = null;
		setDirtyBit();
	}
	
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public Object clone() {
		// The key cache is not copied; the clone rebuilds it on its first containsKey or keySet
		// call. The lists are new, but their elements are shared with this map.
		OrderedMapG<E> newOne = new OrderedMapG<E>(_allowDuplicateKeynames);
		newOne._keys = new ArrayList<String>(_keys);
		newOne._items = new ArrayList<E>(_items);
		newOne._dirty = _dirty;
		return newOne;
	}

	public boolean isDirty() {
		return _dirty;
	}
	
	
	public void clearDirtyBit() {
		_dirty = false;
	}
	
	private void setDirtyBit() {
		_dirty = true;
	}
	
	/**
	 * Marks dirty only on a real change: null to non-null, or a non-null previous value not equal
	 * to the new one. Null to null, or "a" to "a", leaves the flag unchanged.
	 */
	private void setDirtyBitIf(Object prev, Object current) {
		if (prev == null && current != null)
			setDirtyBit();
		else if (prev != null) {  // still occupied
			if (!prev.equals(current)) {
				setDirtyBit();
			}
		}
	}
	
	
	@Override
	public boolean containsKey(Object key) {
		// Builds the lazy key set if needed, so membership is a hash lookup instead of a list
		// scan.
		keySet();
		return _keySet.contains(key);
	}

	@Override
	public boolean containsValue(Object value) {
		int len = _keys.size();
		for (int i = 0; i < len; ++i) {
			E v = _items.get(i);
			if (v == null && value == null)
				return true;
			if (v != null && v.equals(value))
				return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object ob) {
		return super.equals(ob);
	}

	@Override
	public Set<java.util.Map.Entry<String, E>> entrySet() {
		// Builds a fresh snapshot on each call from SimpleEntry copies, so setValue on an entry
		// does not write back. Identical key/value pairs collapse, so two "Apple"="ok" entries
		// appear once.
		Set<java.util.Map.Entry<String, E>> set = new LinkedHashSet<Entry<String,E>>();
		int len = size();
		for (int i = 0; i < len; ++i) {
			String key = _keys.get(i);
			E val = _items.get(i);
			Entry<String,E> entry = new AbstractMap.SimpleEntry<String,E>(key, val);
			set.add(entry);
		}
		return set;
	}

	@Override
	public E get(Object key) {
		return get(0, key);
	}
	
	/**
	 * Starts the scan at startIndex so callers can step past an earlier match to reach later
	 * duplicates; with Apple at 0 and 1, get(1,"Apple") returns the value at 1. A null result
	 * means either no match or a null value; a negative startIndex makes the list access throw.
	 */
	public E get(int startIndex, Object key) {
		int len = _keys.size();
		for (int i = startIndex; i < len; ++i) {
			Object k = _keys.get(i);
			if (k == null) {
				if (key == null)   // k null and key null
					return _items.get(i);
			}
			else if (k.equals(key))   // !=null
				return _items.get(i);
		}
		return null;
	}

	/**
	 * Returns the first position whose key equals key, with null matching only null, or -1 when
	 * absent.
	 */
	public int getIndexFor(String key) {
		int len = _keys.size();
		for (int i = 0; i < len; ++i) {
			Object k = _keys.get(i);
			if (k == null) {
				if (key == null)   // k null and key null
					return i;
			}
			else if (k.equals(key))   // !=null
				return i;
		}
		return -1;
	}
	
	/**
	 * Same scan but with equalsIgnoreCase, so "cherry" finds "Cherry"; a null key matches only a
	 * null entry.
	 */
	public int getIndexForIgnoreCase(String key) {
		int len = _keys.size();
		for (int i = 0; i < len; ++i) {
			String k = _keys.get(i);
			if (k == null) {
				if (key == null)   // k null and key null
					return i;
			}
			else if (k.equalsIgnoreCase(key))   // !=null
				return i;
		}
		return -1;
	}

	/**
	 * Replaces only the key at ndx and leaves its value alone; ndx must be in range or the list
	 * throws.
	 */
	public void putKeyAt(int ndx, String key) {
		String prevKey = _keys.set(ndx, key);
		_keySet = null;
		setDirtyBitIf(prevKey, key);
	}
	
	/**
	 * A negative index returns null instead of throwing, so a -1 from getIndexFor can be passed
	 * straight in.
	 */
	public String getKeyAt(int ndx) {
		if (ndx < 0)
			return null;
		return _keys.get(ndx);
	}

	
	public String getKeyAtAsString(int ndx) {
		if (ndx < 0)
			return null;
		Object ob = _keys.get(ndx);
		return ob == null ? null : ob.toString();
	}
	
	
	/**
	 * Formats the entry as key=value, or just the value when the key is null; a null value prints
	 * as empty, so ("Apple", null) gives "Apple=".
	 */
	public String getKeyValueAt(int ndx) {
		String key = _keys.get(ndx);
		Object val = _items.get(ndx);
		if (val == null)
			val = "";
		if (key == null)
			return val.toString();
		return new StringBuilder(key).append('=').append(val).toString();
	}
	
	
	/**
	 * Keys are unchanged here, so the key cache stays valid.
	 */
	public void putValueAt(int ndx, E val) {
		E prev = _items.set(ndx, val);
		setDirtyBitIf(prev, val);
	}
	
	
	public E getValueAt(int ndx) {
		if (ndx < 0)
			return null;
		return _items.get(ndx);
	}

	public String getValueAtAsString(int ndx) {
		if (ndx < 0)
			return null;
		E ob = _items.get(ndx);
		return ob == null ? null : ob.toString();
	}

	/**
	 * A -1 index becomes null, so null means either a missing key or a null value.
	 */
	public String getValueAsString(String key) {
		int ndx = getIndexFor(key);
		if (ndx < 0)
			return null;
		return getValueAtAsString(ndx);
	}
	
	public String getValueAsStringIgnoreCase(String key) {
		int ndx = getIndexForIgnoreCase(key);
		if (ndx < 0)
			return null;
		return getValueAtAsString(ndx);
	}
	
	

	@Override
	public Collection<E> values() {
		// Returns a copy, so changes to it do not reach the map.
		return new ArrayList<E>(_items);
	}

	@Override
	public boolean isEmpty() {
		if (_keys.size() == 0)
			return true;
		return false;
	}

	@Override
	// Returns a COPY and not a reference
	public Set<String> keySet() {
		// Rebuilt from _keys only after a mutator has nulled it; repeated names collapse to one
		// entry and a null key is kept. Until the next change, repeated calls return the same set
		// object.
		if (_keySet == null)
			_keySet = new LinkedHashSet<String>(_keys);
		return _keySet;
	}

	@Override
	public E put(String key, E value) {
		// With duplicates allowed, ndx is forced to -1 so every put appends; otherwise the first
		// matching key is overwritten and keeps its position.
		int ndx;
		if (_allowDuplicateKeynames)
			ndx = -1;
		else
			ndx = getIndexFor(key);
		
		E prevVal = null;
		if (ndx < 0) {
			_keys.add(key);
			_items.add(value);
			prevVal = null;
			setDirtyBit();
		}
		else {
			prevVal = _items.get(ndx);
			_keys.set(ndx, key);
			_items.set(ndx, value);
			setDirtyBitIf(prevVal, value);
		}
		// Cleared on both paths because an append adds a key.
		_keySet = null;
		return prevVal;
	}

	
	public void putAll(Map<? extends String, ? extends E> t) {
		if (t == null)
			return;
		// Another OrderedMapG goes to the index-based overload so its repeated keys and order are
		// copied; a plain Map yields only its distinct keys.
		if (t instanceof OrderedMapG) {
			putAll((OrderedMapG)t);
			return;
		}
		Iterator<? extends String> it = t.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			put(key, t.get(key));
		}
	}

	
	// Allows duplicate keys    (if possible)
	// Prime example is Query strings or Cookies
	//    where the "Key" is repeated with different Values.
	// If duplicate keys are not allowed, this just replaces
	//   the original key with same name
	public void putAll(OrderedMapG<E> t) {
		if (t == null)
			return;
		int len = t.size();
		for (int i = 0; i < len; ++i) {
			String key = t.getKeyAt(i);
			E val = t.getValueAt(i);
			put(key, val);
		}
	}
	
	
	
	@Override
	public E remove(Object key) {
		// Removes only the first entry with this key, matched by the key's toString form; later
		// duplicates stay.
		_keySet = null;
		int ndx = getIndexFor(key == null ? null : key.toString());
		if (ndx < 0)
			return null;
		E prev = _items.get(ndx);
		_keys.remove(ndx);
		_items.remove(ndx);
		setDirtyBit();
		return prev;
	}

	
	/**
	 * Out-of-range indexes return null without touching the cache or the dirty flag.
	 */
	public E remove(int ndx) {
		if (ndx < 0)
			return null;
		if (ndx >= size())
			return null;
		_keySet = null;
		E prev = _items.get(ndx);
		_keys.remove(ndx);
		_items.remove(ndx);
		setDirtyBit();
		return prev;
	}
	
	
	
	/**
	 * A negative ndx first appends a null/null slot and then fills it, so setValueAt(-1, k, v)
	 * appends without the duplicate-key check and returns null.
	 */
	public E setValueAt(int ndx, String key, E value) {
		if (ndx < 0) {
			ndx = _items.size();
			_items.add(null);
			_keys.add(null);
			setDirtyBit();
		}
		E prevVal = _items.get(ndx);
		String prevKey = _keys.get(ndx);
		_keys.set(ndx, key);
		_items.set(ndx, value);
		_keySet = null;
		setDirtyBitIf(prevVal, value);
		setDirtyBitIf(prevKey, key);
		return prevVal;
	}
	
	
	/**
	 * Null keys are skipped; trimming can make two keys equal, for example "a " and "a", and they
	 * are not merged.
	 */
	public void trimAllKeys() {
		int len = size();
		for (int i = 0; i < len; ++i) {
			String key = getKeyAt(i);
			if (key == null)
				continue;
			String trimmed = key.trim();
			putKeyAt(i, trimmed);
			if (!trimmed.equals(key))
				setDirtyBit();
		}
	}
	

	
	@Override
	public int size() {
		return _keys.size();
	}


	/**
	 * Joins entries from startIndex with sep; a startIndex at or past the end gives an empty
	 * string. For Apple=good followed by a null key with value x and sep ",", this gives
	 * "Apple=good,x".
	 */
	public String toString(int startIndex, String sep) {
		StringBuilder sb = new StringBuilder();
		int len = _keys.size();
		if (len > startIndex)
			sb.append(getKeyValueAt(startIndex));
		for (int i = startIndex + 1; i < len; ++i) {
			sb.append(sep).append(getKeyValueAt(i));
		}
		return sb.toString();
	}

	public String toString() {
		return toString(0, ",");
	}

	
	
	/**
	 * Demonstration with duplicates allowed: two Apple entries and one null key, exercising
	 * lookups by index and by key, and removal by both.
	 */
	public static void main(String[] args) {
		OrderedMapG<Object> o = new OrderedMapG<Object>(true);
		o.put("Apple", "good");
		o.put("Apple", "ok");
		o.put("Banana", "good");
		o.put("Cherry", "ok");
		o.put(null, "gotNuthin");
		o.put("Durian", "bad");

		System.out.println("The Map: "+o.toString());
		System.out.println( "" );
		System.out.println("ContainsKey 'Banana': " + o.containsKey("Banana"));
		System.out.println("ContainsKey null: " + o.containsKey(null));
		System.out.println( "" );
		for (int i = 0; i < o.size(); ++i)
			System.out.println("Entry " + i + ": " + o.getKeyValueAt(i));
		System.out.println( "" );
		int ndx = o.getIndexFor("Cherry");
		System.out.println("Cherry. Index = " + ndx);
		ndx = o.getIndexFor("cherry");
		System.out.println("cherry. Index = " + ndx);
		ndx = o.getIndexForIgnoreCase("cherry");
		System.out.println("cherry (ignore case). Index = " + ndx);
		ndx = o.getIndexFor(null);
		System.out.println("null. Index = " + ndx);
		
		Object result = o.get(0, "Apple");
		System.out.println("Apple(0) = " + result);
		result = o.get(1, "Apple");
		System.out.println("Apple(1) = " + result);

		System.out.println( "" );
		
		o.remove("Banana");
		System.out.println("Removed Banana: " + o.toString());
		o.remove(1);
		System.out.println("Removed 1: " + o.toString());

		System.out.println( "" );
		OrderedMapG<Object> p = new OrderedMapG<Object>();
		// p disallows duplicates, so repeated keys in o overwrite one another instead of being
		// appended.
		p.putAll(o);
		System.out.println("New Copy: " + p);

		System.out.println( "" );
		o.remove(null);
		System.out.println("Removed null " + o);
		System.out.println("ContainsKey null: " + o.containsKey(null));
		

	}


}
