package ri.core.rlinda;

/**
 * rule=~name~tuple~f1~f2... with one field per column of the tuple.
 * A field is a find variable (?var), a replace field (#name), '_' (no condition) or a value.
 */
public class Rlinda_Rule extends Rlinda_ {

    public Rlinda_Rule(String text) throws RlindaParseException {
        super("rule",text);
        checkType("rule");
        if(_fields.size() < 2)
            throw new RlindaParseException("A rule needs a name and a tuple: ["+text+"]");
    }

    public Rlinda_Rule(Rlinda_Rule src) {
        super("rule",src);
    }

    public String name() { return fieldAt(0); }

    public String tupleName() { return fieldAt(1); }

    public int fieldCnt() { return _fields.size()-2; }

    /** The raw field i (prefix included), or null. */
    public String field(int i) { return i < 0 ? null : fieldAt(i+2); }

    public String fieldCleaned(int i) { return cleanPrefix(field(i)); }

    public boolean isFindField(int i) {
        String f = field(i);
        return f != null && f.trim().startsWith("?");
    }

    public boolean isReplaceField(int i) {
        String f = field(i);
        return f != null && f.trim().startsWith("#");
    }

    public void setField(int i,String v) {
        if(i >= 0)
            setFieldAt(i+2,v);
    }

    /** Index of the first field equal to s (prefix included, case ignored), else -1. */
    public int fieldIndexFor(String s) {
        int cnt = fieldCnt();
        for(int i = 0; i < cnt; i++) {
            String f = field(i);
            if(f != null && f.trim().equalsIgnoreCase(s))
                return i;
        }
        return -1;
    }

    /** Gives field i the type prefix c ('?' or '#'), replacing any present. */
    public void setFieldType(int i,char c) {
        String f = field(i);
        if(f == null) return;
        f = f.trim();
        if(f.startsWith("?") || f.startsWith("#"))
            f = f.substring(1);
        setField(i,c+f);
    }
}
