package ri.core.dbase;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.sqlite.SQLiteJDBCLoader;

import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.QuerySingle;

/**
 * Database utility API.
 */
public class DbUtilitiesFromRtalk
{
	public static Connection openDb(File dbFile) throws SQLException
	{
		// create a database connection
		String connectTo = new StringBuilder("jdbc:sqlite:").append(dbFile.getAbsolutePath()).toString();
		// Loads the sqlite driver before DriverManager looks for it.
		sqliteConnected();
		// setLoginTimeout is global to DriverManager, so this 5 s limit applies to every later
		// connection in the JVM.
		DriverManager.setLoginTimeout(5);
		Connection connection = DriverManager.getConnection(connectTo);
		Statement statement = null;
		try
		{
			statement = connection.createStatement();
			statement.executeUpdate("PRAGMA synchronous = OFF;");
			statement.executeUpdate("PRAGMA journal_mode = OFF;");
		}
		catch (SQLException e)
		{
			try
			{
				connection.close();
			}
			catch (SQLException ce) {}
			throw e;
		}
		finally
		{
			if (statement != null)
			{
				statement.close();
			}
		}
		return connection;
	}

	public static void createRITdbTable(String tableName, //
			Boolean makePrimaryKey, //
			boolean makeAutoInc, boolean makeTempTable, //
			Connection connection) throws SQLException
	{
		String tmp;
		String sql;
		//
		if (makeTempTable)
		{
			tmp = "create temp table if not exists ";
		}
		else
		{
			tmp = "create table if not exists ";
		}
		// tableName is inserted as is and must be a valid SQLite name.
		sql = new StringBuilder(tmp).append(tableName).toString();
		// The Boolean is unboxed here, so null throws. A primary key takes precedence over
		// makeAutoInc.
		if (makePrimaryKey)
		{
			sql = new StringBuilder(sql).append(" (sequence INTEGER PRIMARY KEY,entityID INTEGER,indexID INTEGER,name TEXT,value NONE,value2 TEXT)").toString();
		}
		else
		if (makeAutoInc)
		{
			sql = new StringBuilder(sql).append(" (sequence INTEGER PRIMARY KEY AUTOINCREMENT,entityID INTEGER,indexID INTEGER,name TEXT,value NONE,value2 TEXT)").toString();
		}
		else
		{
			sql = new StringBuilder(sql).append(" (sequence INTEGER,entityID INTEGER,indexID INTEGER,name TEXT,value NONE,value2 TEXT)").toString();
		}
		Statement statement = null;
		try
		{
			statement = connection.createStatement();
			statement.executeUpdate(sql);
		}
		finally
		{
			try
			{
				statement.close();
			}
			catch (Exception e) {}
		}
	}

	public static void mergeDatabases(ArrayList<String> dbPaths, String tableName, String dstPath) throws SQLException
	{
		Connection connection = null;
		Statement statement = null;
		int dbCnt;

		// A null list merges nothing and leaves an empty table in the destination.
		dbCnt = dbPaths == null ? 0 : dbPaths.size();
		try
		{
			long t0 = System.currentTimeMillis();
			File dst = new File(dstPath);
			// destination
			// make sure parent paths are valid (need not to exist)
			if (dst.exists())
			{
				// Deleting an existing destination means the result holds only the merged rows.
				dst.delete();
			}
			else
			{
				// make the parent dirs if there are some
				File dir = dst.getParentFile();
				if (dir != null && !dir.exists())
				{
					dir.mkdirs();
				}
			}
			connection = openDb(dst);
			statement = connection.createStatement();
			// make tables
			createRITdbTable(tableName, false, false, false, connection);
			for (int i = 0; i < dbCnt; i++)
			{
				// attach the src file
				statement.executeUpdate(new StringBuilder("ATTACH '").append(dbPaths.get(i).replace("'", "''")).append("' AS copy").toString());
				// copy specified fields to this table
				statement.executeUpdate(new StringBuilder("INSERT INTO ").append(tableName).append(" select * from copy.").append(tableName).toString());
				// detach it
				statement.executeUpdate("DETACH DATABASE copy");
			}
			long t1 = System.currentTimeMillis();
			System.out.println(new StringBuilder("INFO: merged ").append(dbCnt).append(" databases in ").append(t1 - t0).append("mS").toString());
		}
		finally
		{
			// close destination dbase
			try
			{
				statement.close();
			}
			catch (Exception e) {}
			try
			{
				connection.close();
			}
			catch (Exception e) {}
		}
	}
	
	private static String tempInputRitdbfilename = "$tempInputFile.ritdb$";
		
	public static void mergeDatabases(GuruMgr guru, String[] cids, String tableName, String dstPath) throws SQLException, GuruException, IOException
	{
		Connection connection = null;
		Statement statement = null;

		try
		{
			long t0 = System.currentTimeMillis();
			File dst = new File(dstPath);
			// destination
			// make sure parent paths are valid (need not to exist)
			if (dst.exists())
			{
				dst.delete();
			}
			else
			{
				// make the parent dirs if there are some
				File dir = dst.getParentFile();
				if (dir != null && !dir.exists())
				{
					dir.mkdirs();
				}
			}
			connection = openDb(dst);
			statement = connection.createStatement();
			// make tables
			createRITdbTable(tableName, false, false, false, connection);
			
			for(String cid: cids)
			{
				// fetch the source database into a temp file and attach it
				byte[] bytes = guru.objRetrieve(new QuerySingle(cid));
				// Every cid is written to the same temp file in the working directory, overwriting
				// the previous one, so the detach must come before the next write. The fixed name
				// has no quote, so it is not escaped.
				File f = new File(tempInputRitdbfilename);
				GuruMgr.objSaveToFileSystem(f, bytes);
				statement.executeUpdate( "ATTACH '"+f+"' AS copy" ); 
				// copy specified fields to this table
				statement.executeUpdate("INSERT INTO "+tableName+" select * from copy."+tableName+"");
				// detach it
				statement.executeUpdate("DETACH DATABASE copy");
			}

			long t1 = System.currentTimeMillis();
			System.out.println(new StringBuilder("INFO: merged ").append(cids.length).append(" databases in ").append(t1 - t0).append("mS").toString());
		}
		finally
		{
			// close destination dbase
			try
			{
				statement.close();
			}
			catch (Exception e) {}
			try
			{
				connection.close();
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Loads the sqlite JDBC driver and returns org.sqlite.SQLiteJDBCLoader.isNativeMode().
	 *
	 * @return true if the driver runs in native mode
	 * @throws SQLException if the driver cannot be loaded
	 */
	public static synchronized boolean sqliteConnected() throws SQLException
	{
		try
		{
			Class.forName("org.sqlite.JDBC");
			return SQLiteJDBCLoader.isNativeMode();
		}
		catch (Exception e)
		{
			// Any loading failure is rethrown as an SQLException carrying only the message.
			throw new SQLException(e.getMessage());
		}
	}

}
