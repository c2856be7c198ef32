package ri.core.container;

/**
 * One "key=value" text field, split at the first '='.
 * Text with no '=' (or an empty key) gives a null key and the whole text as value.
 */
public class KeyValPair
{
    private String _key;
    private String _val;

    public KeyValPair(String s)
    {
        this(s, false);
    }

    public KeyValPair(String s, boolean uppercaseTheKey)
    {
        int pos = (s == null) ? -1 : s.indexOf('=');
        if(pos < 0)
        {
            _key = null;
            _val = s;
        }
        else
        {
            _key = (pos == 0) ? null : s.substring(0, pos);
            _val = s.substring(pos + 1);
        }
        if(uppercaseTheKey && _key != null)
            _key = _key.toUpperCase();
    }

    public KeyValPair(String key, String val)
    {
        _key = key;
        _val = val;
    }

    public String getKey()
    {
        return _key;
    }

    public String getVal()
    {
        return _val;
    }

    public String toString()
    {
        if(_key == null) return (_val == null) ? "" : _val;
        return _key + '=' + (_val == null ? "" : _val);
    }
}
