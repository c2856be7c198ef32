package ri.core.pangolin.model;

import java.util.HashSet;

/**
 * Registry of the dataflow tag names in use; hands out the first free "tN" name.
 */
public class TagFactory {
	private static TagFactory _instance = null;

	private HashSet<String> _tags = new HashSet<String>();

	public static synchronized TagFactory instance() {
		if (_instance == null)
			_instance = new TagFactory();
		return _instance;
	}

	public void clear() {
		_tags.clear();
	}

	/** Null, blank and "--" placeholder tags are not registered. */
	public void add(String tag) {
		if (tag == null) return;
		tag = tag.trim();
		if (tag.length() == 0 || tag.startsWith("--")) return;
		_tags.add(tag);
	}

	/** Returns the first of t1, t2, ... not in use, and registers it. */
	public String nextAvailableTag() {
		for (int i = 1; ; i++) {
			String tag = "t" + i;
			if (_tags.add(tag))
				return tag;
		}
	}
}
