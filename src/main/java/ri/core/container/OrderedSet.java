/*
 * A HashSet that also records each element in an ArrayList in the order it was first added, so
 * elements can be fetched by position and iteration follows insertion order. The hash part answers
 * contains and rejects repeats, and the mutators here update both structures together so they hold
 * the same elements.
 */
package ri.core.container;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

//A HashSet but with the Entries also stored in an ArrayList for index retrieval.
// The Entry order is the same as the order the objects are added.
public class OrderedSet<E> extends HashSet<E>
{
	private ArrayList<E> _entries = null;
	
	
	public OrderedSet()
	{
		_entries = new ArrayList<E>();
	}

	public OrderedSet(int initialCapacity)
	{
		_entries = new ArrayList<E>(initialCapacity);		
	}

	/**
	 * Checks membership first so the list never gets a duplicate; a repeat returns false.
	 */
	public boolean add(E entry)
	{
		if (contains(entry))
			return false;
		super.add(entry);
		_entries.add(entry);
		return true;
	}

	
	/**
	 * A negative index gives null; an index past the end throws from the list.
	 */
	public E get(int ndx)
	{
		if (ndx < 0)
			return null;
		return _entries.get(ndx);
	}
	
	public String getAsString(int ndx)
	{
		E ob = get(ndx);
		return ob == null ? null : ob.toString();
	}

	@Override
	public void clear()
	{
		super.clear();
		_entries.clear();
	}

	@Override
	public Collection<E> clone()
	{
		// Adds the elements back in list order so the copy keeps the same ordering.
		OrderedSet<E> newOne = new OrderedSet<E>();
		newOne.addAll(_entries);
		return newOne;
	}

	
	/**
	 * contains returns -1 quickly for absent entries before the linear scan. Null entries are
	 * skipped, so getIndexFor(null) gives -1 even when null is present.
	 */
	public int getIndexFor(Object entry)
	{
		if (!contains(entry))
			return -1;
		int len = _entries.size();
		for (int i = 0; i < len; ++i)
		{
			Object k = _entries.get(i);
			if (k == null)
				continue;
			if (k.equals(entry))   // !=null
				return i;
		}
		return -1;
	}
	
	
	@Override
	public Iterator<E> iterator()
	{
		final Iterator<E> iter = _entries.iterator();
		return new Iterator<E>()
		{
			private E _last;

			public boolean hasNext()
			{
				return iter.hasNext();
			}

			public E next()
			{
				_last = iter.next();
				return _last;
			}

			// Removes through the list's own iterator, then drops the same element from the hash
			// part so both stay in step.
			public void remove()
			{
				iter.remove();
				OrderedSet.super.remove(_last);
			}
		};
	}

	@Override
	public boolean addAll(Collection<? extends E> c)
	{
		if (c == null)
			return false;
		Iterator<? extends E> iter = c.iterator();
		boolean result = false;
		while (iter.hasNext()) {
			if (add(iter.next()))
				result = true;
		}
		return result;
	}

	@Override
	public boolean remove(Object ob)
	{
		boolean result = super.remove(ob);
		// The list holds no duplicates, so removing the first occurrence removes the only one.
		_entries.remove(ob);
		return result;
	}

	@Override
	public boolean removeAll(Collection<?> c)
	{
		boolean result = super.removeAll(c);
		_entries.removeAll(c);
		return result;
	}

	@Override
	public boolean retainAll(Collection<?> c)
	{
		boolean result = super.retainAll(c);
		_entries.retainAll(c);
		return result;
	}

	@Override
	public E[] toArray()
	{
		return (E[])_entries.toArray();
	}

	@Override
	public E[] toArray(Object[] oa)
	{
		return (E[])_entries.toArray(oa);
	}

	
	public String toString(int startIndex)
	{
		StringBuilder sb = new StringBuilder();
		int len = _entries.size();
		for (int i = startIndex; i < len; ++i)
		{
			if (i > startIndex)
				sb.append(',');
			Object ob = _entries.get(i);
			sb.append(ob == null ? "" : ob.toString());
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return toString(0);
	}





}
