package ri.core.rtpanel.viewer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The viewer apps stored in a RITdb: entities with ENTITY_TYPE=APP in its main table.
 */
public class AvailableAppsDialog {

	/**
	 * The apps in entity order; empty when the database has none or no table.
	 */
	public static ArrayList<AppEntry> getAppsListFrom(Connection c) throws SQLException {
		ArrayList<AppEntry> list = new ArrayList<AppEntry>();
		String table = AppFromDbase.getDefaultTableNameFor(c);
		if (table == null) {
			return list;
		}
		String t = AppFromDbase.quoted(table);
		PreparedStatement ps = c.prepareStatement("SELECT a.entityID, d.value FROM " + t + " a LEFT JOIN " + t
				+ " d ON d.entityID=a.entityID AND d.name=? WHERE a.name=? AND a.value=? ORDER BY a.entityID");
		try {
			ps.setString(1, "DESCRIPTION");
			ps.setString(2, "ENTITY_TYPE");
			ps.setString(3, "APP");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				list.add(new AppEntry(rs.getLong(1), rs.getString(2)));
			}
		} finally {
			ps.close();
		}
		return list;
	}
}
