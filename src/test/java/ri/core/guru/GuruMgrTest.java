package ri.core.guru;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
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
import ri.core.riri.RiriApp;
import ri.stub.guru.GuruStandIn;

class GuruMgrTest {
	@TempDir
	static File store;
	static GuruStandIn server;

	@BeforeAll
	static void startServer() throws Exception {
		server = GuruStandIn.start(0, store);
		System.setProperty("ri.guru", "127.0.0.1:" + server.getPort());
	}

	@AfterAll
	static void stopServer() {
		server.close();
	}

	@Test
	void saveQueryRetrieveDelete() throws Exception {
		GuruMgr guru = GuruAccess.instance("local");
		KeyValMap keys = new KeyValMap("ri.sys.ObjClass=RiTestplan,ri.sys.ObjFormat=cff,ri.sys.Title=Plan A", false);
		KeyValMap stored = guru.objSave(keys, "first\r\n:ITEM\r\nx,y\r\n".getBytes(StandardCharsets.ISO_8859_1));
		String cid = stored.getValFor("ri.sys.Cid");
		assertEquals(16, cid.length());
		assertNotNull(stored.getValFor("ri.sys.CreationDate"));

		Query q = new Query("ri.sys.Title=Plan A,ri.sys.ObjFormat=cff");
		assertEquals(cid, guru.keyValuesQuery(q, Arrays.asList("ri.sys.Cid", "ri.sys.ObjClass")).getMap(0).getValFor("ri.sys.Cid"));
		CffReader din = CffReader.createReader(guru, q);
		assertEquals("ITEM", din.getNextItem());
		assertArrayEquals(new String[] { "x", "y" }, din.getNextLine());

		// a save carrying a stored Cid is a new revision; the newest comes first
		KeyValMap rev = guru.objSave(stored, new byte[0]);
		assertEquals(cid, rev.getValFor("ri.sys.RevisionOf"));
		assertEquals(Arrays.asList(rev.getValFor("ri.sys.Cid"), cid), guru.keyValuesQuery_1Key(q, "ri.sys.Cid"));
		assertEquals(0, guru.objRetrieve(q).length);

		guru.objDelete(q);
		GuruException e = assertThrows(GuruException.class, () -> guru.objRetrieve(new QuerySingle(cid)));
		assertEquals(102, e.getGuruErrorCode());
	}

	@Test
	void smFromOneGuruMgrReachesAnotherOnesApp() throws Exception {
		GuruMgr sender = GuruAccessDirect.connect("local");
		GuruMgr receiver = GuruAccessDirect.connect("127.0.0.1:50010");
		BlockingQueue<GuruSystemMessage> got = new ArrayBlockingQueue<GuruSystemMessage>(10);
		RiriApp app = new RiriApp() {
			public void ririExitApplication() {
			}

			public void ririUserChanged(String cid) {
			}

			public void ririZorderTop() {
			}

			@Override
			public void receiveGuruSystemMessage(GuruSystemMessage sm) {
				got.add(sm);
			}
		};
		receiver.registerRiriApp(app, "test app");
		assertEquals(103, assertThrows(GuruException.class, () -> receiver.enableSM(true)).getGuruErrorCode());
		receiver.setSuperUserMode(true);
		receiver.enableSM(true);

		sender.systemMessageBroadcast(new GuruSystemMessage("00000000", "reply1", "db1", new SmContent("query,sql=select 1", true)));
		GuruSystemMessage sm = got.poll(10, TimeUnit.SECONDS);
		assertEquals("db1", sm.getChannelAsString());
		assertEquals("reply1", sm.getAttributes().getSmSrcAsArray()[0]);
		assertEquals("sql=select 1", sm.getMessageContent().getSubMsgAsStringFrom(0, 1));
	}

	@Test
	void addressesGoToTheLocalGuruAndAMissingServerFails() throws Exception {
		GuruMgr guru = GuruAccess.instance("192.168.1.143");
		assertEquals("127.0.0.1:" + server.getPort(), guru.getIpAndPortAsString());
		assertSame(guru, GuruAccess.instance());

		int freePort;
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
		assertThrows(GuruException.class, () -> guru.keysQuery(new Query("ri.sys.Cid=")));
		other = GuruStandIn.start(port, store2);
		try {
			assertEquals("reconnected", events.poll(15, TimeUnit.SECONDS));
			assertEquals("standin", guru.attributeQuery("SYSTEMID").getVal());
		}
		finally {
			other.close();
		}
	}
}
