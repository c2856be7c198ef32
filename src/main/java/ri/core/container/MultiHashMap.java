/*
 * Maps each key to an ArrayList of its values, created on the first put for that key.
 * LinkedHashMap keeps keys in the order they were first put, which is the order keys() iterates.
 */
package ri.core.container;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Key to list of values; get() returns the stored (live) list.
 */
public class MultiHashMap<K, V>
{
    private LinkedHashMap<K, ArrayList<V>> _map = new LinkedHashMap<K, ArrayList<V>>();

    public MultiHashMap()
    {
    }

    public void put(K key, V val)
    {
        ArrayList<V> list = _map.get(key);
        if(list == null)
        {
            list = new ArrayList<V>();
            _map.put(key, list);
        }
        // Duplicate values are kept, in put order.
        list.add(val);
    }

    public ArrayList<V> get(K key)
    {
        // Null for an unknown key. The returned list is the stored one, so changes to it show in
        // the map.
        return _map.get(key);
    }

    public Iterator<K> keys()
    {
        return _map.keySet().iterator();
    }

    /** Number of keys. */
    public int size()
    {
        return _map.size();
    }

    public void clear()
    {
        _map.clear();
    }
}
