package ri.core.container;

import java.nio.charset.StandardCharsets;

import ri.core.util.Csv;

/**
 * Guru key/value set (ri.sys.Cid, ri.sys.ObjClass, ...): an OrderedMap of String values built
 * from "k=v" fields, each split at its first '='. A field without '=' becomes key=field, value "".
 */
public class KeyValMap extends OrderedMap
{
    private static final int ABBREV_LEN = 60;

    public KeyValMap()
    {
        super(false);
    }

    public KeyValMap(String csv, boolean allowDuplicateKeys)
    {
        this(Csv.toArray(csv), 0, allowDuplicateKeys);
    }

    public KeyValMap(String[] fields)
    {
        this(fields, 0, false);
    }

    public KeyValMap(String[] fields, int startIndex, boolean allowDuplicateKeys)
    {
        super(allowDuplicateKeys);
        int len = (fields == null) ? 0 : fields.length;
        for(int i = startIndex; i < len; i++)
            putField(fields[i]);
        clearDirtyBit();
    }

    /**
     * Keys encoding: pairs separated by GS, ISO-8859-1 (the stored form has one pair per line).
     */
    public KeyValMap(byte[] keyBytes)
    {
        super(false);
        String s = (keyBytes == null) ? "" : new String(keyBytes, StandardCharsets.ISO_8859_1);
        String[] fields = s.split("[\u001d\r\n]");
        for(int i = 0; i < fields.length; i++)
            putField(fields[i]);
        clearDirtyBit();
    }

    public KeyValMap(KeyValPair kvp)
    {
        super(false);
        if(kvp != null)
            put(kvp.getKey(), kvp.getVal());
        clearDirtyBit();
    }

    private void putField(String field)
    {
        if(field == null || field.length() == 0)
            return;
        int pos = field.indexOf('=');
        if(pos < 0)
            put(field, "");
        else
            put(field.substring(0, pos), field.substring(pos + 1));
    }

    /** Value of the first entry with that key (exact match first, then ignoring case), else null. */
    public String getValFor(String key)
    {
        int ndx = getIndexFor(key);
        if(ndx < 0)
            ndx = getIndexForIgnoreCase(key);
        return getValueAtAsString(ndx);
    }

    /** For logs: long values are cut. */
    public String toStringAbbrev()
    {
        return toStringAbbrev(false);
    }

    /** One CSV field per entry, in order; values longer than 60 chars are cut unless keepWholeValues. */
    public String toStringAbbrev(boolean keepWholeValues)
    {
        int len = size();
        String[] fields = new String[len];
        for(int i = 0; i < len; i++)
        {
            String key = getKeyAt(i);
            String val = getValueAtAsString(i);
            if(val == null) val = "";
            if(!keepWholeValues && val.length() > ABBREV_LEN)
                val = val.substring(0, ABBREV_LEN) + "...";
            fields[i] = (key == null) ? val : key + '=' + val;
        }
        return Csv.toCsv(fields);
    }

    /** "k=v,k2=v2"; a field holding a comma is quoted so that Csv.toArray reads it back. */
    public String toString()
    {
        return toStringAbbrev(true);
    }
}
