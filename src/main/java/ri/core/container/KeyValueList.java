package ri.core.container;

import java.util.ArrayList;

/**
 * Ordered list of (key, value) pairs; keys may be null or repeated.
 */
public class KeyValueList
{
    private ArrayList<String> _keys = new ArrayList<String>();
    private ArrayList<String> _vals = new ArrayList<String>();

    public KeyValueList()
    {
    }

    public void add(String key, String val)
    {
        _keys.add(key);
        _vals.add(val);
    }
}
