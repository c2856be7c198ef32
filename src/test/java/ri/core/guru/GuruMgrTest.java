package ri.core.guru;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ri.core.cff.CffReader;
import ri.core.container.KeyValMap;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.stub.guru.GuruStandIn;

class GuruMgrTest {
	@TempDir
	static File store;
	static GuruStandIn server;

	@BeforeAll
	static void startServer() throws Exception {
		server = GuruTestSupport.startStandIn(store);
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	@Test
	void saveQueryRetrieveDelete() throws Exception {
		GuruMgr guru = GuruAccess.instance("local");
		KeyValMap keys = new KeyValMap("ri.sys.ObjClass=RiTestplan,ri.sys.ObjFormat=cff,ri.sys.Title=Plan A", false);
		// objSave returns the keys as stored, with the Cid and CreationDate that the Guru adds.
		KeyValMap stored = guru.objSave(keys, "first\r\n:ITEM\r\nx,y\r\n".getBytes(StandardCharsets.ISO_8859_1));
		String cid = stored.getValFor("ri.sys.Cid");
		assertNotNull(stored.getValFor("ri.sys.CreationDate"));

		Query q = new Query("ri.sys.Title=Plan A,ri.sys.ObjFormat=cff");
		// The same query finds the object by title and format and gives back the Cid that objSave
		// returned.
		assertEquals(cid, guru.keyValuesQuery(q, Arrays.asList("ri.sys.Cid", "ri.sys.ObjClass")).getMap(0).getValFor("ri.sys.Cid"));
		CffReader din = CffReader.createReader(guru, q);
		// The reader passes over the leading "first" line, returns the item name without its
		// colon, and then returns the item's comma-separated line.
		assertEquals("ITEM", din.getNextItem());
		assertArrayEquals(new String[] { "x", "y" }, din.getNextLine());

		guru.objDelete(q);
		// Once the object is deleted, retrieval by its Cid throws GuruException with code 102.
		GuruException e = assertThrows(GuruException.class, () -> guru.objRetrieve(new QuerySingle(cid)));
		assertEquals(102, e.getGuruErrorCode());
	}

	@Test
	void smFromOneGuruMgrReachesAnotherOnesApp() throws Exception {
		GuruMgr sender = GuruAccessDirect.connect("local");
		GuruMgr receiver = GuruAccessDirect.connect("127.0.0.1:50010");
		BlockingQueue<GuruSystemMessage> got = new ArrayBlockingQueue<GuruSystemMessage>(10);
		// The collector keeps only SMs on channel db1.
		receiver.registerRiriApp(GuruTestSupport.collector(got, "db1"), "test app");
		receiver.setSuperUserMode(true);
		receiver.enableSM(true);

		sender.systemMessageBroadcast(new GuruSystemMessage("00000000", "reply1", "db1", new SmContent("query,sql=select 1", true)));
		GuruSystemMessage sm = got.poll(10, TimeUnit.SECONDS);
		assertEquals("db1", sm.getChannelAsString());
		assertEquals("reply1", sm.getAttributes().getSmSrcAsArray()[0]);
		// Sub-message 1 of message 0 is what follows the first comma of the content.
		assertEquals("sql=select 1", sm.getMessageContent().getSubMsgAsStringFrom(0, 1));
	}

	@Test
	void addressesGoToTheLocalGuruAndAMissingServerFails() throws Exception {
		GuruMgr guru = GuruAccess.instance("192.168.1.143");
		assertEquals("127.0.0.1:" + server.getPort(), guru.getIpAndPortAsString());
		assertSame(guru, GuruAccess.instance());

		int freePort;
		// Binding port 0 and closing the socket again gives a port that nothing should be
		// listening on when connect is tried.
		try(ServerSocket s = new ServerSocket(0)) {
			freePort = s.getLocalPort();
		}
		assertThrows(GuruException.class, () -> GuruAccessDirect.connect("127.0.0.1:" + freePort));
	}

	@Test
	void lostConnectionIsReportedAndRestored(@TempDir File store2) throws Exception {
		GuruStandIn other = GuruStandIn.start(0, store2);
		int port = other.getPort();
		GuruMgr guru = GuruAccessDirect.connect("127.0.0.1:" + port);
		BlockingQueue<String> events = new ArrayBlockingQueue<String>(10);
		guru.addGuruMgrListener(new GuruMgrListener() {
			public void guruMgrClosed(GuruMgr g) {
				events.add("closed");
			}

			public void guruMgrReconnected(GuruMgr g) {
				events.add("reconnected");
			}
		});
		other.close();
		assertEquals("closed", events.poll(10, TimeUnit.SECONDS));
		// Queries fail while the connection is down.
		assertThrows(GuruException.class, () -> guru.keysQuery(new Query("ri.sys.Cid=")));
		// the closed port is free only once the server's accept thread has woken up
		for(long end = System.currentTimeMillis() + 10000; ; ) {
			try {
				// Tries to bind the same port for up to ten seconds, sleeping 50 ms after each
				// BindException, because the manager reconnects only to that address.
				other = GuruStandIn.start(port, store2);
				break;
			}
			catch(BindException busy) {
				if(System.currentTimeMillis() > end) {
					throw busy;
				}
				Thread.sleep(50);
			}
		}
		try {
			// Reconnecting can take longer than the closed event did, so this waits up to fifteen
			// seconds.
			assertEquals("reconnected", events.poll(15, TimeUnit.SECONDS));
			assertEquals("standin", guru.attributeQuery("SYSTEMID").getVal());
		}
		finally {
			other.close();
		}
	}
}
