/*
 * Turns the operands of a sort function into an ORDER BY clause. toSql walks the operands in order
 * and lets each ASC or DESC word switch the direction. It passes every other name to resolve,
 * which looks it up in the rules and their tuples. The overridden copy keeps the subclass in
 * copies, and factory(String) accepts only text that Rlinda_Function.factory turns into a sort.
 */
package ri.core.rlinda;

import java.util.List;
import java.util.Map;

/**
 * function=~name~sort~[ASC|DESC]~var~... : ASC/DESC set the direction of the names after them.
 */
public class Rlinda_Function_Sort extends Rlinda_Function {

    /**
     * Takes over the fields of an already parsed function, so Rlinda_Function.factory can rewrap a
     * plain function as a sort.
     */
    protected Rlinda_Function_Sort(Rlinda_Function src) {
        super(src);
    }

    @Override
    public Rlinda_Function copy() {
        return new Rlinda_Function_Sort(this);
    }

    public static Rlinda_Function_Sort factory(String text) throws RlindaParseException {
        Rlinda_Function f = Rlinda_Function.factory(text);
        if(f instanceof Rlinda_Function_Sort)
            return (Rlinda_Function_Sort)f;
        // Text that parses as a function but whose operator is not sort is rejected here.
        throw new RlindaParseException("Not a sort function: ["+text+"]");
    }

    /** Appends '~' or \u001e separated operands. */
    public void appendFrom(String moreOperands) throws RlindaParseException {
        addOperands(splitList(moreOperands));
    }

    /** ORDER BY for the operands, each name resolved to n<i>.<col> of the first rule using it; "" if none. */
    public String toSql(Map<String,Rlinda_Tuple> tuples,List<Rlinda_Rule> rules) throws RlindaExecException {
        StringBuilder sb = new StringBuilder();
        // A direction holds for every following name until the next ASC or DESC word, and names
        // before any such word sort ascending. For example, operands ~a~DESC~b~c give ORDER BY a
        // ASC, b DESC, c DESC (names shown unresolved).
        String dir = "ASC";
        for(int i = 0; i < operandCnt(); i++) {
            String name = cleanPrefix(operand(i));
            if(name == null || name.length() == 0)
                continue;
            if(name.equalsIgnoreCase("ASC") || name.equalsIgnoreCase("DESC")) {
                dir = name.toUpperCase();
                continue;
            }
            sb.append(sb.length() == 0 ? "ORDER BY " : ", ").append(resolve(name,tuples,rules)).append(' ').append(dir);
        }
        return sb.toString();
    }

    /**
     * Only find (?) and replace (#) fields can match. Rules whose tuple is absent from the map are
     * skipped. The alias number is the rule's position in the list, so the first rule is n0.
     */
    private static String resolve(String name,Map<String,Rlinda_Tuple> tuples,List<Rlinda_Rule> rules) {
        for(int r = 0; rules != null && r < rules.size(); r++) {
            Rlinda_Rule rule = rules.get(r);
            Rlinda_Tuple tuple = tuples == null ? null : tuples.get(rule.tupleName());
            if(tuple == null)
                continue;
            for(int f = 0; f < rule.fieldCnt(); f++) {
                if((rule.isFindField(f) || rule.isReplaceField(f)) && name.equalsIgnoreCase(rule.fieldCleaned(f)))
                    return "n"+r+"."+tuple.field(f).columnName();
            }
        }
        // A name no rule uses goes into ORDER BY unchanged.
        return name;
    }
}
