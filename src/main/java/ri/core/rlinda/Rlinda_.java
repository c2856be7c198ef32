package ri.core.rlinda;

import java.util.ArrayList;

/**
 * Base of every Rlinda record: a type word and its fields.
 * Text is `type=` followed by fields, each preceded by `~` (ASCII) or \u001e (riri);
 * the `type=` may be left out. One empty piece before a leading separator is dropped,
 * so "find=~set1~eid" gives [set1,eid] and "name=Foo" gives [Foo].
 */
public abstract class Rlinda_ {
    protected String _type;                     // type word written back by getRlinda
    protected String _givenType = null;         // type word found in the text, if any
    protected ArrayList<String> _fields = new ArrayList<String>();

    protected Rlinda_(String type,String text) {
        _type = type;
        _fields = splitFields(text);
    }

    protected Rlinda_(String type,Rlinda_ src) {
        _type = type;
        if(src != null) {
            _type = src._type;
            _givenType = src._givenType;
            _fields.addAll(src._fields);
        }
        else
            _fields.add("");
    }

    /** Splits the record text into its fields; remembers a leading `type=` word. */
    private ArrayList<String> splitFields(String text) {
        String s = text == null ? "" : text;
        if(s.startsWith("\u001d"))
            s = s.substring(1);
        int eq = s.indexOf('=');
        int sep = firstSeparator(s);
        if(eq > 0 && (sep < 0 || eq < sep)) {
            String word = s.substring(0,eq).trim();
            if(word.matches("\\w+")) {
                _givenType = word;
                s = s.substring(eq+1);
            }
        }
        ArrayList<String> list = splitList(s);
        if(list.isEmpty())
            list.add("");
        return list;
    }

    private static int firstSeparator(String s) {
        int a = s.indexOf('~');
        int b = s.indexOf('\u001e');
        if(a < 0) return b;
        if(b < 0) return a;
        return Math.min(a,b);
    }

    /** Splits `~`/\u001e separated text into its pieces (a leading separator gives no empty piece). */
    static ArrayList<String> splitList(String text) {
        ArrayList<String> list = new ArrayList<String>();
        if(text == null || text.length() == 0)
            return list;
        String parts[] = text.split("[~\u001e]",-1);
        int first = (parts.length > 1 && parts[0].length() == 0) ? 1 : 0;
        for(int i = first; i < parts.length; i++)
            list.add(parts[i]);
        return list;
    }

    /** Throws when the text named a record type other than the expected one. */
    protected void checkType(String expected) throws RlindaParseException {
        if(_givenType != null && !_givenType.toLowerCase().startsWith(expected))
            throw new RlindaParseException("Not a '"+expected+"' record: ["+getRlinda(true)+"]");
    }

    protected String fieldAt(int i) {
        return (i < 0 || i >= _fields.size()) ? null : _fields.get(i);
    }

    protected void setFieldAt(int i,String v) {
        while(_fields.size() <= i)
            _fields.add("");
        _fields.set(i,v);
    }

    /** Strips one leading '?' or '#' and trims; null gives null. */
    public static String cleanPrefix(String s) {
        if(s == null) return null;
        s = s.trim();
        if(s.startsWith("?") || s.startsWith("#"))
            s = s.substring(1).trim();
        return s;
    }

    /** One ASCII record: trimmed, without a leading '+' or \u001d, '~' turned into \u001e. */
    public static String cleanRlindaText(String line) {
        if(line == null) return null;
        String s = line.trim();
        if(s.startsWith("+") || s.startsWith("\u001d"))
            s = s.substring(1);
        return s.replace('~','\u001e');
    }

    public String getRlinda(boolean ascii) {
        char sep = ascii ? '~' : '\u001e';
        StringBuilder sb = new StringBuilder(_type).append('=');
        for(String f : _fields)
            sb.append(sep).append(f);
        return sb.toString();
    }

    @Override
    public String toString() {
        return getRlinda(true);
    }
}
