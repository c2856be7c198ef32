/*
 * Drives a DatabaseApp end to end over a Guru that SmDbHandlerTest starts once for the class. Each
 * test starts the app on its own channel and broadcasts commands in ^ + ~ notation. It waits for
 * replies on SmDbHandlerTest._received and opens the resulting SQLite files over JDBC to check
 * what was stored.
 */
package ri.core.dbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import ri.core.guru.Query;
import ri.core.guru.sm.GuruSystemMessage;

class DatabaseAppTest
{
	/**
	 * A fresh directory for each test, separate from the class-wide Guru store.
	 */
	@TempDir
	Path _dir;

	@BeforeAll
	static void startGuru(@TempDir Path store) throws Exception
	{
		SmDbHandlerTest.startGuru(store);
	}

	@AfterAll
	static void stopGuru()
	{
		SmDbHandlerTest.stopGuru();
	}

	/** Starts a DatabaseApp on channel ch, its file in the temp dir, as in the README. */
	private DatabaseApp start(String ch)
	{
		// The first test finds the database as <channel>.sqlite in this same directory.
		String srcpath = _dir.toAbsolutePath() + "/123456789012345";
		return new DatabaseApp(null, new String[] { "-sm", "prog1", "results", "srcpath=" + srcpath + ",database=" + ch, ch }, false);
	}

	private static void send(String ch, String visual) throws Exception
	{
		SmDbHandlerTest._guru.systemMessageBroadcast(SmDbHandlerTest.sm(ch, "prog1,tester", visual));
	}

	/** Sends a query and returns its reply in ^ + ~ ` notation. */
	private static String query(String ch, String sql) throws Exception
	{
		// Cleared first so that the poll takes the reply to this query and not a leftover, and the
		// poll waits up to 10 seconds.
		SmDbHandlerTest._received.clear();
		send(ch, "^query+sql=" + sql);
		GuruSystemMessage reply = SmDbHandlerTest._received.poll(10, TimeUnit.SECONDS);
		assertNotNull(reply, "no reply to " + sql);
		return SmDbHandlerTest.visual(reply);
	}

	private static int count(File f, String sql) throws Exception
	{
		try (Connection c = DbaseUtil.doConnectToSqlite(f.getAbsolutePath(), false); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery(sql))
		{
			return rs.getInt(1);
		}
	}

	@Test
	void queryRoundTripThenUnsubscribe() throws Exception
	{
		DatabaseApp app = start("db1");
		CountDownLatch exited = new CountDownLatch(1);
		// The latch lets the test wait for the app to exit after unsubscribe.
		app.addRiriAppExitListener(a -> exited.countDown());

		// Values fill the fields in turn, so 1~0.5~2~0.7 makes two rows.
		send("db1", "^definefield+namespace=results+name=site+type=INTEGER+name=val+type=REAL+index=true"
				+ "^insert+fields=results.site~results.val+values=1~0.5~2~0.7");
		// Each row in the reply starts with ~ and each value starts with `.
		assertEquals("^~`1`0.5~`2`0.7", query("db1", "select site,val from results"));

		send("db1", "^unsubscribe");
		assertTrue(exited.await(10, TimeUnit.SECONDS));
		// The rows are still in the file after the app has exited.
		assertEquals(2, count(new File(_dir.toFile(), "db1.sqlite"), "select count(*) from results"));
	}

	// srcpath=results, without a database= entry and with one naming the channel
	@ParameterizedTest
	@ValueSource(strings = { "srcpath=results", "srcpath=results,database=db3" })
	void srcpathResultsServes(String entries) throws Exception
	{
		// This test removes td_db3.sqlite from the working directory however the test ends.
		File dbFile = new File("td_db3.sqlite");
		try
		{
			// Started without start(), so srcpath carries no directory.
			new DatabaseApp(null, new String[] { "-sm", "prog1", "results", entries, "db3" }, false);
			send("db3", "^definefield+namespace=results+name=site+type=INTEGER^insert+fields=results.site+values=5");
			assertEquals("^~`5", query("db3", "select site from results"));
			send("db3", "^unsubscribe");
		}
		finally
		{
			dbFile.delete();
		}
	}

	@Test
	void badSqlKeepsServingAndSaveCommandsWork() throws Exception
	{
		start("db2");
		send("db2", "^definefield+namespace=results+name=site+type=INTEGER^insert+fields=results.site+values=7~8");
		File saved = new File(_dir.toFile(), "copy.sqlite");
		File dbFile = new File(_dir.toFile(), "db2.sqlite");
		// A query naming a missing column, and no reply is awaited for it.
		send("db2", "^query+sql=select nosuch from results");
		// saveFile copies the database to the path given in saveAttributes, and the copy's two
		// rows are counted below.
		send("db2", "^database+command=saveFile+saveAttributes=" + saved.getAbsolutePath());
		send("db2", "^database+command=saveToGuru+savePath=" + dbFile.getAbsolutePath() + "+saveAttributes=ri.sys.Name=db2~ri.sys.ObjClass=Sqlite");
		// the app keeps serving after the bad query
		assertEquals("^~`7~`8", query("db2", "select site from results order by site"));

		assertEquals(2, count(saved, "select count(*) from results"));
		byte[] stored = SmDbHandlerTest._guru.objRetrieve(new Query("ri.sys.Name=db2"));
		// The stored bytes begin with the standard SQLite file header.
		assertEquals("SQLite format 3", new String(stored, 0, 15, StandardCharsets.ISO_8859_1));
		send("db2", "^unsubscribe");
	}
}
