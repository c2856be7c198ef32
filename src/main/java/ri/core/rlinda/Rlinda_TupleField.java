package ri.core.rlinda;

/**
 * One column of a tuple, written [db.]table.column. It reads and writes the tuple's field.
 */
public class Rlinda_TupleField {
    private Rlinda_Tuple _tuple;
    private int _ndx;

    Rlinda_TupleField(Rlinda_Tuple tuple,int ndx) {
        _tuple = tuple;
        _ndx = ndx;
    }

    private String text() {
        String s = _tuple.fieldAt(_ndx+1);
        return s == null ? "" : s.trim();
    }

    /** The text before the last '.', or the tuple name when there is no dot. */
    public String dbAndTableName() {
        String s = text();
        int dot = s.lastIndexOf('.');
        return dot < 0 ? _tuple.name() : s.substring(0,dot);
    }

    public String columnName() {
        String s = text();
        return s.substring(s.lastIndexOf('.')+1);
    }

    /** Points the column at table t. */
    public void tableName(String t) {
        _tuple.setFieldAt(_ndx+1,t+"."+columnName());
    }

    @Override
    public String toString() {
        return text();
    }
}
