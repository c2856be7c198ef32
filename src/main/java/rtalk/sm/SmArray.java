package rtalk.sm;

import java.util.ArrayList;

/**
 * Ordered items (String, SmArray or SmOmap) read back through a cursor.
 */
public class SmArray {
	private ArrayList<Object> _items = new ArrayList<Object>();
	private int _pos = 0;

	public void add(Object item) {
		_items.add(item);
	}

	public boolean atEnd() {
		return _pos >= _items.size();
	}

	/** The next item; null when at the end. */
	public Object getObject() {
		return atEnd() ? null : _items.get(_pos++);
	}

	/** The next item as text; null when at the end or null. */
	public String getString() {
		Object ob = getObject();
		return ob == null ? null : ob.toString();
	}

	public void rewind() {
		_pos = 0;
	}

	/** All items as text. */
	public ArrayList<String> toList() {
		ArrayList<String> list = new ArrayList<String>(_items.size());
		for(Object ob : _items) {
			list.add(ob == null ? null : ob.toString());
		}
		return list;
	}
}
