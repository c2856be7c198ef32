package ri.core.rtpanel.viewer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Reads viewer apps out of a RITdb. An app is an entity of the main table with ENTITY_TYPE=APP,
 * DESCRIPTION and SCRIPT (the viewer script as visual ASCII); other names hold further scripts.
 */
public class AppFromDbase {

	/**
	 * The app's entry named entryName, SCRIPT when null; null when app is null or has no such entry.
	 */
	public static String fetchScriptEntryFor(Connection c, AppEntry app, String entryName) throws SQLException {
		if (app == null) {
			return null;
		}
		String table = getDefaultTableNameFor(c);
		if (table == null) {
			return null;
		}
		PreparedStatement ps = c.prepareStatement("SELECT value FROM " + quoted(table) + " WHERE entityID=? AND name=?");
		try {
			ps.setLong(1, app.entityId());
			ps.setString(2, entryName == null ? "SCRIPT" : entryName);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			ps.close();
		}
	}

	/**
	 * "ritdb1" if the database has it, else "narrow", else its first table; null if it has none.
	 */
	public static String getDefaultTableNameFor(Connection c) throws SQLException {
		ArrayList<String> names = new ArrayList<String>();
		Statement st = c.createStatement();
		try {
			ResultSet rs = st.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite%' ORDER BY rowid");
			while (rs.next()) {
				names.add(rs.getString(1));
			}
		} finally {
			st.close();
		}
		for (String pick : new String[] { "ritdb1", "narrow" }) {
			for (String name : names) {
				if (name.equalsIgnoreCase(pick)) {
					return name;
				}
			}
		}
		return names.isEmpty() ? null : names.get(0);
	}

	static String quoted(String table) {
		return "\"" + table.replace("\"", "\"\"") + "\"";
	}
}
