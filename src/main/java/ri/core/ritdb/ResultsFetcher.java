package ri.core.ritdb;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Callback for handling rows of query results.
 */
public interface ResultsFetcher {

	/** Call for each row, or sets of rows, as needed.
	 * @param latestResults
	 * @throws SQLException
	 */
	void fetch(ResultSet latestResults) throws SQLException;
	/** Call to indicate an exception has occurred. */
	void fetchException(Exception e);
	
}
