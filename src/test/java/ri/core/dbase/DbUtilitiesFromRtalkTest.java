/*
 * Builds two small RITdb files, merges them twice into one destination through
 * DbUtilitiesFromRtalk, and checks the merged table's row count and entity sum.
 */
package ri.core.dbase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbUtilitiesFromRtalkTest
{
	@TempDir
	Path _dir;

	/**
	 * Creates a RITdb file with the given name in the temp folder, holding the given number of
	 * RESULT rows whose entityIDs count up from firstEntity and whose values run 0, 0.5, 1.0 and
	 * so on, and returns its absolute path for mergeDatabases.
	 */
	private String ritdb(String name, int firstEntity, int rows) throws Exception
	{
		File f = _dir.resolve(name).toFile();
		try (Connection c = DbUtilitiesFromRtalk.openDb(f))
		{
			DbUtilitiesFromRtalk.createRITdbTable("ritdb1", true, false, false, c);
			PreparedStatement ps = c.prepareStatement("insert into ritdb1 (entityID, indexID, name, value) values (?, 0, 'RESULT', ?)");
			for (int i = 0; i < rows; i++)
			{
				ps.setInt(1, firstEntity + i);
				ps.setDouble(2, i * 0.5);
				ps.executeUpdate();
			}
			ps.close();
		}
		return f.getAbsolutePath();
	}

	@Test
	void mergeDatabasesMergesLocalRitdbFiles() throws Exception
	{
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(ritdb("a.ritdb", 1, 3));
		// This source's file name contains a single quote, so the merge is also run on such a
		// path.
		paths.add(ritdb("b's.ritdb", 10, 2));
		File dst = _dir.resolve("out/merged.ritdb").toFile();
		DbUtilitiesFromRtalk.mergeDatabases(paths, "ritdb1", dst.getPath());
		// a second merge replaces the destination instead of adding to it
		DbUtilitiesFromRtalk.mergeDatabases(paths, "ritdb1", dst.getPath());

		try (Connection c = DbUtilitiesFromRtalk.openDb(dst); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("select count(*), sum(entityID), count(distinct sequence) from ritdb1"))
		{
			// Five rows, not ten, confirm that the second merge did not append to the first.
			assertEquals(5, rs.getInt(1));
			// File a gives entities 1, 2 and 3 and file b gives 10 and 11, for a sum of 27.
			assertEquals(1 + 2 + 3 + 10 + 11, rs.getInt(2));
			// sequences of both sources are kept as they were
			assertEquals(3, rs.getInt(3));
		}
	}
}
