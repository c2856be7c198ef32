/*
 * Adapts an OrderedMap to Swing's ListModel by exposing keys as list elements by position and
 * giving access to values by index. Listeners are stored and removed, but none are ever notified,
 * so a JList using this model is not told of changes to the map. A null map reads as an empty
 * list.
 */
package ri.core.pangolin.editor;

import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

import ri.core.container.OrderedMap;

//=================================================================
public class RiMapBasedListModel implements ListModel
//=================================================================
  {
	private ArrayList<ListDataListener> _listeners = new ArrayList<ListDataListener>(5);
	private OrderedMap _map;
	
  //----------------------------------------------------------------
  public RiMapBasedListModel(OrderedMap map)
  //----------------------------------------------------------------
    {
    _map = map;
    }

  //----------------------------------------------------------------
  public void addListDataListener(ListDataListener l)
  //----------------------------------------------------------------
    {
    _listeners.add(l);
    }

  //----------------------------------------------------------------
  public Object getElementAt(int ndx)
  //----------------------------------------------------------------
    {
    if (_map==null) return null;
    // The key, not the value, is what a JList shows for this row.
    return _map.getKeyAt(ndx);
    }

  //----------------------------------------------------------------
  public Object getKeyForValue(String value)
  //----------------------------------------------------------------
    {
    // Reverse lookup: takes the index the map reports for this value and returns the key at that
    // position, or null when the index is negative.
    int ndx = _map.getIndexFor(value);
    if (ndx < 0) return null;
    return _map.getKeyAt(ndx);
    }

  //----------------------------------------------------------------
  public int getSize()
  //----------------------------------------------------------------
    {
    return (_map==null)? 0 : _map.size();
    }
  
  //----------------------------------------------------------------
  public Object getValueFor(int ndx)
  //----------------------------------------------------------------
    {
    if (_map==null) return null;
    return _map.getValueAt(ndx);
    }
    
  //----------------------------------------------------------------
  public void removeListDataListener(ListDataListener l)
  //----------------------------------------------------------------
    {
    _listeners.remove(l);
    }

  //----------------------------------------------------------------
  public void setValueFor(int ndx, Object val)
  //----------------------------------------------------------------
    {
    if (_map==null) return;
    String key = _map.getKeyAt(ndx);
    // Rewrites the entry at ndx with its own key, so only the value changes.
    _map.setValueAt(ndx,key,val);
    }
    
  }
