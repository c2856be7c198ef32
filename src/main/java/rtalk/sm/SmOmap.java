package rtalk.sm;

import java.util.ArrayList;

/**
 * A named map kept as alternating keys and values in _contents; built with
 * startOmap/put/end, read with atEnd and the _contents cursor.
 */
public class SmOmap {
	private String _name;
	public SmArray _contents = new SmArray();
	private ArrayList<SmOmap> _open = new ArrayList<SmOmap>();  // omaps started and not yet ended

	public SmOmap(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public boolean atEnd() {
		return _contents.atEnd();
	}

	/** Starts a nested omap; the following puts go into it until end(). */
	public void startOmap(String name) {
		SmOmap omap = new SmOmap(name);
		current()._contents.add(name);
		current()._contents.add(omap);
		_open.add(omap);
	}

	/** Puts a key whose value is the next item added. */
	public void put(String key) {
		current()._contents.add(key);
	}

	public void put(String key, String value) {
		current()._contents.add(key);
		current()._contents.add(value);
	}

	/** Adds a value item to the innermost open omap. */
	public void add(Object value) {
		current()._contents.add(value);
	}

	public void end() {
		if(!_open.isEmpty()) {
			_open.remove(_open.size()-1);
		}
	}

	private SmOmap current() {
		return _open.isEmpty() ? this : _open.get(_open.size()-1);
	}
}
