package ri.core.rlinda;

/**
 * Thrown for Rlinda text that cannot be parsed.
 */
public class RlindaParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public RlindaParseException(String msg) {
        super(msg);
    }
}
