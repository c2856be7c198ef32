// Stands in for the outside programs that put an SM on a Guru channel and wait for the answer:
// sends one SM through ri.core.guru.GuruMgr and prints the SMs that arrive on a reply channel.
package ri.stub.guru;

import java.nio.charset.StandardCharsets;

import ri.core.container.ByteBuffer;
import ri.core.guru.GuruAccessDirect;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.riri.RiriApp;
import ri.core.riri.RiriSep;
import ri.core.riri.Ripload;

/**
 * Args: HOST:PORT sm CHANNEL SRCLIST CONTENT [REPLYCHANNEL [SECS]]. SRCLIST is a comma list ("-"
 * for none); CONTENT is in the visual notation (^ message, + sub-message, ~ value, ` sub-value).
 * SMs on REPLYCHANNEL are printed for SECS seconds (default 5).
 */
public class SmSend {
	public static void main(String[] args) throws Exception {
		if(args.length < 5 || !args[1].equals("sm")) {
			System.err.println("usage: --send HOST:PORT sm CHANNEL SRCLIST CONTENT [REPLYCHANNEL [SECS]]");
			System.exit(1);
		}
		String replyChannel = args.length > 5 ? args[5] : null;
		int secs = args.length > 6 ? Integer.parseInt(args[6]) : 5;
		GuruMgr guru;
		try {
			guru = GuruAccessDirect.connect(args[0]);
		}
		catch(GuruException e) {
			System.err.println(e.getMessage());
			System.exit(1);
			return;
		}
		if(replyChannel != null) {
			guru.setSuperUserMode(true);
			guru.registerRiriApp(new RiriApp() {
				@Override
				public void receiveGuruSystemMessage(GuruSystemMessage sm) {
					if(replyChannel.equals(sm.getChannelAsString())) {
						System.out.println("SM IN " + replyChannel + "< " + new Ripload(sm.getAsRiriBytes()));
					}
				}

				@Override
				public void ririExitApplication() {
				}

				@Override
				public void ririUserChanged(String cid) {
				}

				@Override
				public void ririZorderTop() {
				}
			}, "SmSend");
			guru.enableSM(true);
		}
		String src = args[3].equals("-") ? null : args[3];
		String content = args[4].startsWith("^") ? args[4] : "^" + args[4];
		ByteBuffer bb = new ByteBuffer();
		bb.append(new GuruSystemMessage(null, src, args[2], null).getAsRiriBytes());
		bb.append(RiriSep.convertAsciiToRiri(content).getBytes(StandardCharsets.ISO_8859_1));
		System.out.println("SM OUT> " + new Ripload(bb.toBytes()));
		guru.systemMessageBroadcast(bb.toBytes());
		if(replyChannel != null) {
			Thread.sleep(secs * 1000L);
		}
	}
}
