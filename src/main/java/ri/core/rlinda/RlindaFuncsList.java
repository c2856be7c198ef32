package ri.core.rlinda;

import java.util.ArrayList;

/**
 * The functions of a RlindaSet, in the order added.
 */
public class RlindaFuncsList {
    private static final String AGGREGATES[] = {"count","sum","avg","min","max","total","group_concat"};

    private ArrayList<Rlinda_Function> _list = new ArrayList<Rlinda_Function>();

    public RlindaFuncsList() {}

    /** A deep copy; each function keeps its class. */
    public RlindaFuncsList(RlindaFuncsList src) {
        if(src != null) {
            for(Rlinda_Function f : src._list)
                _list.add(f.copy());
        }
    }

    /** Adds f itself (not a copy); null is ignored. */
    public void add(Rlinda_Function f) {
        if(f != null)
            _list.add(f);
    }

    public void clear() {
        _list.clear();
    }

    /** The first function with this operator (case ignored), or null. */
    public Rlinda_Function getFunction(String operator) {
        for(Rlinda_Function f : _list) {
            if(f.operator().equalsIgnoreCase(operator))
                return f;
        }
        return null;
    }

    public boolean hasFunction(String operator) {
        return getFunction(operator) != null;
    }

    /** The functions with this name (case ignored). */
    public ArrayList<Rlinda_Function> getFunctionNamed(String name) {
        ArrayList<Rlinda_Function> found = new ArrayList<Rlinda_Function>();
        for(Rlinda_Function f : _list) {
            if(f.name() != null && name != null && f.name().trim().equalsIgnoreCase(name.trim()))
                found.add(f);
        }
        return found;
    }

    public boolean hasFunctionNamed(String name) {
        return getFunctionNamed(name).size() > 0;
    }

    /** A new list of the functions. */
    public ArrayList<Rlinda_Function> getFunctions() {
        return new ArrayList<Rlinda_Function>(_list);
    }

    /** Puts neu in the place of old; adds neu when old is null or absent. */
    public void replace(Rlinda_Function old,Rlinda_Function neu) {
        int ndx = old == null ? -1 : _list.indexOf(old);
        if(ndx < 0)
            add(neu);
        else if(neu == null)
            _list.remove(ndx);
        else
            _list.set(ndx,neu);
    }

    /** The aggregate (count, sum...) applied to ruleField by a function, or null. */
    public String getFunctionForSELECT(String ruleField) {
        for(Rlinda_Function f : _list) {
            for(String agg : AGGREGATES) {
                if(f.operator().equalsIgnoreCase(agg) && f.hasOperand(ruleField))
                    return agg;
            }
        }
        return null;
    }
}
