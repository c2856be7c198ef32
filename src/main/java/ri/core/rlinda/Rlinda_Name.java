package ri.core.rlinda;

/**
 * name=Description~p1~p2... (or descrip=...): the description of a set and its parameter
 * names, which toSql(params) replaces by the calling values.
 */
public class Rlinda_Name extends Rlinda_ {

    public Rlinda_Name(String text) {
        super("name",text);
        if(_givenType != null && _givenType.toLowerCase().startsWith("descrip"))
            _type = "descrip";
    }

    /** A copy; null gives an empty name. */
    public Rlinda_Name(Rlinda_Name src) {
        super("name",src);
    }

    public String value() { return fieldAt(0); }

    public void name(String n) { setFieldAt(0,n); }

    public int paramCnt() { return Math.max(_fields.size()-1,0); }

    public String param(int i) { return fieldAt(i+1); }

    @Override
    public String toString() {
        String v = value();
        return v == null ? "" : v;
    }
}
