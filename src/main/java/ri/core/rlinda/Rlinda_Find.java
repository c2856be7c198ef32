package ri.core.rlinda;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * find=~name~res1~res2... lists the results of the query in order. An entry is a variable
 * name, optionally wrapped in a function such as count(eid). For each toSql the variables are
 * mapped to their SELECT expressions (n0.entityID...).
 */
public class Rlinda_Find extends Rlinda_ {
    private static final Pattern WRAPPED = Pattern.compile("^\\s*(\\w+)\\s*\\((.*)\\)\\s*$");

    private HashMap<String,String> _selectMap = new HashMap<String,String>(); // lower-case var -> expr

    public Rlinda_Find(String text) throws RlindaParseException {
        super("find",text);
        checkType("find");
    }

    /** A copy; null gives an empty find. */
    public Rlinda_Find(Rlinda_Find src) {
        super("find",src);
        if(src != null)
            _selectMap.putAll(src._selectMap);
    }

    public void init() {
        _selectMap.clear();
    }

    private int entryCnt() { return _fields.size()-1; }

    private String entry(int i) { return fieldAt(i+1); }

    /** The function wrapping entry e (count of count(eid)), or null. */
    private static String wrapperOf(String e) {
        Matcher m = WRAPPED.matcher(e == null ? "" : e);
        return m.matches() ? m.group(1) : null;
    }

    private static String varOf(String e) {
        Matcher m = WRAPPED.matcher(e == null ? "" : e);
        return cleanPrefix(m.matches() ? m.group(2) : e);
    }

    /** One bare variable per entry, in order. */
    public ArrayList<String> getRulenames() {
        ArrayList<String> list = new ArrayList<String>();
        for(int i = 0; i < entryCnt(); i++)
            list.add(varOf(entry(i)));
        return list;
    }

    /** Replaces the variable of entry i, keeping any function around it. */
    public void setRulename(int i,String v) {
        String fn = wrapperOf(entry(i));
        setFieldAt(i+1,fn == null ? v : fn+"("+v+")");
    }

    /** Maps the variable of ruleField to alias.col (wrapped in funcName when given); the first mapping wins. */
    public void addSelectEntry(String alias,String col,String ruleField,String funcName) {
        String key = cleanPrefix(ruleField);
        if(key == null || _selectMap.containsKey(key.toLowerCase()))
            return;
        String expr = alias+"."+col;
        if(funcName != null)
            expr = funcName+"("+expr+")";
        _selectMap.put(key.toLowerCase(),expr);
    }

    public String getSelectEntry(String name) {
        String key = cleanPrefix(name);
        return key == null ? null : _selectMap.get(key.toLowerCase());
    }

    /** The SELECT list: one item per entry; an unmapped entry is left as written. */
    public ArrayList<String> getSelectList() {
        ArrayList<String> list = new ArrayList<String>();
        for(int i = 0; i < entryCnt(); i++) {
            String e = entry(i);
            String expr = getSelectEntry(varOf(e));
            if(expr == null)
                list.add(e.trim());
            else {
                String fn = wrapperOf(e);
                list.add(fn == null ? expr : fn+"("+expr+")");
            }
        }
        return list;
    }

    /** Removes the entries, keeps the name. */
    public void clearEntries() {
        String name = fieldAt(0);
        _fields.clear();
        _fields.add(name == null ? "" : name);
        _selectMap.clear();
    }

    private boolean hasEntry(String e) {
        for(int i = 0; i < entryCnt(); i++) {
            if(entry(i).trim().equalsIgnoreCase(e.trim()))
                return true;
        }
        return false;
    }

    private void appendEntry(String e,boolean alwaysAppend) {
        if(alwaysAppend || !hasEntry(e))
            _fields.add(e);
    }

    /** Appends the entries of other that are not present yet. */
    public void appendFrom(Rlinda_Find other) {
        if(other == null) return;
        for(int i = 0; i < other.entryCnt(); i++)
            appendEntry(other.entry(i),false);
    }

    /** Parses text as a find record and appends its entries from firstEntry on. */
    public void appendFrom(String text,int firstEntry,boolean alwaysAppend) throws RlindaParseException {
        Rlinda_Find other = new Rlinda_Find(text);
        for(int i = Math.max(firstEntry,0); i < other.entryCnt(); i++)
            appendEntry(other.entry(i),alwaysAppend);
    }

    /** Appends names separated by '~' or \u001e. */
    public void appendArg(String names,boolean alwaysAppend) throws RlindaParseException {
        for(String e : splitList(names))
            appendEntry(e,alwaysAppend);
    }
}
