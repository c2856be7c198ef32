package ri.core.guru;

/**
 * Query for the one object with the given Cid.
 */
public class QuerySingle extends Query {
	public QuerySingle(String cid) {
		super(new String[] { "ri.sys.Cid=" + cid });
	}
}
