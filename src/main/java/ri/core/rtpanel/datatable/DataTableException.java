package ri.core.rtpanel.datatable;

/**
 * A DataTable setting that does not apply, e.g. a Y-only setting given for another pane.
 */
@SuppressWarnings("serial")
public class DataTableException extends Exception {

	public DataTableException(String msg) {
		super(msg);
	}
}
