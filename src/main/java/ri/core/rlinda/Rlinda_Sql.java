package ri.core.rlinda;

/**
 * sql=~statement : raw SQL, used as it is instead of the rules.
 */
public class Rlinda_Sql extends Rlinda_ {

    public Rlinda_Sql(String text) throws RlindaParseException {
        super("sql",text);
        checkType("sql");
    }

    public Rlinda_Sql(Rlinda_Sql src) {
        super("sql",src);
    }

    /** The fields joined by a space. */
    public String sql() { return String.join(" ",_fields); }
}
