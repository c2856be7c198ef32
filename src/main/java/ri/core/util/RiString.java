package ri.core.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import org.json.simple.JSONObject;

import ri.core.container.ByteBuffer;
import ri.core.web.CanJson;

/**
 * Text with optional display attributes: tag, indent, color number, font style and action. Three
 * byte forms are read: plain text, "%tag[:colorfont[:indent]] text", and a base64 header led by
 * 0x01 (type 1) or 0x02 (type 2, adds an action). Only plain and the 0x01/0x02 forms are ever
 * written.
 */
public class RiString implements CanJson {

	public static int RISTRING_TYPE1 = 1;
	public static int RISTRING_TYPE2 = 2;
	public static int RISTRING_PERCENT = 0x25;
	public static int NORMAL_STRING = 0;

	private String _theString = "";
	private int _tag = 0;
	private int _indent = 0;
	private int _color = 0;
	private int _fontStyle = 0;
	private String _action = null;

	private byte[] _cachedRiriBytes = null; // cached Riri bytes

	private byte[] _source = new byte[6];

	private static final RiString[] EMPTY_ARRAY = new RiString[0];

	public RiString(String s, int tag, int indent, int color, int fontStyle, String action) {
		this(s);
		_tag = tag;
		_indent = indent;
		_color = color;
		_fontStyle = fontStyle;
		_action = action;
		_cachedRiriBytes = null; // reset the cached bytes
	}

	public RiString(String s, int tag) {
		this(s);
		_tag = tag;
		_cachedRiriBytes = null; // reset the cached bytes
	}

	public RiString(String s, int tag, int indent) {
		this(s);
		_tag = tag;
		_indent = indent;
		_cachedRiriBytes = null; // reset the cached bytes
	}

	public RiString(String s) {
		// A null string gives an empty RiString with all attributes at 0.
		this(s == null ? null : s.getBytes());
	}

	public RiString(byte[] ba) {
		// The input bytes are kept as the cached form, so emitSelfAsBytes returns them unchanged,
		// even in the '%' form, until a setter or the other constructors clear the cache.
		_cachedRiriBytes = ba;
		initFrom(ba);
	}

	/**
	 * The string must not be empty, or charAt(0) throws.
	 */
	public int typeOf(String s) {
		boolean isType1 = false;
		boolean isType2 = false;
		boolean isPercent = false;

		switch (s.charAt(0)) {
		case 1: // SOH
			return RISTRING_TYPE1;
		case 2: // STX
			return RISTRING_TYPE2;
		case '%':
			return RISTRING_PERCENT;
		default:
			return NORMAL_STRING;
		}
	}

	private void initFrom(byte[] ba) {
		int bytesLen = ba == null ? 0 : ba.length;
		if (bytesLen == 0) {
			// nothing to work with
			return;
		}
		boolean isType1 = false;
		boolean isType2 = false;
		boolean isPercent = false;

		switch (ba[0]) {
		case 1: // SOH
			isType1 = true;
			break;
		case 2: // STX
			isType2 = true;
			break;
		case '%':
			isPercent = true;
			break;
		default:
			// just a normal string
			_theString = new String(ba);
			return;
		}

		if (isPercent) {
			String def = new String(ba);
			// The text must contain a space after the '%' header, or substring throws on pos -1.
			int pos = def.indexOf(" ");

			String[] sa = def.substring(1, pos).split(":");
			_tag = Integer.parseInt(sa[0]);

			int color = 0;
			int colorSet = 0;
			if (sa.length > 1) {
				// The middle field packs font style in the high bits and color in the low 4 bits.
				// For example "%12:35:2 Hello" gives tag 12, font style 2, color 3, indent 2 and
				// text "Hello".
				int colorTmp = Integer.parseInt(sa[1]);
				_fontStyle = colorTmp >> 4;
				_color = colorTmp & 0x0F;
			}

			int indent = 0;
			if (sa.length > 2) {
				_indent = Integer.parseInt(sa[2]);
			}
			_theString = def.substring(pos + 1);
			return;
		}

		byte[] rawHeaderBytes = null;
		byte[] decodedHeader = null;

		int headerOffset = 0;
		int actionLength = 0;

		if (isType1) {
			// Type1: [0x01][4 base64 header chars][text]
			rawHeaderBytes = new byte[4];
			rawHeaderBytes[0] = ba[1];
			rawHeaderBytes[1] = ba[2];
			rawHeaderBytes[2] = ba[3];
			rawHeaderBytes[3] = ba[4];
			headerOffset = 5;
		} else {
			// Type2: [0x02][4 base64 header chars][2 base64 length chars][action][text]
			// The two characters left out when encoding are restored as 'A'
			rawHeaderBytes = new byte[8];
			rawHeaderBytes[0] = ba[1];
			rawHeaderBytes[1] = ba[2];
			rawHeaderBytes[2] = ba[3];
			rawHeaderBytes[3] = ba[4];
			rawHeaderBytes[4] = 0x41;
			rawHeaderBytes[5] = 0x41;
			rawHeaderBytes[6] = ba[5];
			rawHeaderBytes[7] = ba[6];
			headerOffset = 7;
		}
		try {
			decodedHeader = Base64.decode(rawHeaderBytes);

			int val = 0;
			// The 3 decoded bytes form a 24-bit value: color in bits 20-23, indent in 16-19, font
			// style in 14-15 and tag in 0-13.
			val = (decodedHeader[2] & 0xff) + ((decodedHeader[1] & 0xff) << 8) + ((decodedHeader[0] & 0xff) << 16);

			_color = ((val >>> 20) & 0x0F);
			_indent = ((val >>> 16) & 0x0F);
			_fontStyle = ((val >>> 14) & 0x03);
			_tag = (val & 0x3FFF);

			if (isType2) {
				// There is an action command in the string
				actionLength = ((decodedHeader[4] & 0xff) << 8) + (decodedHeader[5] & 0xff);
				if ((headerOffset + actionLength) > bytesLen) {
					// action cmd length seems wrong. Ignore it
					System.out.println("Error parsing RiString (type 2) action cmd because of length: action cmd length=" + actionLength + ". Available string length=" + (bytesLen - headerOffset));
					// An action length that runs past the end is dropped, and all bytes after the
					// header become text.
					actionLength = 0;
				}
				_action = new String(ba, headerOffset, actionLength);
			}
		} catch (Exception ex) {
			System.out.println("Unable to convert RiString header because: " + ex);
		}

		// If the header fails to decode, the attributes stay at 0, but the header bytes are still
		// skipped.
		int offset = headerOffset + actionLength;

		_theString = new String(ba, offset, bytesLen - offset);
	}

	public byte[] emitSelfAsBytes(boolean headerOnly) {
		// headerOnly always rebuilds, because the cache holds the full form.
		if (_cachedRiriBytes != null && !headerOnly) {
			return _cachedRiriBytes;
		}
		// With no attributes the plain text is emitted with no header, so there is no header to
		// return.
		if (_tag == 0 && _indent == 0 && _color == 0 && _fontStyle == 0 && _action == null) {
			_cachedRiriBytes = _theString.getBytes();
			if (headerOnly) {
				return null;
			}
			return _cachedRiriBytes;
		}

		// This is only an initial capacity. It counts chars, not encoded bytes.
		int expectedLen = 5;
		expectedLen += (_theString == null || headerOnly) ? 0 : _theString.length();
		expectedLen += (_action == null ? 0 : _action.length() + 2);
		ByteBuffer bytes = new ByteBuffer(expectedLen);

		bytes.append(_action == null ? (byte) 1 : (byte) 2); // SOH or STX

		// Build the header from highest to lowest order bits
		int val = 0;

		val |= (_tag & 0x3FFF); // 14-bit tag
		val |= ((_color & 0x0F) << 20); // 4-bit color set
		val |= ((_indent & 0x0F) << 16); // 4-bit indent value
		val |= ((_fontStyle & 0x03) << 14); // 2-bit font style

		_source[2] = (byte) (val & 0x000000FF);
		_source[1] = (byte) ((val & 0x0000FF00) >>> 8);
		_source[0] = (byte) ((val & 0x00FF0000) >>> 16);

		int headerBytesLen = 3;
		byte[] c = null;
		int len = 0;
		if (_action != null) {
			c = _action.getBytes();
			len = c.length;
			_source[5] = (byte) (len & 0x000000FF);
			_source[4] = (byte) ((len & 0x0000FF00) >>> 8);
			// Byte 3 stays 0 so that base64 character 4 is 'A'. Character 5 holds the top 4 bits
			// of the length, so it is 'A' only while the action is under 4096 bytes.
			_source[3] = 0;
			headerBytesLen = 6;
		}
		try {
			// 3 bytes encode to 4 characters and 6 bytes to 8.
			byte[] bs = Base64.encodeBytesToBytes(_source, 0, headerBytesLen, 0);
			for (int i = 0; i < 4; i++) {
				bytes.append(bs[i]);
			}
			if (headerBytesLen == 6) {
				// Characters 4 and 5 are left out, and the reader puts back 'A' in their place.
				bytes.append(bs[6]);
				bytes.append(bs[7]);
			}
		} catch (Exception ex) {
			System.out.println("Error creating RiString: " + ex);
		}

		if (headerOnly) {
			return bytes.toBytes();
		}
		if (c != null) {
			bytes.append(c);
		}
		if (_theString != null) {
			bytes.append(_theString.getBytes());
		}
		_cachedRiriBytes = bytes.toBytes();
		return _cachedRiriBytes;
	}

	public String emitSelfAsString() {
		return emitSelfAsString(false);
	}

	public String emitSelfAsString(boolean headerOnly) {
		byte[] ba = emitSelfAsBytes(headerOnly);
		return ba == null ? null : new String(ba);
	}

	public void setString(String s) {
		_cachedRiriBytes = null; // reset the cached bytes
		_theString = s;
	}

	public String getString() {
		return _theString;
	}

	public int getIndentVal() {
		return _indent;
	}

	/** Set the color number associated with this RiString */
	public void setColorVal(int i) {
		_cachedRiriBytes = null; // reset the cached bytes
		_color = i;
	}

	/** Get the color number associated with this RiString */
	public int getColorVal() {
		return _color;
	}

	/**
	 * Return the font style for this RiString
	 * 
	 * @return [0, 1,2,3] = <b>undefined</b>, <b>bold</b>, <b>italic</b>, or
	 *         <b>bold italic</b> font styles
	 */
	public int getFontStyle() {
		return _fontStyle;
	}

	/**
	 * Get the tag associated with this RiString
	 * 
	 * @return the tag id
	 */
	public int getTag() {
		return _tag;
	}

	/**
	 * Get the action command associated with this RiString
	 * 
	 * @return the action command Or null if there is no action
	 */
	public String getAction() {
		return _action;
	}

	private Font getFontFor(Component comp) {
		if (comp == null) {
			return null;
		}
		// Style 0 and values outside 1-3 leave the component font unchanged.
		if (_fontStyle == 0) {
			return null;
		}
		Font origFont = comp.getFont();
		int style = Font.PLAIN;
		switch (_fontStyle) {
		case 0:
			return null;
		case 1:
			style = Font.BOLD;
			break;
		case 2:
			style = Font.ITALIC;
			break;
		case 3:
			style = Font.BOLD | Font.ITALIC;
			break;
		default:
			return null;
		}
		return new Font(origFont.getName(), style, origFont.getSize());
	}

	/**
	 * Sets the Java font property of its parameter from the "font" flag in this object.
	 * 
	 * @param comp
	 *            a Swing or AWT component.
	 */
	public void setFontFor(Component comp) {
		if (comp == null) {
			return;
		}
		Font f = getFontFor(comp);
		if (f == null) {
			return;
		}
		comp.setFont(f);
	}

	/**
	 * Set the color of the parameter &lt;comp&gt; to correspond to the color number saved in this RiString
	 * 
	 * @param comp
	 *            the component to be colored
	 */
	public void setColorFor(Component comp) {
		if (comp == null) {
			return;
		}
		Color c = RiColor.instance().getColor(_color);
		if (c == null) {
			return;
		}
		comp.setForeground(c);
	}

	private Color getColor() {
		return RiColor.instance().getColor(_color);
	}

	public static Color getColor(String s) {
		return RiColor.instance().getColor(s);
	}

	public static Color getColor(int i) {
		return RiColor.instance().getColor(i);
	}

	public String toString() {
		if (_indent == 0) {
			return _theString;
		}
		return StringManip.spaces(_indent) + _theString;
	}

	/**
	 * A negative offset means start at 0, or at 1 when s begins with sepBy. The empty result is a
	 * shared array.
	 */
	public static RiString[] getAsArray(String s, char sepBy, int offset) {
		int strLen = s == null ? 0 : s.length();
		if (offset < 0) {
			if (strLen < 1) {
				return EMPTY_ARRAY;
			}
			if (s.charAt(0) == sepBy) {
				offset = 1;
			} else {
				offset = 0;
			}
		}
		if ((strLen - offset) <= 0) {
			return EMPTY_ARRAY; // skip empty strings
		}

		int fieldCnt = 0;
		for (int i = offset; i < strLen; i++) {
			if (s.charAt(i) == sepBy) {
				++fieldCnt;
			}
		}
		// There are separators + 1 fields, counted from offset. For example "a,,b," gives "a", "",
		// "b", "".
		++fieldCnt; // even if there are no "separators" in the string
		RiString[] outArray = new RiString[fieldCnt];

		int whichString = 0;
		int i = offset;
		boolean done = false;
		do {
			StringBuilder sb = new StringBuilder();
			boolean loopDone = false;
			do {
				char ch = s.charAt(i);
				if (ch == sepBy) {
					loopDone = true;
				} else {
					sb.append(ch);
				}
				if (++i >= strLen) {
					loopDone = true;
					done = true;
				}
			} while (!loopDone);
			outArray[whichString++] = new RiString(sb.toString());
		} while (!done);

		// Last array element can get missed if s ended with "sepBy" character
		if (outArray[fieldCnt - 1] == null) {
			outArray[fieldCnt - 1] = new RiString("");
		}

		return outArray;
	}

	public Object toJson() {
		JSONObject jso = new JSONObject();
		jso.put("text", this.getString());
		int indent = this.getIndentVal();
		if (indent != 0) {
			jso.put("indent", indent);
		}
		int colorVal = this.getColorVal();
		// A color of 0 or below is left out.
		if (colorVal > 0) {
			jso.put("color", colorVal);
		}
		int font = this.getFontStyle();
		if (font != 0) {
			jso.put("font", font);
		}
		int tag = this.getTag();
		if (tag != 0) {
			jso.put("tag", tag);
		}
		String action = this.getAction();
		if (action != null) {
			jso.put("action", action);
		}

		// This is null when no attributes are set, so the key is then left out.
		String header = this.emitSelfAsString(true);
		if (header != null) {
			jso.put("header", header);
		}
		return jso;
	}

	public static void main(String[] args) {
	}
}
