package ri.core.rlinda;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ri.core.panel.Emit;
import ri.core.riri.RiriSep;
import ri.core.util.Csv;
import ri.core.util.StringManip;

/**
 * Rlinda messages consisting of tuples and rules.
 */
public class RlindaSet implements Cloneable {
    private Rlinda_Name _nameAndParams = null;
    private Map<String,Rlinda_Tuple> _tuples = new HashMap<String,Rlinda_Tuple>();
    private ArrayList<Rlinda_Rule> _rules = new ArrayList<Rlinda_Rule>();
    private Rlinda_Find _find = null;
    private Rlinda_Insert _insert = null;
    private Rlinda_View _view = null;
    private RlindaFuncsList _functions = new RlindaFuncsList();
    private Rlinda_Sql _rawSql = null;
    private JoinStyle _requestedJoinStyle = JoinStyle.AUTO;
    private BuildSql _buildSql = null;

    public RlindaSet() {}

    public RlindaSet(String smMsg) throws RlindaParseException {
        // Records that fail to parse are dropped silently rather than thrown.
        addRiri(smMsg,false);
    }

    public RlindaSet(byte[] smBytes) throws RlindaParseException {
        // As with the string form, records that fail to parse are dropped without an error.
        this(parse(RiriSep.separateAtLevel(2,smBytes),false));
    }

    public RlindaSet(Collection<Rlinda_> items) {
        Iterator<Rlinda_> iter = items.iterator();
        while(iter.hasNext())
            add(iter.next());
    }

    public RlindaSet(RlindaSet q) {
        // Every other record is copied, so changing the clone's rules, tuples or find leaves the
        // source unchanged.
        _nameAndParams = new Rlinda_Name(q._nameAndParams);
        for(String tupleName : q._tuples.keySet()) {
            Rlinda_Tuple tuple = q._tuples.get(tupleName);
            Rlinda_Tuple newTuple = new Rlinda_Tuple(tuple);
            _tuples.put(tupleName,newTuple);
        }
        Iterator<Rlinda_Rule> rulesIter = q._rules.iterator();
        while(rulesIter.hasNext())
            _rules.add(new Rlinda_Rule(rulesIter.next()));

        if(q._find != null)
            _find = new Rlinda_Find(q._find);
        if(q._insert != null)
            _insert = new Rlinda_Insert(q._insert);
        if(q._view != null)
            _view = new Rlinda_View(q._view);
        _functions = new RlindaFuncsList(q._functions);
        // The raw sql record is shared with the source, not copied. _buildSql is left null, so the
        // clone has no result names until its own toSql runs.
        _rawSql = q._rawSql;
        _requestedJoinStyle = q._requestedJoinStyle;
    }

    public static RlindaSet rlindaFromAsciiLines(String linesOfRules) throws RlindaParseException {
        RlindaSet set = new RlindaSet();
        String sa[] = Csv.toArray(linesOfRules,'\n');
        // Each line is added separately with parse errors ignored, so bad lines are simply left
        // out.
        if(sa == null)
            return set;
        for(String s : sa)
            set.addNonRiri(s);
        return set;
    }

    /**
     * Attempts to convert the given data to Rlinda.
     * It does not assume source as a spreadsheet without context. Rather the
     * incoming data is treated as valid Rlinda from the start.
     *
     * @param rlinda The text to turn into a RlindaSet.
     */
    public static RlindaSet rlindaFromAsciiOrRiri(String rlinda) throws RlindaParseException {
        // before anything else obtain a properly formatted rlinda
        String cleanedRlinda = cleanRlindaText(rlinda);

        // turn data into a value actionable message
        RlindaSet rlindaSet=null;
        // Blank or null input yields null, not an empty set.
        if((cleanedRlinda != null) && (cleanedRlinda.length() > 0)) {
            rlindaSet = new RlindaSet(cleanedRlinda);
        }

        return rlindaSet;
    }

    /**
     * Attempts to turn CSV text into Rlinda.
     * The first value of each row is the record type, the rest are its fields.
     *
     * @param csvRlinda The csvtext in a single string separated by newlines.
     */
    public static RlindaSet rlindaFromCsv(String csvRlinda) throws RlindaParseException {
        return rlindaFromCsv(Csv.toArray(csvRlinda,'\n'));
    }

    /**
     * Returns a RlindaSet representing the CSV lines.
     * The first value of each line is the record type, the rest are its fields.
     *
     * @param csvRlindaLines The csv lines to convert.
     * If no lines are given it returns null.
     */
    public static RlindaSet rlindaFromCsv(String csvRlindaLines[]) throws RlindaParseException {
        // A null input gives null here, while rlindaFromAsciiLines gives an empty set.
        if(csvRlindaLines == null)
            return null;
        RlindaSet set = new RlindaSet();
        StringBuilder sb = new StringBuilder();
        for(String line : csvRlindaLines) {
            String sa[] = Csv.toArray(line,',');
            sb.setLength(0);
            boolean first = true;
            for(String s : sa) {
                if(first) {
                    sb.append('\u001d').append(s).append("=");
                    first = false;
                }
                else {
                    sb.append('\u001e').append(s);
                }
            }
            // Skips lines that produced no values at all.
            if(sb.length() > 1)
                set.addRiri(sb.toString(),false);
        }
        return set;
    }

    public static String cleanRlindaText(String rlinda) {
        if(rlinda == null) return null;

        // Carriage returns are removed so that CRLF text splits into the same lines as LF text.
        rlinda = rlinda.replaceAll("\\r","");
        String sa[] = Csv.toArray(rlinda,'\n');
        StringBuilder sb = new StringBuilder();
        int salen = sa == null ? 0 : sa.length;
        for(int i = 0; i < salen; i++) {
            if(sa[i] != null)
                sa[i] = sa[i].replaceAll("^[ \t]+|[ \t]+$","");
            int saLen = sa[i] == null ? 0 : sa[i].length();
            if(saLen > 0)
                sb.append('\u001d').append(sa[i]);
        }
        rlinda = sb.toString();

        // convert any found non-riri levels to riri levels
        rlinda = RiriSep.convertAsciiToRiri(rlinda);

        return rlinda;
    }

    private static ArrayList<Rlinda_> parse(String rmsgs[],boolean failOnError)
                                        throws RlindaParseException {
        ArrayList<Rlinda_> cmds = new ArrayList<Rlinda_>();
        ArrayList<RlindaParseException> exceptions = null;

        // try to parse each rlinda message one at a time
        int msgCnt = rmsgs == null ? 0 : rmsgs.length;
        // Each message is parsed on its own, so one bad record does not stop the records after it.
        for(int i = 0; i < msgCnt; i++) {
            try {
                String rmsg = rmsgs[i];
                Rlinda_ rlinda = parse(rmsg);
                if(rlinda != null)
                    cmds.add(rlinda);
            }
            catch(RlindaParseException e) {
                if(exceptions == null) exceptions = new ArrayList<RlindaParseException>();
                exceptions.add(e);
            }
        }

        // handle errors if found
        if((exceptions != null) && (exceptions.size() > 0)) {
            // Only the first collected error is thrown, and then the whole batch is lost. Without
            // failOnError every bad record is dropped and the records that did parse are still
            // returned.
            if(failOnError)
                throw(exceptions.get(0));
        }

        return cmds;
    }

    /** Turns a single Rlinda message into instantiated
        objects named Rlinda_xxxx where xxxx is the type from
        the set. */
    private static Rlinda_ parse(String rmsg) throws RlindaParseException {
        if(rmsg == null) return null;
        // Matching is a case-sensitive prefix test on the record type, so "tuplex=..." is also
        // read as a tuple. Both "name" and "descrip" produce a Rlinda_Name.
        if(rmsg.startsWith("rule")) return new Rlinda_Rule(rmsg);
        if(rmsg.startsWith("tuple")) return new Rlinda_Tuple(rmsg);
        if(rmsg.startsWith("find")) return new Rlinda_Find(rmsg);
        if(rmsg.startsWith("insert")) return new Rlinda_Insert(rmsg);
        if(rmsg.startsWith("view")) return new Rlinda_View(rmsg);
        if(rmsg.startsWith("sql")) return new Rlinda_Sql(rmsg);
        if(rmsg.startsWith("name")) return new Rlinda_Name(rmsg);
        if(rmsg.startsWith("descrip")) return new Rlinda_Name(rmsg);
        if(rmsg.startsWith("function")) return Rlinda_Function.factory(rmsg);

        // 'range' records are accepted but ignored
        if(rmsg.startsWith("range")) return null;

        throw new RlindaParseException("Unrecognized Rlinda statement: ["+rmsg+"]");
    }

    /**
     * Changes the 'tuple=' entries to point to the indicated 'name' (table).
     * This is usful when you select all tuple entries for a table and want
     * to copy the entire table to a new name.
     *
     * @param newName    The new name to use for the table name.
     * @param text       The Rlinda text to rename tuple entries for.
     * @return Containing the given text with the tuple entries renamed,
     *         one record per line.
     *         It returns null if any problem occurs parsing through the text.
     */
    public static String renameTableEntriesTo(String newName,String text) {
        BufferedReader stringReader = new BufferedReader(new StringReader(text));
        try {
            StringBuilder newText = new StringBuilder();
            // The null check below is what ends this loop, because ready() on a string-backed
            // reader keeps reporting true while it is open.
            while(stringReader.ready()) {
                String s = stringReader.readLine();
                if(s == null)
                    break;
                // Unlike the parser, this test ignores case. Lines that are not tuples are copied
                // through unchanged, and every output line ends in a newline.
                if(s.toLowerCase().startsWith("tuple")) {
                    s = Rlinda_.cleanRlindaText(s); // clean up the text

                    Rlinda_Tuple tuple = new Rlinda_Tuple(s);
                    int fcnt = tuple.fieldCnt();
                    for(int i = 0; i < fcnt; i++) {
                        tuple.field(i).tableName(newName);
                    }

                    newText.append(tuple.toString()).append("\n");
                }
                else
                    newText.append(s).append("\n");
            }
            return newText.toString();
        }
        catch(Exception e) {
            // Any failure, whether parsing or reading, is logged and turns into a null return
            // instead of partial text.
            Emit.out("Error renaming table entries: "+e);
        }
        finally {
            try { stringReader.close(); } catch(Exception ignore) {}
        }

        return null;
    }

    /**
     * Returns a copy of this RlindaSet.
     */
    @Override
    public RlindaSet clone() {
        return new RlindaSet(this);
    }

    public void add(byte[] smBytes) throws RlindaParseException {
        add(parse(RiriSep.separateAtLevel(2,smBytes),false));
    }

    /**
     * Rules and functions accumulate, tuples replace by name, find records merge, and insert,
     * view, sql and name replace. Unknown kinds are logged and dropped.
     */
    public void add(Rlinda_ item) {
        if(item == null)
            return;
        if(item instanceof Rlinda_Rule) {
            _rules.add((Rlinda_Rule)item);
        }
        else if(item instanceof Rlinda_Function) {
            addFunction((Rlinda_Function)item);
        }
        else if(item instanceof Rlinda_Tuple) {
            addTuple((Rlinda_Tuple)item);
        }
        else if(item instanceof Rlinda_Find) {
            setFind((Rlinda_Find)item);
        }
        else if(item instanceof Rlinda_Insert) {
            setInsert((Rlinda_Insert)item);
        }
        else if(item instanceof Rlinda_View) {
            viewName((Rlinda_View)item);
        }
        else if(item instanceof Rlinda_Sql) {
            setRawSql((Rlinda_Sql)item);
        }
        else if(item instanceof Rlinda_Name) {
            // The name record is stored as given, while insert, view and sql records are stored as
            // copies.
            _nameAndParams = (Rlinda_Name)item;
        }
        else {
            Emit.out("Warning: RlindaSet.add(): unknown rLinda entry: "+item);
        }
    }

    public void add(Collection<Rlinda_> items) {
        if(items == null) return;
        Iterator<Rlinda_> iter = items.iterator();
        while(iter.hasNext())
            add(iter.next());
    }

    public void add(Rlinda_ items[]) {
        if(items == null) return;
        for(Rlinda_ item : items)
            add(item);
    }

    /** converts message to rinda instances and then adds the instets to the local
     * collections based on their type*/
    public void add(String rmsgs[]) throws RlindaParseException {
        add(parse(rmsgs,false));
    }

    // ==1== Converts the incoming riri message's rlinda elements to cmd instances.
    public void addRiri(String msg,boolean failOnError) throws RlindaParseException {
        add(parse(RiriSep.separateAtLevel(2,msg),failOnError));
    }

    // ==2== Adds a non-riri, plain ascii rlinda record or records.
    public void addNonRiri(String nonRiri) throws RlindaParseException {
        addRiri(RiriSep.convertAsciiToRiri(nonRiri),false);
    }

    public void removeVisRowsCols() {
        int len = _rules.size();
        // Rules are only altered here, never removed. Any #visrows or #viscols field gets type
        // '?'.
        for(int i = len-1; i >= 0; i--) {
            Rlinda_Rule rule = _rules.get(i);;
            int fldNdx = rule.fieldIndexFor("#visrows");
            if(fldNdx >= 0) rule.setFieldType(fldNdx,'?');
            fldNdx = rule.fieldIndexFor("#viscols");
            if(fldNdx >= 0) rule.setFieldType(fldNdx,'?');
        }
    }

    /**
     * The name, insert, view, join style and any built sql state are left in place. Only tuples,
     * rules, find, functions and raw sql are reset.
     */
    public void clearRlindaValues(boolean clearTuple) {
        if(clearTuple)
            _tuples.clear();
        _rules.clear();
        _find = null;
        _functions.clear();
        _rawSql = null;
    }

    public void setFrom(String rlinda) throws RlindaParseException {
        // before anything else obtain a properly formatted rlinda
        String smMessage = cleanRlindaText(rlinda);

        // Clearing happens even when the new text turns out empty, which leaves the set without
        // tuples, rules or find.
        clearRlindaValues(true); // removes 'tuple=', 'rule=', 'find='

        // turn data into a value actionable message
        if((smMessage != null) && (smMessage.length() > 0)) {
            addRiri(smMessage,false);
        }
    }

    public boolean hasRuleNamed(String name) {
        int cnt = _rules.size();
        for(int i = 0; i < cnt; i++) {
            Rlinda_Rule r = _rules.get(i);;
            if((r != null) && r.name().equals(name))
                return true;
        }
        return false;
    }

    /**
     * Removes all rules from the Rlinda set and returns a list of the removed
     * Rules.
     * @return   Containing all the rules that were removed from the RlindaSet.
     *           If no rules were removed the list is empty.
     */
    public ArrayList<Rlinda_Rule> removeRules() {
        int cnt = _rules.size();
        // The copy is taken before clearing, so the returned list stays filled after the set's own
        // list is emptied.
        ArrayList<Rlinda_Rule> removed = new ArrayList<Rlinda_Rule>(_rules);
        if(cnt > 0) {
            _rules.clear();
        }
        return removed;
    }

    public ArrayList<Rlinda_Rule> removeRuleWithField(String match) {
        ArrayList<Rlinda_Rule> removed = null;
        int cnt = _rules.size();
        // Walks backwards so that remove(i) never shifts a rule that has not been checked yet.
        // Returns null rather than an empty list when nothing matched.
        for(int i = cnt-1; i >= 0; i--) {
            Rlinda_Rule rule = _rules.get(i);
            int fieldCnt = rule.fieldCnt();
            for(int j = 0; j < fieldCnt; j++) {
                if(rule.field(j).indexOf(match) >= 0) {
                    _rules.remove(i);
                    if(removed == null)
                        removed = new ArrayList<Rlinda_Rule>();
                    removed.add(rule);
                    break;
                }
            }
        }
        return removed;
    }

    /**
     * Adds the named tuple contained in the Rlinda command to the set.
     * A tuple with the same name replaces the earlier one.
     *
     * @param tuple The tuple to add.
     */
    public void addTuple(Rlinda_Tuple tuple) {
        if(tuple != null) {
            // A tuple with the same name replaces the earlier one. HashMap ordering means tuples
            // are written back in no fixed order.
            _tuples.put(tuple.name(),tuple);
        }
    }

    public Map<String,Rlinda_Tuple> tuples() {
        // This is the live map, so changes made by callers change this set.
        return _tuples;
    }

    /** returns rules */
    public ArrayList<Rlinda_Rule> rules() {
        // This is the live list, so changes made by callers change this set.
        return _rules;
    }

    /**
     * Returns the name and parameters associated with this rlinda record if
     * found.
     *
     * @return   Containing the name and parameter elements in this RlindaSet.
     *           It returns null if not present.
     */
    public Rlinda_Name nameAndParams() {
        return _nameAndParams;
    }

    public void addRules(Collection<Rlinda_Rule> rules) {
        if(rules == null) return;
        Iterator<Rlinda_Rule> iter = rules.iterator();
        while(iter.hasNext())
            _rules.add(iter.next());
    }

    public void addFunction(Rlinda_Function func) {
        _functions.add(func);
    }

    public boolean hasFunction(String name) {
        return _functions.hasFunctionNamed(name);
    }

    /**
     * Returns indicated function if present.
     *
     * @param nm The name of the function(s) to return.
     */
    public ArrayList<Rlinda_Function> getFunctionNamed(String nm) {
        return _functions.getFunctionNamed(nm);
    }

    public void replaceSortFunction(Rlinda_Function_Sort newSort) {
        Rlinda_Function sort = _functions.getFunction("sort");
        _functions.replace(sort,newSort);
    }

    public RlindaFuncsList functions() {
        return _functions;
    }

    /**
     * Removes all functions and returns the functions removed.
     *
     * @return   containing the removed functions.
     */
    public ArrayList<Rlinda_Function> removeFunctions() {
        ArrayList<Rlinda_Function> removed = _functions.getFunctions();
        _functions.clear();
        return removed;
    }

    public void clearFind() throws RlindaParseException {
        // An existing find keeps its object and is only emptied, so later appends still merge into
        // it.
        if(_find != null)
            _find.clearEntries();
        else
            _find = new Rlinda_Find("find=~");
    }

    // sets or appends new ".. find.." to previous record.
    public void setFind(Rlinda_Find find) {
        // A second find is merged into the existing one instead of replacing it. The first find is
        // copied, so the caller's object is not kept.
        if(_find != null)
            _find.appendFrom(find);
        else
            _find = new Rlinda_Find(find);
    }

    public void setInsert(Rlinda_Insert insert) {
        _insert = new Rlinda_Insert(insert);
    }

    public Rlinda_Insert getInsert() {
        return _insert;
    }

    public void viewName(Rlinda_View view) {
        _view = new Rlinda_View(view);
    }

    /**
     * Returns any view name if found, or null if none present.
     *
     * @return   viewname field value from 'view=' rlinda record.
     */
    public String viewName() {
        if(_view == null)
            return null;
        String viewname = _view.viewName();
        if(viewname == null) return null;
        viewname = viewname.trim();
        if(viewname.length() == 0)
            return null;
        return viewname;
    }

    /**
     * Associates the passed sql with this RlindaSet.
     *
     * @param rawSql The raw sql to associate with this RlindaSet.
     */
    public void setRawSql(Rlinda_Sql rawSql) {
        _rawSql = new Rlinda_Sql(rawSql);
    }

    public Rlinda_Sql getRawSql() { return _rawSql; }

    public void setFind(String find) throws RlindaParseException    {
        if(find == null)
            return;

        // The prefix is added only when "find=" appears nowhere, in any case. For example, "x"
        // becomes "find=x".
        if(find.toLowerCase().indexOf("find=") < 0)
            find = "find="+find;

        setFind(new Rlinda_Find(find));
    }

    // adds arguments to a new or possibly existing record
    public void addFind(String args,boolean alwaysAppend) throws RlindaParseException {
        // Arguments go to the existing find when there is one, and otherwise a new find record is
        // built from them.
        if(_find != null) {
            _find.appendArg(args,alwaysAppend);
        }
        else {
            _find = new Rlinda_Find("find=~~"+args);
        }
    }

    /** returns find if found, null otherwise.*/
    public Rlinda_Find getFind() {
        return _find;
    }

    /* returns result names from get request if found.*/
    public ArrayList<String> resultNames() {
        // Null until toSql or beautify has created the builder. After that it reflects the most
        // recent toSql call.
        return _buildSql == null ? null : _buildSql.resultNames();
    }

    /**
     * Returns any rule names embedded in the results names if found.
     * The name is the rule name (field name) minus any qualifying parameters.
     *
     * @return   containing the rule names that were found.
     */
    public ArrayList<String> ruleNames() {
        return _buildSql == null ? null : _buildSql.ruleNames();
    }

    // converts to sql and also sets result names
    public String toSql() throws RlindaExecException {
        return toSql(null);
    }
    public String toSql(ArrayList<String> callingParams) throws RlindaExecException {
        // The builder is created once and reused, so the beautify setting and the result names
        // carry across calls.
        if(_buildSql == null) _buildSql = new BuildSql();
        return _buildSql.toSql(this,callingParams);
    }

    /**
     * Returns the rLinda form of this RlindaSet.
     * Convenience method enabling the user to decide whether to use riri level
     * separators or whether to convert to ascii with newlines.
     *
     * @param indent Number of characters to indent/indent/offset each record.
     * @return       A String representing the Rlinda messages in this object,
     *               optionally using ascii \n instead of Riri separators.
     */
    public String getRlindaString(int indent,boolean ascii) {
        String spaces = StringManip.spaces(indent);
        StringBuilder sb = new StringBuilder();

        if(_nameAndParams != null)
            sb.append(spaces).append(_nameAndParams.getRlinda(ascii)).append("\n");

        for(String tupleName : _tuples.keySet()) { // output tuples
            Rlinda_Tuple tuple = _tuples.get(tupleName);
            // Tuples are written without the indent that the other records get. Insert and view
            // records are not written at all.
            sb.append(tuple.getRlinda(ascii)).append("\n");
        }

        for(Rlinda_Rule r : _rules) {
            sb.append(spaces).append(r.getRlinda(ascii)).append("\n");
        }
        if(_find != null)
            sb.append(spaces).append(_find.getRlinda(ascii)).append("\n");

        for(Rlinda_Function f : _functions.getFunctions()) {
            sb.append(spaces).append(f.getRlinda(ascii)).append("\n");
        }

        if(_rawSql != null)
            sb.append(spaces).append(_rawSql.getRlinda(ascii)).append("\n");

        return sb.toString();
    }

    /**
     * Returns the 'name' parameter value if found, or "" if not.
     * @return   The descrName value at the beginning of rLinda
     */
    public String getDescrName() {
        return _nameAndParams == null ? "" : _nameAndParams.toString();
    }

    public void setDescrName(String name) {
        // Without a name record, one is created from "name=" plus the given text. Otherwise the
        // existing record is renamed in place.
        if(_nameAndParams == null)
            _nameAndParams = new Rlinda_Name("name="+name);
        else
            _nameAndParams.name(name);
    }

    public void beautify(boolean enable) {
        if(_buildSql == null) _buildSql = new BuildSql();
        _buildSql.beautify(enable);
    }

    /**
     * Sets the join style requested for this RlindaSet's sql.
     *
     * @param use A join style to use for this RlindaSet's sql.
     */
    public void requestedJoinStyle(JoinStyle use) {
        _requestedJoinStyle = use;
    }
    public JoinStyle requestedJoinStyle() {
        return _requestedJoinStyle;
    }

    @Override
    public String toString() {
        String val = null;
        // A non-blank trimmed name value is preferred. Without one, the full ascii form of the set
        // is returned.
        if(_nameAndParams != null) {
            val = _nameAndParams.value();
            if(val != null) {
                val = val.trim();
                if(val.length() == 0)
                    val = null;
            }
        }
        if(val != null) return val;

        return getRlindaString(0,true);
    }
}
