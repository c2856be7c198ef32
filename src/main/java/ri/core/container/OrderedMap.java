/*
 * Keeps string keys and arbitrary values in two parallel lists that share one index, so entries
 * stay in insertion order and null keys are allowed. Lookups scan the lists from the front and
 * take the first matching key. Put replaces that entry in place, unless the map was built to allow
 * duplicate keys, in which case it always appends. A lazily built key set backs containsKey and is
 * discarded whenever keys change, and a dirty flag records changes until clearDirtyBit is called.
 * Entries can be loaded from "key=value" strings or an SmOmap, and written back out as
 * comma-separated key=value text.
 */
package ri.core.container;

import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ri.core.cff.CffWriter;

import rtalk.sm.SmArray;
import rtalk.sm.SmOmap;
import rtalk.util.GuruUtilities;
import rtalk.util.RtByteBuffer;

/**
 * This implements a Map structure that maintains the <i>order</i> of the entries -- both keys and
 * values -- that were added and it allows <b>null</b> keys.
 * Keys are tested for equality using obj.equals(otherObj).
 * As for values, they are also compared using obj.equals(otherObj).
 * 
 */
public class OrderedMap implements Map<String, Object>, Serializable
{
    /**
     * Keys and values at the same index form one entry; every mutator changes both lists together
     * so their sizes stay equal.
     */
    private ArrayList<String> _keys;
    private ArrayList<Object> _items;
    /**
     * Built from _keys by keySet only while null, so duplicate keys appear in it once.
     */
    private LinkedHashSet<String> _keySet = null; // will be updated when new keys are added (or removed).
    /**
     * When true, put never looks for an existing key, so one key can sit at several indexes and
     * get returns the first of them.
     */
    private boolean _allowDuplicateKeynames = false;
    /**
     * Constructors that load entries clear it at the end; the copy constructor and clone carry the
     * source's value over instead.
     */
    private boolean _dirty = false;  // set when there is a change

    public OrderedMap()
    {
        this(false);
    }

    public OrderedMap(boolean allowDuplicateKeynames)
    {
        _allowDuplicateKeynames = allowDuplicateKeynames;
        _keys = new ArrayList<String>(50);
        _items = new ArrayList<Object>(50);
        clearDirtyBit();
    }

    /**
     * Each string goes through add, so "name=value" is split at its first '=' and a string with no
     * '=' becomes a value under a null key.
     */
    public OrderedMap(boolean allowDuplicateKeynames, String... sa)
    {
        _allowDuplicateKeynames = allowDuplicateKeynames;
        int len = sa==null ? 0 : sa.length;
        _keys = new ArrayList<String>(len);
        _items = new ArrayList<Object>(len);
        for(int i = 0; i < len; i++)
        {
            add(sa[i]);
        }
        clearDirtyBit();
    }

    /*--------------------------------------------------------------------------------
        NOTE: in this case, the values will be:
            List: converted to a string: item1~item2~item3...
            Obj: .toString()
    --------------------------------------------------------------------------------*/
    public OrderedMap(SmOmap smOmap)
    {
        // Duplicates are enabled so every key read, including those flattened from nested maps, is
        // appended rather than merged into an earlier entry.
        _allowDuplicateKeynames = true;
        _keys = new ArrayList<String>();
        _items = new ArrayList<Object>();
        if(smOmap.getName() != null)
        {
            this.put(smOmap.getName(), null); // just a "this field exists"
        }
        while(!smOmap.atEnd())
        {
            // Each pass reads a key and then its value from the same _contents stream, so these
            // two reads must stay in this order.
            String key = smOmap._contents.getString();
            Object v = smOmap._contents.getObject();
            if(v != null && v.getClass() == SmArray.class)
            { // get as a simple array string: item1~item2~item3...
                RtByteBuffer buf = new RtByteBuffer();
                ArrayList<String> list = ((SmArray)v).toList();
                for(int i = 0; i < list.size(); i++)
                {
                    buf.sep('~');
                    buf.append(list.get(i));
                }
                this.put(key, GuruUtilities.asString(buf.toBytes()));
            }
            else if(v != null && v.getClass() == SmOmap.class)
            { // nested map: its entries are added directly
                // The outer key is dropped; only the nested map's own key/value pairs are added,
                // each value cast to String.
                SmOmap vv = (SmOmap)v;
                while(!vv.atEnd())
                {
                    this.put(vv._contents.getString(), (String)vv._contents.getObject());
                }
            }
            else
            {
                // Other values are stored as their toString text, and null stays null.
                this.put(key, (v == null ? null : v.toString()));
            }
        }
        // Loading is not counted as a change, so a freshly built map reports isDirty false.
        clearDirtyBit();
    }

    public OrderedMap(Map<? extends String, ? extends Object> map, boolean allowDuplicateKeynames)
    {
        _allowDuplicateKeynames = allowDuplicateKeynames;
        _keys = new ArrayList<String>();
        _items = new ArrayList<Object>();
        putAll(map);
        clearDirtyBit();
    }

    public OrderedMap(OrderedMap omap)
    {
        // The ArrayList copy constructor makes new lists holding the same value objects. Adding or
        // removing entries in one map does not affect the other, but changing a shared value
        // object shows in both.
        _keys = new ArrayList<String>(omap._keys);
        _items = new ArrayList<Object>(omap._items);
        // Left null so the copy rebuilds its own key set on first use.
        _keySet = null;
        _allowDuplicateKeynames = omap._allowDuplicateKeynames;
        _dirty = omap._dirty;
    }

    public Object clone()
    {
        // Built through the constructor rather than Object.clone, so _keySet starts null and the
        // lists are new shallow copies.
        OrderedMap newOne = new OrderedMap(this._allowDuplicateKeynames);
        newOne._keys = new ArrayList<String>(_keys);
        newOne._items = new ArrayList<Object>(_items);
        newOne._dirty = this._dirty;
        return newOne;
    }

    public Object add(Object value)
    {
        String s = value == null ? null : value.toString();
        // The split is at the first '=': "a=b=c" gives key "a" and value "b=c", "a=" gives a null
        // value, and "=x" gives key "" with value "x".
        int pos = s == null ? -1 : s.indexOf('=');
        if(pos < 0)
        {
            // With no '=' the entry is appended under a null key without any lookup. The original
            // object, not its string, is stored, and null is never returned.
            _keys.add(null);
            _items.add(value);
            _keySet = null; // no longer valid. so discard
            setDirtyBit();
            return null;
        }
        else
        {
            String key = s.substring(0, pos);
            String val;
            if(pos == s.length() - 1)
                val = null;
            else
                val = s.substring(pos+1);
            return this.put(key, val);
        }
    }

    public void clear()
    {
        _keys.clear();
        _items.clear();
        _keySet = null;
        setDirtyBit();
    }

    /** check if contents have changed. */
    public boolean isDirty(){ return _dirty; }
    public void clearDirtyBit(){ _dirty = false; }
    private void setDirtyBit(){ _dirty = true; }
    /**
     * Null-aware comparison: prev "x" and current "x" leave the flag alone, while prev null and
     * current "y" set it.
     */
    private void setDirtyBitIf(Object prev, Object current)
    {
        if(prev == null)
        {
            if(current != null)
                setDirtyBit();
        }
        else if(!prev.equals(current))
        {
            setDirtyBit();
        }
    }

    public boolean containsKey(Object key)
    {
        // LinkedHashSet accepts a null element, so containsKey(null) finds entries stored under a
        // null key.
        keySet(); // make sure this is built.
        return _keySet.contains(key);
    }

    public boolean containsValue(Object value)
    {
        Object v;
        // A linear scan in index order; a null argument matches a stored null value.
        int len = _keys.size();
        for(int i = 0; i < len; i++)
        {
           v = _items.get(i);
           if(v == null)
           {
               if(value == null)
                   return true;
           }
           else // NON-null object here
           {
               if(v.equals(value))
                    return true;
           }
        }
        return false;
    }

    public boolean equals(Object ob)
    {
        // The superclass is Object, so two maps are equal only when they are the same instance,
        // and hashCode follows identity too.
        return super.equals(ob);
    }

    public int hashCode()
    {
        return super.hashCode();
    }

    public int size()
    {
        return _keys.size();
    }

    public Set<Map.Entry<String,Object>> entrySet()
    {
        Map.Entry<String,Object> entry;
        // A snapshot: calling setValue on a returned entry does not change the map. When duplicate
        // keys carry equal values, those pairs collapse into one set element.
        Set<Map.Entry<String,Object>> set = new LinkedHashSet<Map.Entry<String,Object>>();
        int len = this.size();
        String key;
        Object val;

        for(int i = 0; i < len; i++)
        {
            key = _keys.get(i);
            val = _items.get(i);
            entry = new AbstractMap.SimpleEntry<String,Object>(key,val);
            set.add(entry);
        }
        return set;
    }

    public Object get(Object key)
    {
        return get(0, key);
    }

    /**
     * The search starts at startIndex, which must not be negative, and returns the first match at
     * or after it. A miss and a stored null value both give null.
     */
    public Object get(int startIndex, Object key)
    {
        Object k;
        int len = _keys.size();

        for(int i = startIndex; i < len; i++)
        {
            k = _keys.get(i);
            if(k == null)
            {
                if(key == null)
                    return _items.get(i);
            }
            else if(k.equals(key))
                return _items.get(i);
        }
        return null;
    }

    /** returns -1 if not found. */
    public int getIndexFor(Object key)
    {
        Object k;
        int len = _keys.size();

        for(int i = 0; i < len; i++)
        {
            k = _keys.get(i);
            if(k == null)
            {
                if(key == null)
                    return i;
            }
            else if(k.equals(key))
                return i;
        }
        return -1;
    }

    /** returns -1 if not found. */
    public int getIndexForIgnoreCase(Object key)
    {
        Object k;
        int len = _keys.size();
        // The key is compared by its text; a null key matches only entries stored under a null
        // key.
        String sKey = key==null ? null : key.toString();

        for(int i = 0; i < len; i++)
        {
            k = _keys.get(i);
            if(k == null)
            {
                if(key == null)
                    return i;
            }
            else if(k.toString().equalsIgnoreCase(sKey))
                return i;
        }
        return -1;
    }

    public void putKeyAt(int ndx, String key)
    {
        // No uniqueness check is made, so this can produce two equal keys even when duplicates are
        // disallowed. ArrayList.set throws for an out-of-range index.
        String prevKey = _keys.set(ndx, key);
        _keySet = null; // no longer valid. so discard
        setDirtyBitIf(prevKey, key);
    }

    public String getKeyAt(int ndx)
    {
        // A negative index gives null, but an index at or past size still throws
        // IndexOutOfBoundsException.
        if(ndx < 0) return null;
        return _keys.get(ndx);
    }

    public String getKeyAtAsString(int ndx)
    {
        if(ndx < 0) return null;
        Object ob = _keys.get(ndx);
        return ob==null ? null : ob.toString();
    }

    public String getKeyValueAt(int ndx)
    {
        String key = _keys.get(ndx);
        Object val = _items.get(ndx);
        // A null value prints as empty and a null key omits "key=". Key "a" with null gives "a=",
        // and null with "x" gives "x", which is the form add parses back.
        if(val==null) val = "";

        if(key == null) return val.toString();
         return key + '=' + val;
    }

    public void putValueAt(int ndx, Object val)
    {
        // Only the value changes, so the cached key set stays valid.
        Object prev = _items.set(ndx, val);
        setDirtyBitIf(prev, val);
    }

    public Object getValueAt(int ndx)
    {
        if(ndx < 0) return null;
        return _items.get(ndx);
    }

    public String getValueAtAsString(int ndx)
    {
        if(ndx < 0) return null;
        Object ob = _items.get(ndx);
        return ob==null ? null : ob.toString();
    }

    public String getValueAsString(Object key)
    {
        int ndx = getIndexFor(key);
        if(ndx < 0) return null;
        return getValueAtAsString(ndx);
    }

    public String getValueAsStringIgnoreCase(Object key)
    {
        int ndx = getIndexForIgnoreCase(key);
        if(ndx < 0) return null;
        return getValueAtAsString(ndx);
    }

    public boolean isEmpty()
    {
        if(_keys.size() == 0) return true;
        return false;
    }

    public Set<String> keySet()
    {
        // Reused until a key change discards it.
        if(_keySet == null) _keySet = new LinkedHashSet<String>(_keys);
        return _keySet;
    }

    public Collection<Object> values()
    {
        return new ArrayList<Object>(_items);
    }

    public Object put(String key, Object value)
    {
        int ndx;

        // Allowing duplicates skips the lookup, so every put appends.
        if(_allowDuplicateKeynames)
            ndx = -1;
        else
            ndx = getIndexFor(key);

       Object prevVal;
      if(ndx < 0)
      {// keyname could be a duplicate or does not exist
          // A new entry always sets the dirty bit, even when the value is null.
          _keys.add(key);
          _items.add(value);
          prevVal = null;
          setDirtyBit();
      }
      else
      {  //keyname already exists
          // The entry keeps its position: putting "Apple" twice leaves one entry at its first
          // index holding the second value.
          prevVal = _items.get(ndx);
          _keys.set(ndx, key);
          _items.set(ndx, value);
          setDirtyBitIf(prevVal, value);
      }

      _keySet = null; // no longer valid. so discard
      return prevVal;
    }

    public Object put(KeyValPair kvp)
    {
        if(kvp == null)
            return null;

        return this.put(kvp.getKey(), kvp.getVal());
    }

    public void putAll(Map<? extends String, ? extends Object> t)
    {
        if(t == null) return;
        // The OrderedMap overload copies by index, keeping order, null keys and duplicate entries.
        if(t instanceof OrderedMap)
        {
            putAll((OrderedMap)t); // call a faster method
            return;
        }

        // For other maps the order is whatever t.keySet iterates.
        Iterator<? extends String> it= t.keySet().iterator();
        String key;
        while(it.hasNext())
        {
            key = it.next();
            this.put(key, t.get(key));
        }
    }

    public void putAll(KeyValMap kvm)
    {
        if(kvm == null) return;
        Iterator<String> it= kvm.keySet().iterator();
        String key;
        while(it.hasNext())
        {
            key = it.next();
            this.put(key, kvm.getValFor(key));
        }
    }

    public void putAll(OrderedMap t)
    {
        if(t == null) return;
        int len = t.size();
        String key;
        Object val;

        // Each entry goes through put, so if this map disallows duplicates, a repeated key
        // overwrites its earlier value at the first position.
        for(int i = 0; i < len; i++)
        {
            key = t.getKeyAt(i);
            val = t.getValueAt(i);
            this.put(key, val);
        }
    }

    public Object remove(Object key)
    {
        // Only the first entry with this key is removed; later duplicates stay.
        int ndx = getIndexFor(key);
        if(ndx < 0) return null;
        Object prev = _items.get(ndx);
        _keySet = null; // no longer valid. Discard
        _keys.remove(ndx);
        _items.remove(ndx);
        setDirtyBit();
        return prev;
    }

    /**
     * An out-of-range index returns null instead of throwing. The call o.remove(1) in main picks
     * this overload because 1 is an int literal.
     */
    public Object remove(int ndx)
    {
        if(ndx < 0) return null;
        if(ndx >= this.size()) return null;
        _keySet = null; // no longer valid. Discard
        Object prev = _items.get(ndx);
        _keys.remove(ndx);
        _items.remove(ndx);
        setDirtyBit();
        return prev;
    }

    public Object setValueAt(int ndx, String key, Object value)
    {
        // A negative index appends an empty slot, which is then filled below, so the returned
        // previous value is null.
        if(ndx < 0) // append at the end
        {
            ndx = _items.size();
            _items.add(null);
            _keys.add(null);
        }

        Object prevVal = _items.get(ndx);
        String prevKey = _keys.get(ndx);
        // Key uniqueness is not checked here.
        _keys.set(ndx, key);
        _items.set(ndx, value);
        _keySet = null; // no longer valid. Discard
        setDirtyBitIf(prevVal, value);
        setDirtyBitIf(prevKey, key);

        return prevVal;
    }

    public Object setValueIgnoreCase(String key, Object val)
    {
        // Matching ignores case, and a match keeps its existing key spelling: with "Color" stored,
        // setting "COLOR" changes only the value.
        int ndx = getIndexForIgnoreCase(key);
        Object prevVal;
        if(ndx < 0)
        {
            // With no case-insensitive match there is no exact match either, so put adds a new
            // entry.
            put(key, val);
            return null;
        }

        prevVal = _items.get(ndx);
        _items.set(ndx, val);
        setDirtyBitIf(prevVal, val);
        return prevVal;
    }

    public void trimAllValues()
    {
        Object val;
        int len = this.size();
        for(int i = 0; i < len; i++)
        {
            val = this.getValueAt(i);
            // Only String values are trimmed; other values are left as they are.
            if(val instanceof String)
            {
                String s = (String)val;
                String trimmed = s.trim();
                this.putValueAt(i, trimmed);
                if(!trimmed.equals(s))
                    setDirtyBit();
            }
        }
    }

    public void trimAllKeys()
    {
        String key;
        int len = this.size();
        for(int i = 0; i < len; i++)
        {
            key = this.getKeyAt(i);
            // Null keys are skipped. Trimming can make two keys equal, and such entries are not
            // merged.
            if(key != null)
            {
                String trimmed = key.trim();
                this.putKeyAt(i, trimmed);
                if(!trimmed.equals(key))
                    setDirtyBit();
            }
        }
    }

     /******************************************************************************************************************
     * Stream out as CFF
    ******************************************************************************************************************/
    public void cffStreamOut(CffWriter dout)throws IOException
    {
        // A null writer writes nothing. Otherwise the line matches toString's output followed by a
        // newline.
        if(dout == null) return;
        int len = this.size();
        for(int i = 0; i < len; i++)
        {
            if(i > 0) dout.write(",");
            dout.write(getKeyValueAt(i));
        }
        dout.newLine();
    }

    public String toString(int startIndex, String sep)
    {
        StringBuilder sb = new StringBuilder();
        int len = _keys.size();
        // A startIndex at or past size gives "". For a=1,b=2,c=3, toString(1, ";") gives
        // "b=2;c=3".
        if(len > startIndex)
            sb.append(getKeyValueAt(startIndex));

        for(int i = startIndex+1; i < len; i++)
            sb.append(sep).append(getKeyValueAt(i));

        return sb.toString();
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        int len = _keys.size();
        for(int i = 0; i < len; i++)
        {
            if(i>0) sb.append(',');
            sb.append(getKeyValueAt(i));
        }
        return sb.toString();
    }

    //----------------------------------
    // Test driver
    //----------------------------------
    public static void main(String[] args)
    {
        // The default map disallows duplicates, so the second "Apple" put replaces "good" with
        // "ok" at index 0.
        OrderedMap o = new OrderedMap();

        o.put("Apple", "good");
        o.put("Apple", "ok");
        o.put("Banana", "good");
        o.put("Cherry", "ok");
        o.put(null, "gotNuthin");
        o.put("Durian", "bad");

        // The null key prints as just its value:
        // Apple=ok,Banana=good,Cherry=ok,gotNuthin,Durian=bad.
        System.out.println("The Map: " + o.toString());
        System.out.println("");

        System.out.println("ContainsKey 'Banana': " + o.containsKey("Banana"));
        System.out.println("ContainsKey null: " + o.containsKey(null));
        System.out.println("");

        for(int i = 0; i < o.size(); i++)
        {
            System.out.println("Entry " + i + ": " + o.getKeyValueAt(i));
        }
        System.out.println("");

        // Gives 2, the lowercase lookup gives -1, the ignore-case lookup gives 2, and null gives
        // 3.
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
        // Prints null, because the only "Apple" entry is at index 0, before the start index.
        result = o.get(1, "Apple");
        System.out.println("Apple(1) = " + result);

        System.out.println("");
        o.remove("Banana");
        System.out.println("Removed Banana: " + o.toString());
        // After Banana is removed, index 1 holds Cherry, leaving Apple=ok,gotNuthin,Durian=bad.
        o.remove(1);
        System.out.println("Removed 1: " + o.toString());
        System.out.println("");

        OrderedMap p = new OrderedMap();
        p.putAll(o);
        System.out.println("New Copy: " + p);
        System.out.println("");

        // Removes the null-key entry, leaving Apple=ok,Durian=bad, so containsKey(null) prints
        // false.
        o.remove(null);
        System.out.println("Removed null " + o);
        System.out.println("ContainsKey null: " + o.containsKey(null));
    }

}
