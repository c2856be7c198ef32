package ri.core.guru;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import ri.core.guru.sm.GuruSystemMessage;
import ri.core.riri.RiriApp;
import ri.stub.guru.GuruStandIn;

/** Shared steps of the tests that talk to the Guru stand-in. */
public class GuruTestSupport {
	private static final Set<Integer> USED_PORTS = new HashSet<Integer>();

	/**
	 * Starts the stand-in on a free port that no earlier stand-in of this JVM had (GuruAccess keeps
	 * its connections by address, so a reused port would find a dead one) and points ri.guru at it.
	 */
	public static synchronized GuruStandIn startStandIn(File store) throws IOException {
		GuruStandIn server = GuruStandIn.start(0, store);
		while(!USED_PORTS.add(server.getPort())) {
			server.close();
			server = GuruStandIn.start(0, store);
		}
		System.setProperty("ri.guru", "127.0.0.1:" + server.getPort());
		return server;
	}

	/** An app that queues the SMs it receives on the given channel. */
	public static RiriApp collector(BlockingQueue<GuruSystemMessage> queue, String channel) {
		return new RiriApp() {
			public void ririExitApplication() {
			}

			public void ririUserChanged(String cid) {
			}

			public void ririZorderTop() {
			}

			@Override
			public void receiveGuruSystemMessage(GuruSystemMessage sm) {
				if(channel.equals(sm.getChannelAsString())) {
					queue.add(sm);
				}
			}
		};
	}
}
