/*
 * Holds a named list of table columns; rules address these columns by position. Column i is stored
 * right after the name, so fieldCnt is the field count minus one.
 */
package ri.core.rlinda;

/**
 * tuple=~name~db.table.col~... names the table columns that rules refer to by position.
 */
public class Rlinda_Tuple extends Rlinda_ {

    public Rlinda_Tuple(String text) throws RlindaParseException {
        super("tuple",text);
        checkType("tuple");
        if(_fields.size() < 2)
            throw new RlindaParseException("A tuple needs a name and columns: ["+text+"]");
    }

    public Rlinda_Tuple(Rlinda_Tuple src) {
        super("tuple",src);
    }

    public String name() { return fieldAt(0); }

    public int fieldCnt() { return _fields.size()-1; }

    /**
     * Each call returns a new view on column i, and writes through that view change this tuple.
     */
    public Rlinda_TupleField field(int i) {
        return new Rlinda_TupleField(this,i);
    }

    /**
     * Blank or null text throws, so this setter never empties a column.
     */
    public void setField(int i,String text) throws RlindaParseException {
        if(text == null || text.trim().length() == 0)
            throw new RlindaParseException("Empty tuple field "+i+" for ["+this+"]");
        setFieldAt(i+1,text.trim());
    }
}
