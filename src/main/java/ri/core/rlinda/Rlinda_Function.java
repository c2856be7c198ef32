package ri.core.rlinda;

import java.util.ArrayList;

/**
 * function=~name~operator~operand... : sort, limit, groupby, distinct, nullable, combineAs,
 * list, or a comparison (<, BETWEEN, LIKE...) applied to the #name fields of the rules.
 */
public class Rlinda_Function extends Rlinda_ {

    protected Rlinda_Function(String text) {
        super("function",text);
    }

    protected Rlinda_Function(Rlinda_Function src) {
        super("function",src);
    }

    /** A copy of the same class. */
    public Rlinda_Function copy() {
        return new Rlinda_Function(this);
    }

    public static Rlinda_Function factory(String text) throws RlindaParseException {
        Rlinda_Function f = new Rlinda_Function(text);
        f.checkType("function");
        if(f._fields.size() < 2 || f.operator().trim().length() == 0)
            throw new RlindaParseException("A function needs an operator: ["+text+"]");
        if(f.operator().trim().equalsIgnoreCase("sort"))
            return new Rlinda_Function_Sort(f);
        return f;
    }

    public static Rlinda_Function factory(String name,String operator,String operands[],int firstOperand) {
        Rlinda_Function f = new Rlinda_Function((String)null);
        f._fields.clear();
        f._fields.add(name == null ? "" : name);
        f._fields.add(operator == null ? "" : operator);
        f.setOperands(operands,firstOperand,0,true);
        if(operator != null && operator.trim().equalsIgnoreCase("sort"))
            return new Rlinda_Function_Sort(f);
        return f;
    }

    public String name() { return fieldAt(0); }

    public void name(String n) { setFieldAt(0,n); }

    public String operator() {
        String op = fieldAt(1);
        return op == null ? "" : op.trim();
    }

    public int operandCnt() { return Math.max(_fields.size()-2,0); }

    public String operand(int i) { return i < 0 ? null : fieldAt(i+2); }

    /** True if an operand equals s, ?/# prefixes and case ignored. */
    public boolean hasOperand(String s) {
        String c = cleanPrefix(s);
        if(c == null) return false;
        for(int i = 0; i < operandCnt(); i++) {
            if(c.equalsIgnoreCase(cleanPrefix(operand(i))))
                return true;
        }
        return false;
    }

    /** Sets operand i; truncateAfter drops the operands after it. */
    public void setOperand(int i,String v,boolean truncateAfter) {
        setFieldAt(i+2,v);
        if(truncateAfter)
            truncateOperands(i+1);
    }

    /** Sets operands first.. to v (null means none). */
    public void setOperands(String v[],int first,boolean truncateAfter) {
        setOperands(v,0,first,truncateAfter);
    }

    private void setOperands(String v[],int from,int first,boolean truncateAfter) {
        int n = 0;
        if(v != null) {
            for(int k = Math.max(from,0); k < v.length; k++)
                setFieldAt(first+2+n++,v[k]);
        }
        if(truncateAfter)
            truncateOperands(first+n);
    }

    private void truncateOperands(int cnt) {
        while(_fields.size() > cnt+2)
            _fields.remove(_fields.size()-1);
    }

    protected void addOperands(ArrayList<String> more) {
        _fields.addAll(more);
    }

    /** Macro functions are left out of parameter replacement. */
    public boolean isMacroReplacement() {
        return operator().equalsIgnoreCase("macro");
    }
}
