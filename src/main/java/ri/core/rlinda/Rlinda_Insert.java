package ri.core.rlinda;

/**
 * insert=~dest : INSERT INTO dest <select> (dest 'temp' when blank).
 */
public class Rlinda_Insert extends Rlinda_ {

    public Rlinda_Insert(String text) throws RlindaParseException {
        super("insert",text);
        checkType("insert");
    }

    public Rlinda_Insert(Rlinda_Insert src) {
        super("insert",src);
    }

    /** The destination table, or null when blank. */
    public String destName() {
        String d = fieldAt(0);
        if(d == null || d.trim().length() == 0)
            return null;
        return d.trim();
    }
}
