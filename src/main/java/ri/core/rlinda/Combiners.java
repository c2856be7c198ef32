package ri.core.rlinda;

import java.util.ArrayList;

/**
 * The combineAs functions of a set: which combiner (AND/OR) joins two named WHERE entries.
 */
public class Combiners {
    private ArrayList<String[]> _entries = new ArrayList<String[]>();

    public void clear() {
        _entries.clear();
    }

    public void add(String combiner,String name1,String name2) {
        if(combiner == null || name1 == null || name2 == null)
            return;
        _entries.add(new String[] {combiner.trim(),name1.trim(),name2.trim()});
    }

    /** The combiner registered for the names of the two entries, in either order, or null. */
    public String getCombinerFor(NamedString prev,NamedString next) {
        String a = prev.name();
        String b = next.name();
        if(a == null || b == null)
            return null;
        for(String[] e : _entries) {
            if((e[1].equalsIgnoreCase(a) && e[2].equalsIgnoreCase(b))
                || (e[1].equalsIgnoreCase(b) && e[2].equalsIgnoreCase(a)))
                return e[0];
        }
        return null;
    }
}
