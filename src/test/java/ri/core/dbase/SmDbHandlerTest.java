package ri.core.dbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ri.core.guru.GuruAccess;
import ri.core.guru.GuruMgr;
import ri.core.guru.GuruTestSupport;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.riri.RiriApp;
import ri.core.riri.RiriSep;
import ri.stub.guru.GuruStandIn;

class SmDbHandlerTest
{
	static GuruStandIn _standIn;
	static GuruMgr _guru;
	/**
	 * Filled by _listener, and static because the listener is registered once in startGuru for all
	 * tests.
	 */
	static final BlockingQueue<GuruSystemMessage> _received = new LinkedBlockingQueue<GuruSystemMessage>();
	static final RiriApp _listener = GuruTestSupport.collector(_received, "tester");

	@TempDir
	Path _dir;

	@BeforeAll
	static void startGuru(@TempDir Path store) throws Exception
	{
		_standIn = GuruTestSupport.startStandIn(store.toFile());
		_guru = GuruAccess.instance("local");
		_guru.setSuperUserMode(true);
		_guru.registerRiriApp(_listener, "tester");
		_guru.enableSM(true);
	}

	@AfterAll
	static void stopGuru()
	{
		_guru.unregisterRiriApp(_listener);
		_standIn.close();
	}

	/** An SM on channel from src, its content written with ^ + ~ for FS GS RS. */
	static GuruSystemMessage sm(String channel, String src, String visual)
	{
		SmContent smc = new SmContent();
		// Level-1 separation yields the messages and level-2 separation yields each message's
		// sub-messages, so "^a+b^c" becomes two messages, the first with sub-messages a and b.
		for (String msg : RiriSep.separateAtLevel(1, RiriSep.convertAsciiToRiri(visual)))
		{
			smc.newMsg();
			for (String sub : RiriSep.separateAtLevel(2, msg))
			{
				smc.addSubMsg(sub, false);
			}
		}
		return new GuruSystemMessage("00000000", src, channel, smc);
	}

	/** Hands each message of the SM to the handler, as DatabaseApp does. */
	static void feed(SmDbHandler handler, String dbName, Connection c, GuruSystemMessage sm) throws Exception
	{
		SmContent smc = sm.getMessageContent();
		for (int i = 0; i < smc.getMsgCnt(); i++)
		{
			// Each message goes in as an ordered map together with the whole SM, so the handler
			// can address its reply to the SM's sources.
			handler.parseSmMsgDB(dbName, c, smc.getMsgAsOrderedMap(i, true), sm, false);
		}
	}

	static String visual(GuruSystemMessage sm)
	{
		return RiriSep.getVisualAsciiFromRiri(sm.getMessagesAsString());
	}

	private Connection open(File f) throws Exception
	{
		Connection c = DbaseUtil.doConnectToSqlite(f.getAbsolutePath(), false);
		// The handler is run with auto-commit off.
		c.setAutoCommit(false);
		return c;
	}

	@Test
	void definefieldInsertQueryGivesTheRowsBack() throws Exception
	{
		File f = _dir.resolve("db1.sqlite").toFile();
		SmDbHandler handler = new SmDbHandler();
		try (Connection c = open(f))
		{
			feed(handler, f.getPath(), c, sm("db1", "prog1", "^definefield+namespace=results+name=site+type=INTEGER+name=val+type=REAL"));
			// Six values for two fields make three rows: (1, 0.5), (2, 0.7) and (3, empty).
			feed(handler, f.getPath(), c, sm("db1", "prog1", "^insert+fields=results.site~results.val+values=1~0.5~2~0.7~3~"));
			GuruSystemMessage reply = query(handler, f, c, "select site, val from results where site < 3 order by site");
			// Only sites 1 and 2 pass site < 3, so the reply holds two rows, with a backtick
			// before each value.
			assertEquals("^~`1`0.5~`2`0.7", visual(reply));
			assertEquals("nil", reply.getAttributes().getMsgId());
			// The reply is addressed to the query SM's source list, prog1 and tester.
			assertEquals("prog1,tester", reply.getAttributes().getSmDstSepBy(','));
		}
		// an empty value is stored as NULL
		try (Connection c = open(f); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("select count(*) from results where site = 3 and val is null"))
		{
			// The count is made on a new connection opened after the first was closed, so the
			// handler must have committed the row.
			assertEquals(1, rs.getInt(1));
		}
	}

	@Test
	void definefieldIndexAndCreateIndexMakeIndexes() throws Exception
	{
		File f = _dir.resolve("db2.sqlite").toFile();
		SmDbHandler handler = new SmDbHandler();
		try (Connection c = open(f))
		{
			// index=true comes after val, so only val gets an index, named from the table and the
			// column.
			feed(handler, f.getPath(), c, sm("db2", "prog1", "^definefield+namespace=results+name=site+type=INTEGER+name=val+type=REAL+index=true"));
			feed(handler, f.getPath(), c, sm("db2", "prog1", "^database+command=createIndex+name=byval+tuple=results+fields=site~val"));
			// index= indexes the column defined before it
			assertEquals("results|val", indexInfo(c, "resultsval"));
			// createIndex with the name byval yields an index named byval_idx over both listed
			// fields, in order.
			assertEquals("results|site,val", indexInfo(c, "byval_idx"));

			feed(handler, f.getPath(), c, sm("db2", "prog1", "^database+command=dropIndex+name=byval_idx"));
			// dropIndex takes the full index name, suffix included.
			assertEquals("", indexInfo(c, "byval_idx"));
		}
	}

	@Test
	void resetdatabaseDropsTheUserTables() throws Exception
	{
		File f = _dir.resolve("db3.sqlite").toFile();
		SmDbHandler handler = new SmDbHandler();
		try (Connection c = open(f))
		{
			feed(handler, f.getPath(), c, sm("db3", "prog1", "^definefield+namespace=results+name=site+type=INTEGER"));
			feed(handler, f.getPath(), c, sm("db3", "prog1", "^database+command=resetdatabase"));
			ResultSet rs = c.createStatement().executeQuery("select count(*) from sqlite_master where type='table' and name='results'");
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	void queryOverANullRepliesAndASaveWithCleanupFollows() throws Exception
	{
		File f = _dir.resolve("db4.sqlite").toFile();
		SmDbHandler handler = new SmDbHandler();
		try (Connection c = open(f))
		{
			feed(handler, f.getPath(), c, sm("db4", "prog1", "^definefield+namespace=results+name=site+type=INTEGER+name=val+type=REAL+index=true"));
			feed(handler, f.getPath(), c, sm("db4", "prog1", "^insert+fields=results.site~results.val+values=1~"));
			// The empty second value comes back as nothing after its backtick.
			assertEquals("^~`1`", visual(query(handler, f, c, "select site, val from results")));
			// cleanup drops the indexes
			feed(handler, f.getPath(), c, sm("db4", "prog1", "^database+command=save+cleanup=true+saveAttributes=ri.sys.Name=db4"));
			// After the save the index defined with index=true is no longer in sqlite_master.
			assertEquals("", indexInfo(c, "resultsval"));
		}
	}

	@Test
	void saveFileWithCleanupDropsTheIndexesOfTheCopy() throws Exception
	{
		File f = _dir.resolve("db5.sqlite").toFile();
		File saved = _dir.resolve("copy5.sqlite").toFile();
		SmDbHandler handler = new SmDbHandler();
		try (Connection c = open(f))
		{
			feed(handler, f.getPath(), c, sm("db5", "prog1", "^definefield+namespace=results+name=site+type=INTEGER+index=true"));
			// For saveFile, saveAttributes holds the path of the copy to write.
			feed(handler, f.getPath(), c, sm("db5", "prog1", "^database+command=saveFile+cleanup=true+saveAttributes=" + saved.getAbsolutePath()));
		}
		try (Connection c = open(saved))
		{
			// The check runs on the copy, not on the database the handler wrote.
			assertEquals("", indexInfo(c, "resultssite"));
		}
	}

	/** The reply to a query from prog1,tester; it goes to the last entry of the src list. */
	private static GuruSystemMessage query(SmDbHandler handler, File f, Connection c, String sql) throws Exception
	{
		// Clearing first keeps a reply left over from an earlier call from being taken for this
		// one.
		_received.clear();
		// The reply goes to tester, the last src entry, where _listener picks it up.
		feed(handler, f.getPath(), c, sm("db", "prog1,tester", "^query+sql=" + sql));
		// Waits up to ten seconds; a null result fails the next assertion.
		GuruSystemMessage reply = _received.poll(10, TimeUnit.SECONDS);
		assertNotNull(reply);
		return reply;
	}

	/** "table|col,col" of the named index, "" when there is none. */
	private static String indexInfo(Connection c, String index) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		try (Statement st = c.createStatement())
		{
			ResultSet rs = st.executeQuery("select tbl_name from sqlite_master where type='index' and name='" + index + "'");
			if (!rs.next())
			{
				return "";
			}
			sb.append(rs.getString(1)).append('|');
			// index_info lists the index's columns in key order.
			rs = st.executeQuery("pragma index_info('" + index + "')");
			while (rs.next())
			{
				sb.append(rs.getString("name")).append(',');
			}
		}
		// Drops the trailing comma after the last column.
		return sb.substring(0, sb.length() - 1);
	}
}
