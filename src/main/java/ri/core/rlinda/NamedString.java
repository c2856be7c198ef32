package ri.core.rlinda;

/**
 * A WHERE entry with the name of the rule or function it came from (may be null).
 */
public class NamedString {
    private String _text;
    private String _name;

    public NamedString(String text) {
        this(text,null);
    }

    public NamedString(String text,String name) {
        _text = text;
        _name = name;
    }

    public String name() {
        return _name;
    }

    @Override
    public String toString() {
        return _text;
    }
}
