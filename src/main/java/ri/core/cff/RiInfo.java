/*
 * RiInfo keeps a set of items, each an OrderedMap, under two indexes that share the same map
 * objects: _maps by the original key and _mapsUppercased by the uppercased key. The constructors
 * fill both indexes, either from a CffReader or from a flat map in which each entry becomes a
 * one-entry item. Lookups by key go through the uppercased index, so they ignore case. getKeys,
 * toString, getAsKeyVals and emitTo walk _maps instead, and set updates both indexes together.
 */
package ri.core.cff;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import ri.core.container.OrderedMap;
import ri.core.container.OrderedMapG;
import ri.core.util.StringManip;

public class RiInfo implements Serializable
{
  /**
   * If two keys differ only in case, _maps keeps both items but _mapsUppercased keeps one, so
   * size() and get(int) can disagree with toString and emitTo.
   */
  private OrderedMapG<OrderedMap> _maps;
  private OrderedMapG<OrderedMap> _mapsUppercased;
  
  public RiInfo()
  {
    _maps = new OrderedMapG<OrderedMap>();
    _mapsUppercased = new OrderedMapG<OrderedMap>();
  }

  public RiInfo(CffReader din) throws IOException
  {
    _maps = new OrderedMapG<OrderedMap>();
    _mapsUppercased = new OrderedMapG<OrderedMap>();

    if (din == null) return;

    int len;
    String key;
    String keyUppercase;

    do
    {

      // Reads one item per pass; the loop stops at the first null or empty map.
      OrderedMap omap = din.readAsOrderedMap(false);
      len = omap == null ? 0 : omap.size();

      if (len > 0)
      {
        // The item is keyed by its first key, or by the text of its first value when that key is
        // null.
        key = omap.getKeyAt(0);

        if (key == null)
        {
          Object val = omap.getValueAt(0);
          key = val == null ? null : val.toString();
        }

        keyUppercase = key == null ? null : key.toUpperCase();

        _maps.put(key, omap);
        _mapsUppercased.put(keyUppercase, omap);
      } // end of if-then
    }
    while (len > 0);
  }// end of RiInfo(CffReader)

  @SuppressWarnings({ "rawtypes", "unchecked" })
  public RiInfo(OrderedMap omapInfo)
  {
    _maps = new OrderedMapG<OrderedMap>();
    _mapsUppercased = new OrderedMapG<OrderedMap>();

    Iterator iter = omapInfo.entrySet().iterator();
    while (iter.hasNext())
    {
      // The cast is unchecked because the iterator is raw.
      Map.Entry<String,Object> entry = (Map.Entry<String,Object>)iter.next();
      String key = entry.getKey();
      Object val = entry.getValue();
      // A null-key entry is keyed by its value's text, and the value itself is dropped. For
      // example, (null, "FOO") becomes the item {"FOO": null}. This differs from the OrderedMapG
      // constructor below, which keeps the value.
      if (key == null)
      {
        key = val==null?null:val.toString();
        val = null;
      }
      String keyUppercase = key == null ? null : key.toUpperCase();
      OrderedMap omapVal = new OrderedMap();
      omapVal.put(key, val);
      _maps.put(key, omapVal);
      _mapsUppercased.put(keyUppercase, omapVal);
    } // end of while
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  public RiInfo(OrderedMapG<? extends Object> omapInfo)
  {
    _maps = new OrderedMapG<OrderedMap>();
    _mapsUppercased = new OrderedMapG<OrderedMap>();

    Iterator<? extends Map.Entry<String, ? extends Object>> iter = omapInfo.entrySet().iterator();
    while (iter.hasNext())
    {
      Map.Entry<String, ? extends Object> entry = iter.next();
      String key = entry.getKey();
      // Each entry keeps its value. A null-key entry is keyed by its value's text.
      Object val = entry.getValue();
      if (key == null) {
        val = entry.getValue();
        key = val==null?null:val.toString();
      }

      String keyUppercase = key == null ? null : key.toUpperCase();
      OrderedMap omapVal = new OrderedMap();
      omapVal.put(key, val);
      _maps.put(key, omapVal);
      _mapsUppercased.put(keyUppercase, omapVal);
    } // end of while
  }
  ///////////////////////////////////////////////////////////////////////////////////////////

  // //////////////////////////////////////////////////////////////////////////////////////
  public OrderedMap getAsKeyVals()
  { // first key and value of each item
    OrderedMap keyValsMap = new OrderedMap();
    int cnt = _maps.size();
    for (int i=0; i<cnt; i++) {
      OrderedMap omap = _maps.getValueAt(i);
      // Collects only the first key and first value of each item, in _maps order.
      keyValsMap.put(omap.getKeyAtAsString(0), omap.getValueAt(0));
    }
    return keyValsMap;
  }

  public void clear()
  {
    _maps.clear();
    _mapsUppercased.clear();
  }

  public OrderedMap get(String key)
  {
    // Uppercasing the key makes lookups ignore case: get("title") finds an item stored as "Title".
    key = (key == null ? null : key.toUpperCase());
    return _mapsUppercased.get(key);
  }

  public OrderedMap get(int ndx)
  {
    // The index counts positions in the uppercased index, not in _maps.
    return _mapsUppercased.getValueAt(ndx);
  }

  public int size()
  {
    return _mapsUppercased.size();
  }

  // //////////////////////////////////////////////////////////////////////////

  public String getAsString(String key)
  {
    Object ob;

    // Returns "" both when no item matches and when its first value is null.
    OrderedMap m = get((key==null?null:key.toUpperCase()));
    if (m == null) return "";

    ob = m.getValueAt(0);
    if (ob == null) return "";

    return ob.toString();
  }

  public int getAsInt(String key, int defaultVal)
  {
    int theInt;

    String s = getAsString(key);
    try
    {
      // A missing key yields "", which fails to parse, so the default is returned. For example,
      // getAsInt("X", 7) with no X returns 7.
      theInt = Integer.parseInt(s);
    }
    catch (Exception e)
    {
      theInt = defaultVal;
    }
    return theInt;
  }

  public double getAsDouble(String key, double defaultVal)
  {
    double theDouble;

    String s = getAsString(key);
    try
    {
      theDouble = Double.parseDouble(s);
    }
    catch (Exception e)
    {
      theDouble = defaultVal;
    }
    return theDouble;
  }

  public Iterator<String> getKeys()
  {
    return _maps.keySet().iterator();
  }

  // /////////////////////////////////////////////////////////////////////////////////////
  public String getTitle()
  { // returns "" if no title
    OrderedMap map = get("TITLE");
    String theTitle = "";
    if (map != null && map.size() > 0)
    {
      Object ob = map.getValueAt(0);
      theTitle = (ob == null ? "" : ob.toString());
    } // end of if-then

    return theTitle;
  } // end of getTitle()

  // //////////////////////////////////////////////////////////////////////////
  /**
   * Sets the RiInfo by Key to the RiItem 'newMap'. If 'newMap' is null, then the RiItem is deleted.
   */
  public void set(String key, OrderedMap val)
  {
    if (val == null)
    { // remove RiInfo item
      _mapsUppercased.remove((key==null?null:key.toUpperCase()));
      // Removal by the exact key misses when the caller's case differs from the stored key. The
      // loop then removes the first case-insensitive match. The break is needed because removing
      // from _maps while still iterating its key set is not allowed.
      Object removed = _maps.remove(key);
      if (removed == null) {
        Iterator<String> iter = _maps.keySet().iterator();
        while (iter.hasNext()) {
          String aKey = iter.next();
          if ((aKey != null && aKey.equalsIgnoreCase(key)) || (aKey == null && key == null)) {
            _maps.remove(aKey);
            break;
          } // end of if-then
        }
      }
      return; // delete just accomplished
    } // end of if-then

    // here, we add. We replace any existing item matching this key too!

    _mapsUppercased.put((key==null?null:key.toUpperCase()), val);
    // Adding under a key with different case replaces the uppercased entry but leaves the old
    // _maps entry in place beside the new one.
    _maps.put(key, val);
  } // end of set()

  // //////////////////////////////////////////////////////////////////////////////////////

  @Override
  public String toString()
  {
    return toString(0);
  }

  public String toString(int indent)
  {
    int i;

    int len = _maps.size();
    if (len == 0)
    {
      // An empty RiInfo renders as a bare CRLF.
      return "\r\n";
    }

    String pre = StringManip.spaces(indent);
    StringBuilder sb = new StringBuilder();
    for (i = 0; i < len; i++)
    {
      // Each item goes on its own CRLF-terminated line, prefixed by indent spaces.
      sb.append(pre).append( _maps.getValueAt(i).toString() ).append("\r\n");
    }
    return sb.toString();
  } // end of toString()

  // /////////////////////////////////////////////////////////////////////////////////////
  public void emitTo(CffWriter dout) throws IOException
  {
    if (dout == null) return;

    // This writes "::INFO" instead of ":INFO" if the writer's pushdown flag was set beforehand.
    // Each item's text then follows on its own line.
    dout.putItem("INFO");
    int len = _maps.size();
    for (int i = 0; i < len; i++)
    {
      dout.putLine(_maps.getValueAt(i).toString());
    }
    // The block ends with an empty line after the last item.
    dout.newLine();
  } // end of emitTo()

} // end of class
