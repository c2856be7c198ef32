package ri.core.rlinda;

/**
 * view=~name : CREATE TEMP VIEW IF NOT EXISTS name AS <select>.
 */
public class Rlinda_View extends Rlinda_ {

    public Rlinda_View(String text) throws RlindaParseException {
        super("view",text);
        checkType("view");
    }

    public Rlinda_View(Rlinda_View src) {
        super("view",src);
    }

    public String viewName() { return fieldAt(0); }
}
