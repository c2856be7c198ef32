package ri.core.guru.sm;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ri.core.container.ByteBuffer;
import ri.core.riri.RiriSep;
import ri.core.riri.Ripload;
import ri.core.util.RiNumC;

/**
 * A system message as it travels through the Guru: the header "dst GS src GS srcTag GS msgId GS
 * channel" (lists RS-separated), then the content as SmContent writes it (each message starts
 * with FS, sub-messages separated by GS).
 */
public class GuruSystemMessage {
	private static final char GS = '\u001d';
	private static final byte FS = 28;

	private SmAttributes _attrs;
	private String _channel;
	private byte[] _content;  // from the first FS on; empty when none

	public GuruSystemMessage(String dstCsv, String srcCsv, String channel, SmContent content) {
		this(new SmAttributes(dstCsv, srcCsv, "", null), channel, content);
	}

	/** A null or empty msgId of attrs gets a new unique id. */
	public GuruSystemMessage(SmAttributes attrs, String channel, SmContent content) {
		if(attrs.getMsgId().length() == 0) {
			attrs = new SmAttributes(attrs.getSmDstSepBy(','), attrs.getSmSrcSepBy(','), attrs.getSrcTag(), new RiNumC().toString());
		}
		_attrs = attrs;
		_channel = channel == null ? "" : channel;
		byte[] b = content == null ? null : content.getAsRiriBytes();
		_content = b == null ? new byte[0] : b;
	}

	/** Parses the bytes of getAsRiriBytes(); missing header fields are empty. */
	public GuruSystemMessage(byte[] raw) {
		int pos = 0;
		while(pos < raw.length && raw[pos] != FS) {
			pos++;
		}
		String[] hdr = Arrays.copyOf(new String(raw, 0, pos, StandardCharsets.ISO_8859_1).split(String.valueOf(GS), -1), 5);
		for(int i=0; i<hdr.length; i++) {
			if(hdr[i] == null) {
				hdr[i] = "";
			}
		}
		_attrs = new SmAttributes(hdr[0], hdr[1], hdr[2], hdr[3]);
		_channel = hdr[4];
		_content = Arrays.copyOfRange(raw, pos, raw.length);
	}

	/** Header, then content; header only when there is no content. */
	public byte[] getAsRiriBytes() {
		String hdr = _attrs.getSmDstSepBy('\u001e') + GS + _attrs.getSmSrcSepBy('\u001e') + GS
				+ _attrs.getSrcTag() + GS + _attrs.getMsgId() + GS + _channel;
		ByteBuffer bb = new ByteBuffer();
		bb.append(hdr.getBytes(StandardCharsets.ISO_8859_1));
		bb.append(_content);
		return bb.toBytes();
	}

	public String getChannelAsString() {
		return _channel;
	}

	public SmAttributes getAttributes() {
		return _attrs;
	}

	/** The content split into messages (at FS) and sub-messages (at GS). */
	public SmContent getMessageContent() {
		SmContent smc = new SmContent();
		String[] msgs = RiriSep.separateAtLevel(1, _content);
		for(String msg : msgs) {
			smc.newMsg();
			if(msg.length() > 0) {
				for(String sub : msg.split(String.valueOf(GS), -1)) {
					smc.addSubMsg(sub, false);
				}
			}
		}
		return smc;
	}

	/** The content bytes as text. */
	public String getMessagesAsString() {
		return new String(_content, StandardCharsets.ISO_8859_1);
	}

	@Override
	public String toString() {
		return "SM[ch=" + _channel + ",dst=" + _attrs.getSmDstSepBy(',') + ",src=" + _attrs.getSmSrcSepBy(',')
				+ ",id=" + _attrs.getMsgId() + "]" + new Ripload(_content);
	}
}
