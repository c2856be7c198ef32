/*
 * Round-trips a GuruSystemMessage through its riri bytes and checks that channel, sources,
 * destination, message id and sub-messages come back, then parses a bare header with raw content
 * bytes appended.
 */
package ri.core.guru.sm;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GuruSystemMessageTest {

	@Test
	void bytesParseBackToHeaderAndSubMessages() {
		SmContent smc = new SmContent("query,sql=select 1", true);
		smc.newMsg();
		smc.makeSubMsgFrom("cols,a,b");
		GuruSystemMessage sm = new GuruSystemMessage(new SmAttributes("00000000", "wb1\u001ereply1", "", null), "db1", smc);

		GuruSystemMessage back = new GuruSystemMessage(sm.getAsRiriBytes());
		assertEquals("db1", back.getChannelAsString());
		assertArrayEquals(new String[] { "wb1", "reply1" }, back.getAttributes().getSmSrcAsArray());
		assertEquals("00000000", back.getAttributes().getSmDstSepBy(','));
		assertEquals(sm.getAttributes().getMsgId(), back.getAttributes().getMsgId());
		assertFalse(back.getAttributes().getMsgId().isEmpty());
		SmContent c = back.getMessageContent();
		assertEquals(2, c.getMsgCnt());
		assertEquals("sql=select 1", c.getSubMsgAsStringFrom(0, 1));
		// The sub-message made from "cols,a,b" reads back with its parts joined by the record
		// separator.
		assertEquals("cols\u001ea\u001eb", c.getSubMsgAsStringFrom(1, 0));

		// header only, then content appended as raw bytes (WhiteboardApp.executeConfigString)
		GuruSystemMessage empty = new GuruSystemMessage(null, null, "wb", null);
		byte[] hdr = empty.getAsRiriBytes();
		byte[] raw = new byte[hdr.length + 3];
		System.arraycopy(hdr, 0, raw, 0, hdr.length);
		// Byte 28 (FS) opens a message and 29 (GS) follows the x, so the content parses as one
		// message whose two sub-messages are x and an empty one.
		raw[hdr.length] = 28;
		raw[hdr.length + 1] = 'x';
		raw[hdr.length + 2] = 29;
		SmContent c2 = new GuruSystemMessage(raw).getMessageContent();
		assertEquals(1, c2.getMsgCnt());
		assertEquals(2, c2.getSubMsgCntFor(0));
		// The header bytes alone parse to no messages at all.
		assertEquals(0, new GuruSystemMessage(hdr).getMessageContent().getMsgCnt());
	}
}
