/*
 * Translates a parsed Rlinda statement (tuples, rules and functions) into one SQL string: a
 * SELECT, optionally wrapped as INSERT INTO or CREATE TEMP VIEW. toSql works on a clone of the
 * set, resets the accumulator fields, substitutes calling parameters, then convertRlindaToSql
 * picks a join style. One of the two finalAssembly methods then fills the SELECT, FROM, JOIN,
 * WHERE and GROUP BY collections, and convertRlindaToSql assembles the text from them. Each rule's
 * table gets the alias "n" plus the rule's index, so rule 2 reads from "tbl n2". All of this
 * shared state lives in instance fields, so an instance must not run two conversions at once.
 */
package ri.core.rlinda;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import ri.core.container.MultiHashMap;
import ri.core.container.OrderedSet;
import ri.core.panel.Emit;
import ri.core.util.RegexUtil;

/*
 *  Rlinda
 *  - rule
 *  - tuple
 *  - attribute
 *
 *  SELECT t.userid, t.passwd
 *  FROM rmusers t
 *  WHERE t.userid = 'SYSDBA'
 *
 */

public class BuildSql
{
    //--------------------------------------------------------------------
    // private class data
    //--------------------------------------------------------------------
    private final boolean ADD_LIST_ENTRY_QUOTES = false;

    /**
     * Each toSql call replaces this with rs.clone(); all later steps read and modify that object
     * rather than rs.
     */
    private RlindaSet _rlindaSet = null;   // working copy of the parsed rlinda set.

    /**
     * Qualified select columns such as "n1.price", in first-added order; convertRlindaToSql uses
     * them only when the statement has no find list.
     */
    private LinkedHashSet<String> _select = new LinkedHashSet<String>();
    /**
     * Rule field names already selected, so a find field that occurs in several rules adds only
     * one select column.
     */
    private HashSet<String>       _select_RuleNames = new HashSet<String>();
    /**
     * Table-plus-alias strings such as "users n0". WHERE-style output lists all of them after
     * FROM; FROM-style output writes only the one ending in " n0".
     */
    private OrderedSet<String>    _fromSet = new OrderedSet<String>(); // all tables in query
    /**
     * Maps a "table nK" entry to its JOIN ON conditions; convertRlindaToSql joins several
     * conditions under one key with AND.
     */
    private MultiHashMap<String,String> _fromMap = new MultiHashMap<String,String>();
    /**
     * Per "table nK" entry, whether its JOIN is written as LEFT JOIN; a missing entry counts as
     * false.
     */
    private HashMap<String,Boolean>     _fromMap_isNullable = new HashMap<String,Boolean>();

    /**
     * WHERE conditions in the order the assembly produced them; neighbours are linked by a
     * combiner from _combiners or by AND.
     */
    private ArrayList<NamedString> _where = new ArrayList<NamedString>();

    /**
     * GROUP BY columns; as a HashSet it is written in hash iteration order, not insertion order.
     */
    private HashSet<String>       _groupby = new HashSet<String>();

    /**
     * Filled from every combineAs(combiner, name1, name2) function in toSql and consulted when
     * joining neighbouring WHERE entries.
     */
    private Combiners _combiners = new Combiners();

    private Rlinda_Function _groupbyFunc = null;
    private Rlinda_Function _limitFunc = null;
    private Rlinda_Function_Sort _sort = null;


    /**
     * true puts each clause on its own line; false separates clauses with a single space.
     */
    private boolean _beautify = true;

    /**
     *  void init
     */
    private void init() {
        // Clears every accumulator so one instance can convert several statements in turn;
        // _beautify is deliberately kept across calls.
        _select.clear();
        _select_RuleNames.clear();
        _fromSet.clear();
        _fromMap.clear();
        _fromMap_isNullable.clear();
        _where.clear();
        _groupby.clear();
        _combiners.clear();

        _groupbyFunc = null;
        _limitFunc = null;
        _sort = null;
    }

    /**
     *  void beautify
     */
    public void beautify(boolean enable) {
        // Only changes separators between clauses; the SQL content is the same either way.
        _beautify = enable;
    }

    /**
     *  ArrayList<String> resultNames
     */
    public ArrayList<String> resultNames() {
        // With a find list, its select list defines the result columns; otherwise the columns
        // gathered in _select are returned in insertion order.
        Rlinda_Find find = _rlindaSet.getFind();
        if( find != null ) {
            return find.getSelectList();
        }
        return new ArrayList<String>(_select);
    }
    /**
     * Returns the find list's rule names, or the same _select copy as resultNames when there is no
     * find list.
     */
    public ArrayList<String> ruleNames() {
        Rlinda_Find find = _rlindaSet.getFind();
        if( find != null ) {
            return find.getRulenames();
        }
        return new ArrayList<String>(_select);
    }

    /**
     *  String toSql
     */
    public String toSql(RlindaSet rs, ArrayList<String> callingParams) throws RlindaExecException {
        // Cloning first means that parameter replacement and the rule reordering in
        // finalAssembly_FROM_joins act on the working copy held in _rlindaSet.
        _rlindaSet = rs.clone();
        init();                       // initialize the class data.

        // The find list is reset before any addSelectEntry call refills it during assembly.
        Rlinda_Find find = _rlindaSet.getFind();
        if( find != null ) {
            find.init();
        }

        // A raw SQL statement is returned as is, skipping functions, parameters and the
        // INSERT/VIEW wrapping.
        Rlinda_Sql rawSql = _rlindaSet.getRawSql();
        if( rawSql != null ) {
            return rawSql.sql();
        }

        RlindaFuncsList functions = _rlindaSet.functions();

        // Either lookup may return null; convertRlindaToSql and addToGROUPBY test for null before
        // using them.
        _limitFunc = functions.getFunction("limit");
        _groupbyFunc = functions.getFunction("groupby");
        // Every combineAs function registers one combiner; missing operands are passed as null, so
        // combineAs(OR) gives ("OR", null, null).
        for(Rlinda_Function f : functions.getFunctions() )
        {
            if( f.operator().equalsIgnoreCase("combineAs") )
            {
                // Operand 0 is the combiner word and operands 1 and 2 are the names of the two
                // WHERE entries it links.
                int cnt = f.operandCnt();
                String combiner = cnt>0 ? f.operand(0) : null;
                String name1    = cnt>1 ? f.operand(1) : null;
                String name2    = cnt>2 ? f.operand(2) : null;
                _combiners.add(combiner,name1,name2);
            }
        }

        // A null result casts without error and leaves _sort null, so no ORDER clause is written;
        // only a non-sort subclass fails the cast.
        Rlinda_Function sortFunc = functions.getFunction("sort");
        try {
            _sort = (Rlinda_Function_Sort)sortFunc;
        }
        catch( ClassCastException e ) {
            throw new RlindaExecException("BuildSql internal error: sort function of type " + sortFunc.getClass().getName() + ": " + e);
        }

        //-----------------------------------------------------------------------
        // replace the statement's declared parameters with the calling parameters
        //-----------------------------------------------------------------------
        Rlinda_Name nameAndParams = _rlindaSet.nameAndParams();
        // Without a name-and-params declaration, no parameter substitution happens.
        if( nameAndParams != null )
        {
            // Keys and values both go through Rlinda_.cleanPrefix, and doParamReplacements looks
            // entries up by their cleaned text as well.
            HashMap<String,String> replaceNames = new HashMap<String,String>();
            int paramCnt = nameAndParams.paramCnt();
            int callingParamCnt = callingParams==null ? 0 : callingParams.size();
            if( paramCnt > 0 ) {
                for(int i=0; i<paramCnt; i++ ) {
                    // When fewer calling arguments are given than declared, the extra parameters
                    // get null here and keep their declared names; surplus calling arguments are
                    // ignored.
                    String calledWith = callingParamCnt <= i ? null : callingParams.get(i);
                    String param      = nameAndParams.param(i);
                    if( calledWith != null )
                        replaceNames.put(Rlinda_.cleanPrefix(param),Rlinda_.cleanPrefix(calledWith));
                }
                // do parameter replacement in tuples, rules, functions and the find list
                doParamReplacements(replaceNames);
            }
        }


        //-----------------------------------------------------------------------
        // convert statement to SQL -- this is the real work
        //-----------------------------------------------------------------------
        String selectStmt = convertRlindaToSql();

        //-----------------------------------------------------------------------
        // if there is an insert into ... or a create view then prepend it.
        //-----------------------------------------------------------------------
        String sql;                    // final sql -- whether it's a select, insert, or create view
        // INSERT takes precedence over a view name; with an insert whose destination is null, the
        // target table becomes "temp".
        Rlinda_Insert insert = _rlindaSet.getInsert();
        if( insert != null ) {
            String destName = insert.destName();
            if( destName == null ) destName = "temp";
            sql = "INSERT INTO " + destName + " " + selectStmt;
        }
        else {
            // The view form only creates the view when it does not exist yet, so a repeated call
            // with the same name keeps the first definition.
            String viewName = _rlindaSet.viewName();
            if( viewName != null ) {
                sql = "CREATE TEMP VIEW IF NOT EXISTS " + viewName + " AS " + selectStmt;
            }
            else {
                sql = selectStmt;
            }
        }
        return sql;
    }

    /**
     *  String convertRlindaToSql
     */
    private String convertRlindaToSql() throws RlindaExecException
    {
        //
        // get the join style
        //
        JoinStyle requestedJoinStyle = _rlindaSet.requestedJoinStyle();
        // AUTO chooses INNER_WHERE for zero or one rule and INNER_FROM for more; an explicit style
        // is used unchanged.
        JoinStyle joinStyle;
        if( requestedJoinStyle == JoinStyle.AUTO ) {
            // select style based on number of rules in statement.
            joinStyle = JoinStyle.INNER_FROM;
            if( _rlindaSet.rules().size() <= 1 ) {
                joinStyle = JoinStyle.INNER_WHERE;
            }
        }
        else {
            joinStyle= requestedJoinStyle;
        }

        //-----------------------------------------------------------------------
        // convert the rules into select statements
        // This is the major work.
        // populates the select, from and where data.
        //-----------------------------------------------------------------------
        verifyRulesAndTuples();
        // Only INNER_WHERE joins through WHERE equalities; every other style, including
        // OUTER_FROM, goes through explicit JOIN ... ON clauses.
        switch( joinStyle ) {
            case INNER_WHERE:
                finalAssembly_WHERE_joins(_rlindaSet.tuples(), _rlindaSet.rules() );
                break;
            default:
                finalAssembly_FROM_joins(_rlindaSet.tuples(), _rlindaSet.rules() );
                break;
        }

        //-----------------------------------------------------------------------
        // put the final SQL statement together
        //-----------------------------------------------------------------------
        StringBuilder sqlBuilder = new StringBuilder();

        // Read after assembly because addToSELECT fills both _select and the find list's select
        // entries.
        ArrayList<String> selectEntries = resultNames();       // select list
        if( selectEntries.size() > 0 )
        {
            sqlBuilder.append("SELECT");

            // DISTINCT is added when any distinct function exists; its operands are not used.
            boolean isDistinct = _rlindaSet.functions().hasFunction("distinct");
            if( isDistinct ) {
                sqlBuilder.append(" DISTINCT");
            }

            // Joins entries as "SELECT a, b"; a space before each entry and commas after all but
            // the last.
            boolean first = true;
            Iterator<String> iter = selectEntries.iterator();
            while( iter.hasNext() ) {
                if( first ) {
                    first = false;
                }
                else {
                    sqlBuilder.append(',');
                }
                sqlBuilder.append(' ').append(iter.next());
            }
        }

        // from
        if( _fromSet.size() > 0 || _fromMap.size() > 0 )
        {
            if( _beautify )
                sqlBuilder.append("\n");
            else
                sqlBuilder.append(" ");
            sqlBuilder.append("FROM");
            // In FROM styles, rule 0 is the base table, aliased n0, and every other table must
            // come in through a JOIN from _fromMap; if no entry ends in " n0", an empty item is
            // written.
            if( joinStyle==JoinStyle.OUTER_FROM || joinStyle==JoinStyle.INNER_FROM ) {
                String item = "";
                for( String setEntry : _fromSet ) {
                    if( setEntry.endsWith(" n0") ) {
                        item = setEntry;
                        break;
                    }
                }
                sqlBuilder.append(' ').append(item);
            }
            else {
                // WHERE style lists every collected table with commas, as in "FROM users n0,
                // orders n1", and relies on WHERE equalities for the joins.
                boolean first = true;
                for( String item : _fromSet )
                {
                    if( first ) {
                        first = false;
                    }
                    else {
                        sqlBuilder.append(',');
                    }
                    sqlBuilder.append(' ').append( item==null ? "" : item);
                }
            }
        }
        // Convert MultiHashMap _fromMap to a sorted arraylist so that the order is stable.
        ArrayList<String> orderedEntries = new ArrayList<String>();
        // Null keys are skipped. In INNER_WHERE assembly nothing calls addToFROM_b or addToFROM_c,
        // so this map stays empty and no JOIN lines are written.
        for( Iterator<String> iterFromMap=_fromMap.keys(); iterFromMap.hasNext(); )
        {
            String key = iterFromMap.next();
            if( key != null ) {
                orderedEntries.add(key); // enter into order array which will get sorted
            }
        }

        // Alphabetic key order keeps the JOIN sequence the same from run to run; "orders n1"
        // therefore precedes "users n2".
        Collections.sort(orderedEntries);

        //--------
        // output the ordered map as join expressions
        //---------
        for( Iterator<String> iter=orderedEntries.iterator(); iter.hasNext(); )
        {
            String key = iter.next();
            ArrayList<String> vals = _fromMap.get(key);
            // A key with no recorded nullability is treated as an inner join.
            Boolean nullable = _fromMap_isNullable.get(key);
            boolean isNullable = nullable != null && nullable;

            int vlen = vals==null ? 0 : vals.size();
            if( vlen > 0 ) {
                //
                // add to sqlBuilder
                //
                if( _beautify )
                    sqlBuilder.append("\n");
                // LEFT is never emitted in INNER_WHERE style, even for tables marked nullable.
                if( isNullable && joinStyle!=JoinStyle.INNER_WHERE ) {
                    sqlBuilder.append(" LEFT");
                }
                sqlBuilder.append(" JOIN ").append(key).append(" ON ");
                // Several conditions under one key become "JOIN t n1 ON n0.a=n1.a AND n1.b='x'".
                for( int i=0; i<vlen; i++ ) {
                    if( i > 0 )
                        sqlBuilder.append(" AND ");
                    sqlBuilder.append(vals.get(i));
                }
            }
        }


        // where
        if( _where.size() > 0 )
        {
            if( _beautify )
                sqlBuilder.append("\n");
            else
                sqlBuilder.append(" ");
            sqlBuilder.append("WHERE");
            if( _beautify )
                sqlBuilder.append("\n");
            // prevStart marks where the previous entry, or the parenthesised group it ended,
            // begins in tempSqlEntries, so an OR can wrap everything back to that point.
            NamedString prevEntry = null;
            int prevStart = 0;       // index in tempSqlEntries where the previous entry (or its group) starts
            ArrayList<String> tempSqlEntries = new ArrayList<String>();
            // Entries are built in a list, not appended directly, because an OR must insert an
            // opening parenthesis before text already produced.
            for( NamedString entry : _where )
            {
                boolean useParens = false;
                if( prevEntry != null ) {
                    // Combiners decides from the two neighbouring named entries; with no rule for
                    // the pair the default is AND.
                    String combiner = _combiners.getCombinerFor(prevEntry, entry);
                    if( combiner == null ) {
                        combiner = "AND";
                    }
                    tempSqlEntries.add(" " + combiner);
                    // Case is ignored here, so "or" also groups. For a OR b OR c, the result is "
                    // ( ( a OR b) OR c) ": each OR reopens at prevStart, which stays at 0.
                    if( combiner.equalsIgnoreCase("OR") ) {
                        useParens = true;
                    }
                }

                // prevStart is not moved in this branch, so the next OR wraps the whole group
                // built so far.
                if( useParens ) {
                    // open the parenthesis before the previous entry
                    tempSqlEntries.add(prevStart," (");
                    tempSqlEntries.add(" " + entry);
                    tempSqlEntries.add(") ");
                }
                else {
                    // After an AND, the new entry starts its own group; a later OR then
                    // parenthesises only this entry and its successor.
                    prevStart = tempSqlEntries.size();
                    tempSqlEntries.add(" " + entry);
                }
                prevEntry = entry;
            }

            // now output the tempSqlEntries to sqlBuilder
            for( String s : tempSqlEntries ) {
                sqlBuilder.append(s);
            }
        }

        // group by
        if( _groupby.size() > 0 )
        {
            if( _beautify )
                sqlBuilder.append("\n");
            else
                sqlBuilder.append(" ");
            sqlBuilder.append("GROUP BY");

            boolean first = true;
            // Written as "GROUP BY n0.a, n1.b"; columns are added only by addToGROUPBY.
            for( String s : _groupby ) {
                if( first ) {
                    first = false;
                }
                else {
                    sqlBuilder.append(",");
                }
                sqlBuilder.append(' ').append(s);
            }
        }

        // sort
        if( _sort != null ) {
            // The sort function produces its own complete clause text from the tuples and the
            // rules.
            if( _beautify )
                sqlBuilder.append("\n");
            else
                sqlBuilder.append(" ");
            sqlBuilder.append(_sort.toSql(_rlindaSet.tuples(), _rlindaSet.rules()));
        }

        // limit
        if( _limitFunc != null ) {
            if( _beautify )
                sqlBuilder.append("\n");
            else
                sqlBuilder.append(" ");
            // A limit function without operands still appends the separator but no LIMIT keyword.
            if( _limitFunc.operandCnt() > 0 ) {
                sqlBuilder.append("LIMIT ");
                sqlBuilder.append(_limitFunc.operand(0));
            }
        }

        return sqlBuilder.toString();
    }

    /**
     *  void verifyRulesAndTuples
     */
    private void verifyRulesAndTuples() throws RlindaExecException {
        // A statement without tuples or without rules cannot produce a query, so both cases throw
        // before any assembly.
        Map<String,Rlinda_Tuple> tuples = _rlindaSet.tuples();
        ArrayList<Rlinda_Rule> rules = _rlindaSet.rules();
        if( tuples == null || tuples.size() == 0 ) {
            throw new RlindaExecException("No tuples defined.");
        }
        if( rules == null || rules.size() == 0 ) {
            throw new RlindaExecException("No rules defined.");
        }

        // Counts rules whose tupleName resolves to a tuple; unmatched rules only warn, but at
        // least one must match.
        int matchedCnt = 0;
        for( Rlinda_Rule rule : rules ) {
            boolean matched = false;
            Rlinda_Tuple tuple = tuples.get( rule.tupleName() );
            if( tuple != null ) {
                matched = true;
                matchedCnt++;
                // A matched rule must have exactly as many fields as its tuple, since both are
                // indexed by the same field position later.
                if( tuple.fieldCnt() != rule.fieldCnt() ) {
                    throw new RlindaExecException("WARNING. Mismatched fields between rule and tuple. [" + rule + "] has " + rule.fieldCnt() + " fields, [" + tuple + "] has " + tuple.fieldCnt());
                }
            }
            // Emit.out writes the warning and processing continues; assembly later skips or fails
            // on this rule.
            if( ! matched ) {
                Emit.out("WARNING. No tuple defined for: " + rule);
            }
        }
        // Throws only after every rule has been checked, so all warnings for unmatched rules
        // appear first.
        if( matchedCnt == 0 ) {
            throw new RlindaExecException("None of the rules have an associated tuple");
        }
    }


    /**
     *  void doParamReplacements
     */
    private void doParamReplacements(HashMap<String,String> replaceNames) throws RlindaExecException
    {
        //-----------------------------------------------------------------------
        // go through the tuples and replace any parameter names in the fields.
        //-----------------------------------------------------------------------
        Iterator<Map.Entry<String,Rlinda_Tuple>> iterT = _rlindaSet.tuples().entrySet().iterator();
        // Stays null until a tuple field replacement fails; the first failure is thrown after all
        // four passes, so rules, functions and the find list are still updated.
        ArrayList<RlindaExecException> exceptions = null;
        while( iterT.hasNext() )
        {
            Rlinda_Tuple tuple = iterT.next().getValue();
            for( int fldNdx=0; fldNdx<tuple.fieldCnt(); fldNdx++ )
            {
                String entry = tuple.field(fldNdx).toString();
                // A leading "?" marks a find field; the lookup uses the cleaned name and the "?"
                // is put back on the replacement, so "?who" mapped to "name" becomes "?name".
                boolean isFindField = entry.startsWith("?");
                String rep = replaceNames.get(Rlinda_.cleanPrefix(entry));
                if( rep != null ) {
                    if( isFindField ) {
                        rep = "?" + rep;
                    }
                    // setField may reject the new value with RlindaParseException; that is turned
                    // into a RlindaExecException for the end of the method.
                    try {
                        tuple.setField(fldNdx,rep);
                    } catch( RlindaParseException e ) {
                        if( exceptions == null ) {
                            // build array list of exceptions
                            exceptions = new ArrayList<RlindaExecException>();
                            exceptions.add( new RlindaExecException("Error in tuple macro replacement: " + e) );
                        }
                    }
                }
            }
        }

        // ------------------------------------------
        // do parameter replacement with rule names
        // ------------------------------------------
        Iterator<Rlinda_Rule> iterR = _rlindaSet.rules().iterator();
        // The same cleaned lookup and "?" handling are applied to every rule field.
        while( iterR.hasNext() )
        {
            Rlinda_Rule rule = iterR.next();
            for( int fldNdx=0; fldNdx<rule.fieldCnt(); fldNdx++ )
            {
                String entry = rule.field(fldNdx);
                boolean isFindField = entry.startsWith("?");
                String rep = replaceNames.get(Rlinda_.cleanPrefix(entry));
                if( rep != null ) {
                    if( isFindField ) {
                        rep = "?" + rep;
                    }
                    rule.setField(fldNdx,rep);
                }
            }
        }

        //-----------------------------------------------------------------------
        // go through the functions and replace the function names and operands.
        //-----------------------------------------------------------------------
        Iterator<Rlinda_Function> iterF = _rlindaSet.functions().getFunctions().iterator();
        // Functions marked as macro replacements are left untouched; all others may get a new name
        // and new operands.
        while( iterF.hasNext() )
        {
            Rlinda_Function f = iterF.next();
            if( f.isMacroReplacement() ) {
                continue;
            }

            // The function name is looked up as is, without cleanPrefix, unlike fields and
            // operands.
            String rep = replaceNames.get(f.name());
            if( rep != null ) {
                f.name(rep);
            }

            for( int i=0; i<f.operandCnt(); i++ )
            {
                String entry = f.operand(i);
                boolean isFindField = entry.startsWith("?");
                rep = replaceNames.get(Rlinda_.cleanPrefix(entry));
                if( rep != null ) {
                    if( isFindField ) {
                        rep = "?" + rep;
                    }
                    f.setOperand(i,rep,false);
                }
            }
        }


        //-----------------------------------------------------------------------
        // go through the select list and do replacements
        //-----------------------------------------------------------------------
        Rlinda_Find find = _rlindaSet.getFind();
        // The find list's rule names are replaced last so they match the renamed rule fields.
        if( find != null ) {
            ArrayList<String> rnames = find.getRulenames();
            for( int i=0; i<rnames.size(); i++ ) {
                String entry = rnames.get(i);
                boolean isFindField = entry.startsWith("?");
                String rep = replaceNames.get(Rlinda_.cleanPrefix(entry));
                if( rep != null ) {
                    if( isFindField ) {
                        rep = "?" + rep;
                    }
                    find.setRulename(i,rep);
                }
            }
        }

        // Thrown last, after all replacements that could succeed have been made.
        if( exceptions != null && exceptions.size() > 0 ) {
            throw exceptions.get(0);
        }
    }

    /**
     *  void finalAssembly_WHERE_joins
     */
    private void finalAssembly_WHERE_joins(Map<String,Rlinda_Tuple> tuples, List<Rlinda_Rule> rules) throws RlindaExecException
    {
        //-----------------------------------------------------------------------
        // pull out any matched find fields
        // see if any are the same across rules
        //   ?x=foo ?y=foo bar=foo
        //-----------------------------------------------------------------------
        ArrayList<ArrayList<FR_Entry>> matchingSets = getMatchingFindFields(rules);
        // Each set holds fields across rules that share the same find-field name; in this style
        // they become WHERE equalities.
        int mlen = matchingSets==null ? 0 : matchingSets.size();
        for( int m=0; m<mlen; m++ ) {
            ArrayList<FR_Entry> list = matchingSets.get(m);
            int elen = list.size();  // always 1 or more.
            // A join needs at least two fields, so a set with fewer entries aborts the conversion.
            if( elen < 2 ) {
                throw new RlindaExecException("WARNING. Rlinda_Tuple got a matched set of findFields with " + elen + (elen==1?" entry":" entries"));
            }
            Rlinda_Rule rule = rules.get( list.get(0).ruleNdx );
            Rlinda_Tuple tuple = tuples.get( rule.tupleName() );
            int fldNdx0 = list.get(0).fldNdx;
            int ruleNdx0 = list.get(0).ruleNdx;
            // The first entry of the set is the anchor; each other entry is equated to it, as in
            // n0.id=n1.id, and its table joins the FROM list.
            addToFROM_a(tuple.field(fldNdx0).dbAndTableName(), ruleNdx0);
            for( int i=1; i<elen; i++ ) {
                int fldNdxi = list.get(i).fldNdx;
                int ruleNdxi = list.get(i).ruleNdx;
                Rlinda_Tuple tuplei = tuples.get( rules.get(ruleNdxi).tupleName() );
                addToWHERE_eq(ruleNdx0,tuple.field(fldNdx0).columnName(), ruleNdxi, tuplei.field(fldNdxi).columnName());
                addToFROM_a(tuplei.field(fldNdxi).dbAndTableName(),ruleNdxi);
            }
        }

        //-----------------------------------------------------------------------
        // pull out any matched non-find fields, which may be
        // modified by functions and build the from/where statements
        // e.g.  users.name="Smith" and product.price < 45.00
        //-----------------------------------------------------------------------
        int ruleCnt = rules==null ? 0 : rules.size();

        // group the fields with select
        int fldCnt = getMaxFieldsFor(tuples);  // max fields for list[ruleName]
        // Any runtime failure inside the field loop, such as a tuple field that cannot be read, is
        // rethrown as RlindaExecException with the original message.
        try {
            // Field position is the outer loop, so select columns come out by field, then by rule:
            // with rules (?id, ?name) and (?id, ?total), the order is n0.id, n0.name, n1.total.
            for( int fldNdx=0; fldNdx<fldCnt; fldNdx++ ) {
                for( int ruleNdx=0; ruleNdx<ruleCnt; ruleNdx++ ) {
                    Rlinda_Rule rule = rules.get(ruleNdx);
                    Rlinda_Tuple tuple = tuples.get( rule.tupleName() );
                    if( tuple == null ) {
                        continue;
                    }

                    int tupleFldCnt = tuple.fieldCnt();

                    if( fldNdx >= tupleFldCnt ) {
                        continue;
                    }

                    // Fields named by a function go first: their column is selected and the
                    // function turns into WHERE conditions, even for find fields.
                    if( rule.isReplaceField(fldNdx) && hasReplacementEntry(rule, fldNdx) ) {
                        addToSELECT(ruleNdx, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
                        doReplacementTypeEntry(tuple, rule, ruleNdx, fldNdx);
                    }
                    else if( ! rule.isFindField(fldNdx) ) {
                        // if not find-field then it's a user value. Add it to where.
                        String ruleValue = rule.field(fldNdx);
                        // A null value is treated as empty, which still adds a condition comparing
                        // the column with ''.
                        if( ruleValue == null ) ruleValue = "";
                        ruleValue = ruleValue.trim();

                        // _ means 'no condition'
                        if( ! ruleValue.equals("_") ) {
                            // The rule's name labels the condition so a combineAs function can
                            // refer to it; single quotes in the value are doubled in
                            // addToWHERE_eq.
                            addToWHERE_eq(rule.name(), ruleNdx, tuple.field(fldNdx).columnName(), ruleValue);
                            addToFROM_a(tuple.field(fldNdx).dbAndTableName(),ruleNdx);
                        }
                    }

                    else {
                        // A find field selects its column, adds its table and joins GROUP BY when
                        // the groupby function names it.
                        addToSELECT(ruleNdx, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
                        addToFROM_a(tuple.field(fldNdx).dbAndTableName(), ruleNdx );
                        addToGROUPBY(ruleNdx, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
                    }
                }
           }
        } catch( Exception e ) {
            // Wraps any runtime failure from the loops above with the method name for context.
            throw new RlindaExecException("Error in finalAssembly_WHERE_joins: " + e);
        }
    }

    /**
     *  void finalAssembly_FROM_joins
     */
    private void finalAssembly_FROM_joins(Map<String,Rlinda_Tuple> tuples, List<Rlinda_Rule> rules) throws RlindaExecException
    {
        // Rules are scanned up to the widest tuple; positions beyond a rule's own tuple are
        // skipped.
        int fldCnt = getMaxFieldsFor(tuples);  // max fields for list[ruleName]
        int ruleCnt = rules==null ? 0 : rules.size();

        // A rule counts as nullable when any of its cleaned field names is an operand of
        // nullable().
        Rlinda_Function nullableFunc = _rlindaSet.functions().getFunction("nullable");
        boolean nullableRule[] = new boolean[ruleCnt];
        for( int ruleNdx=0; ruleNdx<ruleCnt; ruleNdx++ ) {
            nullableRule[ruleNdx] = false;
        }

        // Without a nullable function, every rule stays non-nullable and all joins are inner.
        if( nullableFunc != null )
        {
            try {
                //-----------------------------------------------------------------------
                // use rules with nullable() to determine if a rule is nullable
                //-----------------------------------------------------------------------
                for( int fldNdx=0; fldNdx<fldCnt; fldNdx++ )
                {
                    for( int ruleNdx=0; ruleNdx<ruleCnt; ruleNdx++ )
                    {
                        Rlinda_Rule rule = rules.get(ruleNdx);
                        Rlinda_Tuple tuple = tuples.get( rule.tupleName() );
                        int tupleFldCnt = tuple == null ? 0 : tuple.fieldCnt();
                        if( fldNdx >= tupleFldCnt ) {
                            continue;
                        }
                        // Uses the cleaned field name so it matches the operand form used by
                        // nullable().
                        String ruleName = rule.fieldCleaned(fldNdx);
                        if( nullableFunc.hasOperand(ruleName) ) {
                            nullableRule[ruleNdx] = true;
                        }
                    }
                }
            } catch( Exception e ) {
                throw new RlindaExecException("Error in finalAssembly_FROM_joins: " + e);
            }
        }

        // The first rule to not be nullable gets the naming of n0
        int scopeRuleNdx = 0;    // default
        // The base table aliased n0 must be a non-nullable rule; if every rule is nullable, rule 0
        // stays first.
        for( int ruleNdx=0; ruleNdx<ruleCnt; ruleNdx++ ) {
            if( ! nullableRule[ruleNdx] ) {
                scopeRuleNdx = ruleNdx;
                break;
            }
        }
        // Swapping the two flags is enough: every rule before scopeRuleNdx is nullable, so after
        // moving that rule to the front, positions 1 through scopeRuleNdx all hold nullable rules,
        // matching the swapped flags.
        if( scopeRuleNdx != 0 ) {
            boolean temp = nullableRule[0];
            nullableRule[0] = nullableRule[scopeRuleNdx];
            nullableRule[scopeRuleNdx] = temp;
            Rlinda_Rule rule = rules.get(scopeRuleNdx);
            // Reorders the list passed in; all nK aliases and matching sets computed below use the
            // new order.
            rules.remove(scopeRuleNdx);
            rules.add(0,rule);
            scopeRuleNdx = 0;
        }

        //-----------------------------------------------------------------------
        // pull out any matched find fields
        // see if any are the same across rules
        //   ?x=foo ?y=foo bar=foo
        //-----------------------------------------------------------------------
        ArrayList<ArrayList<FR_Entry>> matchingSets = getMatchingFindFields(rules);
        // Matching sets are computed after the reorder so rule indexes agree with the aliases.
        int mlen = matchingSets==null ? 0 : matchingSets.size();
        for( int m=0; m<mlen; m++ ) {
            ArrayList<FR_Entry> list = matchingSets.get(m);
            int elen = list.size();  // always 1 or more.
            if( elen < 2 ) {
                throw new RlindaExecException("WARNING. Rlinda_Tuple got a matched set of findFields with " + elen + (elen==1?" entry":" entries"));
            }

            // construct and save the table name in the rule.
            int listLen = list.size();
            // Every table in the set is listed in _fromSet; only the n0 entry is written after
            // FROM, the others reach the output through their JOIN.
            for (int i=0; i<listLen; i++)
            {
                int ruleNdxi = list.get(i).ruleNdx;
                int fldNdxi = list.get(i).fldNdx;
                Rlinda_Rule rule = rules.get(ruleNdxi);
                Rlinda_Tuple tuple = tuples.get( rule.tupleName() );
                addToFROM_a(tuple.field(fldNdxi).dbAndTableName(),ruleNdxi);
            }
            int ruleNdx0 = list.get(0).ruleNdx;
            int fldNdx0 = list.get(0).fldNdx;
            Rlinda_Rule rule0 = rules.get(ruleNdx0);
            Rlinda_Tuple tuple0 = tuples.get( rule0.tupleName() );
            // Each non-anchor entry becomes a JOIN ON condition tying it to the anchor, such as
            // "orders n1" with n0.id=n1.custid.
            for( int i=1; i<elen; i++ ) {
                int ruleNdxi = list.get(i).ruleNdx;
                int fldNdxi = list.get(i).fldNdx;
                Rlinda_Rule rulei = rules.get(ruleNdxi);
                Rlinda_Tuple tuplei = tuples.get( rulei.tupleName() );
                // Nullability here depends on this field's own name; putAwayTheField later applies
                // the rule-level flag too, and setNullable never turns true back to false.
                boolean isNullable = false;
                if( nullableFunc != null ) {
                    String ruleName = rulei.fieldCleaned(fldNdxi);
                    if( nullableFunc.hasOperand(ruleName) ) {
                        isNullable = true;
                    }
                }

                // populate the _fromMap
                String dbAndTableName = tuplei.field(fldNdxi).dbAndTableName();
                addToFROM_b(dbAndTableName,ruleNdx0,tuple0.field(fldNdx0).columnName(), ruleNdxi,tuplei.field(fldNdxi).columnName());
                setNullable(dbAndTableName, ruleNdxi, isNullable);
            }
        }


        //-----------------------------------------------------------------------
        // pull out any matched non-find fields, which may be
        // modified by functions and build the from/where statements
        // e.g.  users.name="Smith" and product.price < 45.00
        //-----------------------------------------------------------------------
        try {
            for( int fldNdx=0; fldNdx<fldCnt; fldNdx++ )
            {
                for( int ruleNdx=0; ruleNdx<ruleCnt; ruleNdx++ )
                {
                    Rlinda_Rule rule = rules.get(ruleNdx);
                    Rlinda_Tuple tuple = tuples.get( rule.tupleName() );
                    int tupleFldCnt = tuple == null ? 0 : tuple.fieldCnt();
                    if( fldNdx >= tupleFldCnt ) {
                        continue;
                    }
                    // Only constants of the base rule go to WHERE; constants of joined rules go
                    // into their ON clause, so a LEFT JOIN keeps rows with no match instead of
                    // filtering them out.
                    boolean addToWhere = ruleNdx == 0;
                    boolean isNullable = nullableRule[ruleNdx];
                    // Failures inside are wrapped below as RlindaExecException.
                    putAwayTheField(tuple, rule, addToWhere, fldNdx, ruleNdx, isNullable);
                }
            }
        } catch( Exception e ) {
            throw new RlindaExecException("Error in finalAssembly_FROM_joins: " + e);
        }
    }

    /**
     *  void putAwayTheField
     */
    private void putAwayTheField(Rlinda_Tuple tuple, Rlinda_Rule rule,
            boolean addToWhere, int fldNdx, int ruleNdx, boolean ruleIsNullable)
    {
        //----------------------------------------------------------------
        //NOTE: this method shares a lot of code with finalAssembly_WHERE_joins
        //----------------------------------------------------------------

        if( rule.isReplaceField(fldNdx) && hasReplacementEntry(rule, fldNdx) ) {
            // Same precedence as the WHERE-style loop: a field named by a function is handled by
            // doReplacementTypeEntry first.
            addToSELECT(ruleNdx, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
            doReplacementTypeEntry(tuple, rule, ruleNdx, fldNdx);
        }
        else if( ! rule.isFindField(fldNdx) ) {
            // if not find-field then it's a user value. Add it to where, or to the join for non-first rules.
            String ruleValue = rule.field(fldNdx);

            // Null becomes an empty value; "_" after trimming means no condition.
            if( ruleValue == null ) ruleValue = "";
            ruleValue = ruleValue.trim();

            // _ means 'no condition'
            if( ! ruleValue.equals("_") ) {
                if( addToWhere ) {
                    addToWHERE_eq(rule.name(), ruleNdx, tuple.field(fldNdx).columnName(), ruleValue);
                }
                else {
                   // For a joined rule the constant joins that table's ON list, as in "JOIN orders
                   // n1 ON n0.id=n1.id AND n1.state='open'".
                   addToFROM_c(tuple.field(fldNdx).dbAndTableName(), ruleNdx, tuple.field(fldNdx).columnName(), ruleValue);
                }
            }
        }

        else {
            // Unlike the WHERE style, no table is added here; the table arrives through the
            // matching-set JOIN or as the n0 base.
            addToSELECT(ruleNdx, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
            // Marks the table LEFT when the rule is nullable; a false flag does not clear an
            // earlier true.
            setNullable(tuple.field(fldNdx).dbAndTableName(), ruleNdx, ruleIsNullable);
            addToGROUPBY(ruleNdx, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
        }
    }

    /**
     *  void doReplacementTypeEntry
     *    e.g., date( '2000-01-01', '2002-01-01' )=shipdate
     */
    private void doReplacementTypeEntry(Rlinda_Tuple tuple, Rlinda_Rule rule, int ruleNdx, int fldNdx)
    {
        // Every function whose name equals the cleaned field name adds its own WHERE condition;
        // with none, nothing happens.
        String cleanedName = rule.fieldCleaned(fldNdx);
        ArrayList<Rlinda_Function> flist = _rlindaSet.functions().getFunctionNamed(cleanedName);
        if (flist == null || flist.size() == 0) return;

        // nullable
        Rlinda_Function nullableFunc = _rlindaSet.functions().getFunction("nullable");
        // null leaves nullability untouched; only true is passed on, so this method can mark a
        // table LEFT but never inner.
        Boolean isNullable = null;       // null leaves the nullable state unchanged.
        if( nullableFunc != null ) {
            String ruleName = rule.fieldCleaned(fldNdx);
            if( nullableFunc.hasOperand(ruleName) ) {
                isNullable = true;
            }
        }

        for( Rlinda_Function f : flist ) {
            // A list function becomes "IN (a,b,c)" with its operands joined as written, without
            // quoting.
            if( f.operator().equals("list") ) {
                // The condition carries the function's name so combineAs can link it to
                // neighbouring conditions.
                StringBuilder ruleValue = new StringBuilder("IN (");
                int cnt = f.operandCnt();
                for( int i=0; i<cnt; i++ ) {
                    if( i > 0 ) ruleValue.append(",");
                    ruleValue.append(f.operand(i));
                }
                ruleValue.append(")");
               addToWHERE_generic(f.name(), ruleNdx, tuple.field(fldNdx).columnName(), ruleValue.toString(), false);
               addToFROM_a(tuple.field(fldNdx).dbAndTableName(),ruleNdx);
               setNullable(tuple.field(fldNdx).dbAndTableName(), ruleNdx, isNullable);
            }
            else {
                StringBuilder ruleValue = new StringBuilder();
                int cnt = f.operandCnt();
                // More than one operand means the condition holds an AND, so it is parenthesised
                // to keep it intact when combined with OR.
                boolean useParens = cnt > 1;
                ruleValue.append(f.operator());
                ruleValue.append(" ");

                // When operand 0 is "date", the remaining operands are date texts and the column
                // is compared through datetime().
                if( cnt>0 && f.operand(0).equalsIgnoreCase("date") ) {
                    // compare as datetime values; the remaining operands are the dates
                    for( int i=1; i<cnt; i++ ) {
                        if( i > 1 ) {
                            ruleValue.append(" AND ");
                        }
                        // Quotes inside the date text are doubled; with operator BETWEEN and
                        // operands date, d1, d2, this builds "BETWEEN datetime('d1') AND
                        // datetime('d2')".
                        ruleValue.append("datetime('").append(String.valueOf(f.operand(i)).replace("'", "''")).append("')");
                    }

                   // Yields " (datetime(n0.col) BETWEEN datetime('d1') AND datetime('d2')) " for
                   // the example above, since there are three operands.
                   addToWHERE_dateop(f.name(), ruleNdx, tuple.field(fldNdx).columnName(), ruleValue.toString(), useParens);
                   addToFROM_a(tuple.field(fldNdx).dbAndTableName(),ruleNdx);
                   setNullable(tuple.field(fldNdx).dbAndTableName(), ruleNdx, isNullable);
                }
                else {
                    for( int i=0; i<cnt; i++ ) {
                        // an operand naming a select entry or a number is used as is; anything else is quoted
                        if( i > 0 ) ruleValue.append(" AND ");
                        // An operand naming a find select entry is replaced by that entry's text,
                        // so one column can be compared with another.
                        Rlinda_Find find = _rlindaSet.getFind();
                        String opndRaw = f.operand(i);
                        String selectVal = find == null ? null : find.getSelectEntry(opndRaw);
                        // Numeric operands stay unquoted, so "> 45" compares numbers; all other
                        // text, such as Smith, becomes 'Smith' with quotes doubled.
                        if( selectVal == null && RegexUtil.isNumeric(opndRaw) ) {
                            selectVal = opndRaw;
                        }
                        String opndVal = selectVal == null ? "'" + String.valueOf(opndRaw).replace("'", "''") + "'" : selectVal;
                        ruleValue.append(opndVal);
                    }
                    // With operator "=" and one operand "Smith", the WHERE entry is "n0.name =
                    // 'Smith'", without parentheses.
                    addToWHERE_generic(f.name(), ruleNdx, tuple.field(fldNdx).columnName(), ruleValue.toString(), useParens);
                    addToFROM_a(tuple.field(fldNdx).dbAndTableName(),ruleNdx);
                    setNullable(tuple.field(fldNdx).dbAndTableName(), ruleNdx, isNullable);
                }
            }
        }
    }

    /**
     *  boolean hasReplacementEntry
     *    e.g., date( '2000-01-01', '2002-01-01' )=shipdate
     */
    private boolean hasReplacementEntry(Rlinda_Rule rule, int fldNdx)
    {
        // True when some function is named after this field's cleaned name; doReplacementTypeEntry
        // then builds its conditions.
        String cleanedName = rule.fieldCleaned(fldNdx);
        return _rlindaSet.functions().hasFunctionNamed(cleanedName);
    }

    //########################################################################
    //# ___OUTPUT::FINALS___
    //########################################################################
    /**
     *  void addToSELECT
     */
    private void addToSELECT(int ruleNdx, String colName, String ruleName)
    {
        // The first occurrence of a rule field name decides the column; later rules using the same
        // name add nothing.
        if( _select_RuleNames.contains(ruleName) ) {
            return;
        }
        _select_RuleNames.add(ruleName);

        // check if one var deals with another
        String funcName = _rlindaSet.functions().getFunctionForSELECT(ruleName);

        // The alias follows the rule's position, matching the names used by addToFROM_a and the
        // join helpers.
        String tableName = "n" + ruleNdx;

        _select.add(tableName + "." + colName);

        // The find list records the alias, column, rule name and any SELECT function so
        // resultNames can return its own select list.
        Rlinda_Find find = _rlindaSet.getFind();
        if( find != null ) {
            find.addSelectEntry(tableName, colName, ruleName, funcName);
        }
    }

    /**
     *  void addToFROM_a
     */
    private void addToFROM_a(String tableName, int ruleNdx)
    {
        // Makes the "table nK" entry; the same table used by two rules appears twice with
        // different aliases.
        String tbl = tableName + " n" + ruleNdx;
        _fromSet.add(tbl);
    }

    /**
     *  void addToFROM_b
     */
    private void addToFROM_b(String tableName, int ruleNdx0, String colName0, int ruleNdx1, String colName1)
    {
        // The joined table is keyed by the second rule's alias, and the condition points back to
        // the anchor alias: "orders n1" with "n0.id=n1.custid".
        String tbl = tableName + " n" + ruleNdx1;
        String val = "n" + ruleNdx0 + '.' + colName0 + "=n" + ruleNdx1 + '.' + colName1;

        // put adds to the conditions already stored under this key, so several joins on one table
        // share one ON clause.
        _fromMap.put(tbl, val);
        _fromSet.add(tbl);
    }

    /**
     *  void addToFROM_c
     */
    private void addToFROM_c(String tableName, int ruleNdx, String colName, String ruleValue)
    {
        String tbl = tableName + " n" + ruleNdx;
        // Single quotes in the value are doubled so the literal stays one SQL string: O'Neil
        // becomes 'O''Neil'.
        String s = "n" + ruleNdx + "." + colName + "='" + ruleValue.replace("'", "''") + "'";
        _fromMap.put(tbl, s);
        _fromSet.add(tbl);
    }

    /**
     *  void setNullable
     */
    private void setNullable(String tableName, int ruleNdx, Boolean isNullable)
    {
        // null means the caller has no opinion; the current state is kept.
        if( isNullable == null ) {
            return;
        }
        String tbl = tableName + " n" + ruleNdx;
        Boolean currentlyNullable = _fromMap_isNullable.get(tbl);
        // Once true, an entry stays true: false then true gives true, while true then false keeps
        // true.
        if( currentlyNullable == null || ! currentlyNullable ) {
            _fromMap_isNullable.put(tbl, isNullable);
        }
    }

    /**
     *  void addToWHERE_eq -- two column names.
     */
    private void addToWHERE_eq(int ruleNdx0, String colName0, int ruleNdx1, String colName1)
    {
        // Column-to-column equality without a combiner name, as in n0.id=n1.custid.
        String s = "n" + ruleNdx0 + '.' + colName0 + "=n" + ruleNdx1 + '.' + colName1;
        _where.add(new NamedString(s));
    }

    /**
     *  void addToWHERE_eq
     */
    private void addToWHERE_eq(String combName, int ruleNdx, String colName, String ruleValue)
    {
        // Compares the column with a quoted literal and labels the entry with the rule name for
        // combiner lookups.
        String s = "n" + ruleNdx + "." + colName + "='" + ruleValue.replace("'", "''") + "'";
        _where.add(new NamedString(s, combName) );
    }

    /**
     *  void addToWHERE_generic
     */
    private void addToWHERE_generic(String combName, int ruleNdx, String colName, String ruleValue, boolean useParens)
    {
        // The optional spaces and parentheses let a multi-part condition sit safely between OR and
        // AND neighbours.
        StringBuilder sb = new StringBuilder();
        if( useParens ) sb.append(" (");
        sb.append("n" + ruleNdx + "." + colName + " " + ruleValue);
        if( useParens ) sb.append(") ");
        _where.add(new NamedString(sb.toString(), combName) );
    }

    /**
     *  void addToWHERE_dateop
     */
    private void addToWHERE_dateop(String combName, int ruleNdx, String colName, String ruleValue, boolean useParens)
    {
        StringBuilder sb = new StringBuilder();
        if( useParens ) sb.append(" (");
        // Wraps the column in datetime() so it is compared as a date-time value with the
        // datetime() operands.
        sb.append("datetime(n" + ruleNdx + "." + colName + ") " + ruleValue);
        if( useParens ) sb.append(") ");
        _where.add(new NamedString(sb.toString(), combName) );
    }

    /**
     *  void addToGROUPBY
     */
    private void addToGROUPBY(int ruleNdx, String colName, String ruleName)
    {
        // Without a groupby function, no GROUP BY columns are ever added.
        if( _groupbyFunc == null ) return;
        String cleanRuleName = Rlinda_.cleanPrefix(ruleName);
        if( _groupbyFunc.hasOperand(cleanRuleName) ) {
            _groupby.add("n" + ruleNdx + "." + colName);
        }
    }

    //########################################################################
    //#
    //########################################################################
    /**
     *  ArrayList<ArrayList<FR_Entry>> getMatchingFindFields
     *    ?x=foo ?y=foo foo=bar.
     */
    static private ArrayList<ArrayList<FR_Entry>> getMatchingFindFields(List<Rlinda_Rule> rules) throws RlindaExecException
    {
        // Works on rule fields only, so tuples are not needed to find shared names.
        int ruleCnt = rules==null ? 0 : rules.size();
        int fldCnt = getMaxFieldsFor(rules);  // max fields for list[ruleName]
        ArrayList<ArrayList<FR_Entry>> sets = new ArrayList<ArrayList<FR_Entry>>();

        //-----------------------------------------------------------------------
        // build 2-d arrays of tuple/field
        //-----------------------------------------------------------------------
        String[][] findFields = new String[fldCnt][ruleCnt];
        // Tuple names are copied once so each FR_Entry can record which tuple its field belongs
        // to.
        String[] tupleNames = new String[ruleCnt];
        for( int ruleNdx=0; ruleNdx<ruleCnt; ruleNdx++ ) {
            tupleNames[ruleNdx] = rules.get(ruleNdx).tupleName();
        }
        for( int fldNdx=0; fldNdx<fldCnt; fldNdx++ ) {
            for( int ruleNdx=0; ruleNdx<ruleCnt; ruleNdx++ ) {
                try {
                    Rlinda_Rule rule = rules.get(ruleNdx);
                    // A cell holds the field text only for a find field inside the rule's width;
                    // every other cell stays null.
                    if( fldNdx < rule.fieldCnt() && rule.isFindField(fldNdx) ) {
                        findFields[fldNdx][ruleNdx] = rule.field(fldNdx);
                    }
                    else {
                        findFields[fldNdx][ruleNdx] = null;
                    }
                } catch( Exception e ) {
                    // A failure reading a single field only leaves that cell empty; it does not
                    // abort the search.
                    findFields[fldNdx][ruleNdx] = null;
                }

            }
        }

        //-----------------------------------------------------------------------
        // now we have a table of ruleNdx/fldNdx and find field name
        // see if any are the same across rules
        //   ?x=foo ?y=foo bar=foo
        //-----------------------------------------------------------------------
        for( int fldNdxA=0; fldNdxA<fldCnt; fldNdxA++ ) {
            // Each remaining find field starts a search over all later cells with equal text,
            // scanning from its own rule onward.
            for( int ruleNdxA=0; ruleNdxA<ruleCnt; ruleNdxA++ ) {
                if( findFields[fldNdxA][ruleNdxA] == null ) {
                    continue;
                }
                ArrayList<FR_Entry> match = null;
                String ffA = findFields[fldNdxA][ruleNdxA];
                for( int fldNdxB=0; fldNdxB<fldCnt; fldNdxB++ ) {
                    // Starting at ruleNdxA skips earlier rules, because fields there that matched
                    // were already claimed by an earlier search.
                    for( int ruleNdxB=ruleNdxA; ruleNdxB<ruleCnt; ruleNdxB++ )
                    {
                        // The starting field itself is never compared with itself.
                        if( ruleNdxA == ruleNdxB && fldNdxA == fldNdxB ) {
                            continue;
                        }
                        if (findFields[fldNdxB][ruleNdxB] == null) {
                            continue;
                        }
                        if( ! ffA.equals(findFields[fldNdxB][ruleNdxB]) ) {
                            continue;
                        }
                        // The anchor is added only once a partner is found, so a lone find field
                        // produces no set.
                        if( match == null ) {
                            match = new ArrayList<FR_Entry>();
                            match.add( new FR_Entry(fldNdxA,ruleNdxA,tupleNames[ruleNdxA]) );
                        }
                        match.add(  new FR_Entry(fldNdxB,ruleNdxB,tupleNames[ruleNdxB]) );
                        // Clearing the cell stops this field from starting a search or joining
                        // another set.
                        findFields[fldNdxB][ruleNdxB] = null; // don't check this field again
                    }
                }
                // For rules (?id, ?name) and (?id, ?total), the only set is [(field 0, rule 0),
                // (field 0, rule 1)].
                if( match != null ) {
                    sets.add( match );
                }
            }
        }
        return sets;
    }



    /**
     *  int getMaxFieldsFor
     */
    static private int getMaxFieldsFor(List<Rlinda_Rule> rules)
    {
        // Width of the widest rule, so the tables cover every rule field; 0 for an empty list.
        int max = 0;
        for( Rlinda_Rule rule : rules ) {
            if( rule.fieldCnt() > max ) {
                max = rule.fieldCnt();
            }
        }
        return max;
    }

    /**
     *  int getMaxFieldsFor
     */
    static private int getMaxFieldsFor(Map<String,Rlinda_Tuple> tuples)
    {
        // Width of the widest tuple; assembly loops use this bound and skip positions past each
        // rule's own tuple.
        int max = 0;
        Iterator<Map.Entry<String,Rlinda_Tuple>> iter = tuples.entrySet().iterator();
        while( iter.hasNext() ) {
            Rlinda_Tuple tuple = iter.next().getValue();
            if( tuple.fieldCnt() > max ) {
                max = tuple.fieldCnt();
            }
        }
        return max;
    }
}
