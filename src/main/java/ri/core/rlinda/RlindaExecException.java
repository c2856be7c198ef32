package ri.core.rlinda;

/**
 * Thrown when no SQL can be built from a RlindaSet.
 */
public class RlindaExecException extends Exception {
    private static final long serialVersionUID = 1L;

    public RlindaExecException(String msg) {
        super(msg);
    }
}
