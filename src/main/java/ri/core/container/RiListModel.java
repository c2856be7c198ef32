/*
 * Holds items in an ArrayList and implements Swing's ListModel so views can show them. Each
 * mutator takes a fireUpdate flag that decides whether registered ListDataListeners are told which
 * index range was added, removed or changed. Batch adds note the size before and after, so one
 * event covers the whole appended range. Listeners are called synchronously, in registration
 * order, on the calling thread.
 */
package ri.core.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

// A ListModel. If using on a GUI, then operations performed
//   should be on the Swing thread.

public class RiListModel<E>  implements ListModel
{
	
	/**
	 * Subclasses can change this list directly, but such changes send no events.
	 */
	protected ArrayList<E>  _list; 
	private ArrayList<ListDataListener> _listeners = new ArrayList<ListDataListener>();

	public RiListModel()
	{
		_list = new ArrayList<E>();
	}
	
	/**
	 * Reads the iterator to the end; a null iterator throws.
	 */
	public RiListModel(Iterator <E> iter)
	{
		_list = new ArrayList<E>();
		while (iter.hasNext())
		{
			_list.add(iter.next());
		}
	}

	/**
	 * A null array gives an empty model.
	 */
	public RiListModel(E[] list)
	{
		int len = (list == null ? 0 : list.length);
		_list = new ArrayList<E>(len);
		for (int i = 0; i < len; ++i)
		{
			_list.add(list[i]);
		}
	}

	
	public RiListModel(int initialCapacity)
	{
		_list = new ArrayList<E>(initialCapacity);
	}

	
	public RiListModel(Collection<E> c)
	{
		_list = new ArrayList<E>(c);
	}

	
	/**
	 * index must already exist or the list throws.
	 */
	public void setElementAt(int index, E ob, boolean fireUpdate)
	{
		_list.set(index, ob);
		if (fireUpdate)
			fireContentsChanged(index, index);
	}

	public void add(int index, E ob, boolean fireUpdate)
	{
		_list.add(index, ob);
		if (fireUpdate)
			fireIntervalAdded(index, index);
	}

	
	public void add(E[] sa, boolean fireUpdate)
	{
		// The old size marks where the new range starts: 3 existing items plus 2 added gives
		// interval 3..4. Nothing added means no event.
		int oldSz = _list.size();
		int len = (sa == null ? 0 : sa.length);
		for (int i = 0; i < len; ++i)
		{
			_list.add(sa[i]);
		}
		if (fireUpdate)
		{
			int newSz = _list.size();
			if (newSz > oldSz)
				fireIntervalAdded(oldSz, newSz-1);
		}
	}
	
	
	public void add(Iterator<E> iter, boolean fireUpdate)
	{
		if (iter == null)
			return;
		
		int oldSz = _list.size();
		
		while (iter.hasNext())
		{
			_list.add(iter.next());
		}
		
		if (fireUpdate)
		{
			int newSz = _list.size();
			if (newSz > oldSz)
				fireIntervalAdded(oldSz, newSz-1);
		}
	}

	
	public void add(E ob, boolean fireUpdate)
	{
		_list.add(ob);
		if (fireUpdate)
		{
			int sz = _list.size();
			fireIntervalAdded(sz-1, sz-1);
		}
	}

	
	public void addAllFrom(Collection<E> c, boolean fireUpdate)
	{
		if (c == null)
			return;
		int oldSz = getSize();
		
		Iterator<E> iter = c.iterator();
		while (iter.hasNext())
		{
			// Adds with events turned off, then sends one combined event afterwards.
			add(iter.next(), false);
		}

		int newSz = getSize();
		if (fireUpdate && newSz > oldSz)
			fireIntervalAdded(oldSz, newSz-1);
	}
	
	@Override
	public E getElementAt(int index)
	{
		// Any bad index yields null instead of an exception, so a null element and an out-of-range
		// index look the same.
		try {
			return _list.get(index);
		} catch(Exception e) {
			return null;
		}
	}
	
	public void remove(int index, boolean fireUpdate)
	{
		_list.remove(index);
		if (fireUpdate)
			fireIntervalRemoved(index, index);
	}
	
	
	/**
	 * Only the first equal element is removed; an absent item changes nothing and fires nothing.
	 */
	public void remove(Object item, boolean fireUpdate)
	{
		int index = _list.indexOf(item);
		if (index < 0)
			return;
		_list.remove(index);
		if (fireUpdate)
			fireIntervalRemoved(index, index);
	}

	
	public int indexOf(Object item)
	{
		return _list.indexOf(item);
	}
	
	
	public void clear(boolean fireUpdate)
	{
		// The size is read before clearing because the removed range 0..sz-1 needs it; an empty
		// list returns early with no event.
		int sz = _list.size();
		if (sz == 0)
			return;
		_list.clear();
		if (fireUpdate)
			fireIntervalRemoved(0, sz-1);
	}
	
	public void clear()
	{
		clear(true);
	}
	

	
	public void ensureCapacity(int minCapacity)
	{
		_list.ensureCapacity(minCapacity);
	}
	
	
	public void fireContentsCompletelyChanged()
	{
		// On an empty list this sends the range 0..-1.
		fireContentsChanged(0, getSize()-1);  // Includes last index
	}
	
	
	public void fireContentsChanged(int index0, int index1)
	{
		// Every listener receives the same event object.
		int cnt = _listeners.size();
		if (cnt < 1)
			return;
		Object source = this;
		int type = ListDataEvent.CONTENTS_CHANGED;
		ListDataEvent lde = new ListDataEvent(source, type, index0, index1);
		for (int i = 0; i < cnt; ++i)
		{
			_listeners.get(i).contentsChanged(lde);
		}
	}
	
	
	
	public void fireIntervalAdded(int index0, int index1)
	{
		int cnt = _listeners.size();
		if (cnt < 1)
			return;
		Object source = this;
		int type = ListDataEvent.INTERVAL_ADDED;
		ListDataEvent lde = new ListDataEvent(source, type, index0, index1);
		for (int i = 0; i < cnt; ++i)
		{
			_listeners.get(i).intervalAdded(lde);
		}
	}
	
	
	
	public void fireIntervalRemoved(int index0, int index1)
	{
		int cnt = _listeners.size();
		if (cnt < 1)
			return;
		Object source = this;
		int type = ListDataEvent.INTERVAL_REMOVED;
		ListDataEvent lde = new ListDataEvent(source, type, index0, index1);
		for (int i = 0; i < cnt; ++i)
		{
			_listeners.get(i).intervalRemoved(lde);
		}
	}

	
	
	@Override
	public int getSize()
	{
		return _list.size();
	}

	
	/**
	 * Orders by lowercase toString, so case is ignored, and a null element throws. Arrays.sort on
	 * objects is stable, so strings that differ only in case keep their relative order. No event
	 * is fired, so views learn of the new order only through a later call such as
	 * fireContentsCompletelyChanged.
	 */
	public void sortEntries(boolean ascending)
	{
		Object[] oa = _list.toArray();
		Arrays.sort((E[])oa,
			new Comparator<E>()
			{
				@Override
				public int compare(E o1, E o2)
				{
					String s1 = o1.toString().toLowerCase();
					String s2 = o2.toString().toLowerCase();
					return ascending ? s1.compareTo(s2) : s2.compareTo(s1);
				}
				@Override
				public boolean equals(Object o)
				{
					return super.equals(o);
				}
			});
		
		_list.clear();
		
		int len = oa.length;
		for (int i = 0; i < len; ++i)
			_list.add((E)oa[i]);
	}

	@Override
	public void addListDataListener(ListDataListener l)
	{
		_listeners.add(l);
	}

	@Override
	public void removeListDataListener(ListDataListener l)
	{
		_listeners.remove(l);
	}
	

	/**
	 * Joins the elements' toString forms with sepBy, printing null elements as empty text.
	 */
	public String toString(char sepBy)
	{
		int len = getSize();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; ++i)
		{
			Object ob = getElementAt(i);;
			String s = (ob == null ? "" : ob.toString());
			if (i != 0)
				sb.append(sepBy);
			sb.append(s);
		}
		return sb.toString();
	}
	

}
