package ri.core.guru.sm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import ri.core.container.ByteBuffer;
import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;
import ri.core.riri.RiriSep;
import ri.core.util.Csv;
import ri.core.util.RiString;
import ri.core.web.CanJson;

/**
 * Holds a list of messages, each an ordered list of sub-message strings; toString() marks each
 * message with " ^" and each sub-message with " +".
 */
public class SmContent implements CanJson {
	private List<ArrayList<String>> _msgs;  // Each message is a list of sub-message strings.

	public SmContent() {
		_msgs = new ArrayList<ArrayList<String>>();
	}

	/**
	 * Starts one message holding s, either whole or split as CSV when csv is true.
	 */
	public SmContent(String s, boolean csv) {
		_msgs = new ArrayList<ArrayList<String>>();
		newMsg();
		addSubMsg(s,csv);
	}

	public SmContent(byte[] rawBytes) {
		_msgs = new ArrayList<ArrayList<String>>();
		newMsg();
		addSubMsg(rawBytes,false);
	}

	public SmContent(List<String> subMsgs) {
		_msgs = new ArrayList<ArrayList<String>>();
		newMsg();
		addSubMsgs(subMsgs);
	}

	public void newMsg() {
		_msgs.add(new ArrayList<String>());
	}

	/**
	 * Always appends to the last message, creating the first message if none exists yet, so
	 * callers need not call newMsg() first.
	 */
	public void addSubMsg(String s, boolean csv) {
		int cnt = getMsgCnt();
		if(cnt == 0) {
			newMsg();
			cnt++;
		}
		List<String> msg = getMsg(cnt-1);
		if(csv) {
			String[] sa = Csv.toArray(s);
			int len = sa == null ? 0 : sa.length;
			for(int i=0; i<len; i++) {
				msg.add(sa[i]);
			}
		}
		else {
			msg.add(s);
		}
	}

	public void addSubMsg(byte[] bytes, boolean csv) {
		int cnt = getMsgCnt();
		if(cnt == 0) {
			newMsg();
			cnt++;
		}
		List<String> msg = getMsg(cnt-1);
		if(csv) {
			// Splits at separator byte 44; each piece is decoded with the platform default
			// charset, as is the whole array in the non-CSV branch.
			byte[][] baa = Csv.toByteArray(bytes,(byte) 44, 0);
			int len = baa == null ? 0 : baa.length;
			for(int i=0; i<len; i++) {
				msg.add(new String(baa[i]));
			}
		}
		else {
			msg.add(new String(bytes));
		}
	}

	public void addSubMsgs(List<String> subMsgs) {
		// A null list adds nothing. Null entries are skipped, not stored as empty strings.
		int cnt = subMsgs == null ? 0 : subMsgs.size();
		for(int i=0; i<cnt; i++) {
			Object ob = subMsgs.get(i);
			if(ob != null) {
				addSubMsg(ob.toString(),false);
			}
		}
	}
	
	/**
	 * @param firstItem		First item in the array. If null, will be replaced with empty string.
	 * @param theRest		Rest of the array. Items will be converted to strings. Any nulls will be converted to empty strings.
	 */
	public void makeSubMsgFrom(Object firstItem, Object[] theRest) {
		StringBuilder sb = new StringBuilder();
		sb.append(firstItem == null ? "" : firstItem);
		int len = theRest == null ? 0 : theRest.length;
		for(int i=0; i<len; i++) {
			sb.append('\u001E').append(theRest[i] == null ? "" : theRest[i]);
		}
		addSubMsg(sb.toString(),false);
	}

	public void makeSubMsgFrom(Object[] theRest) {
		StringBuilder sb = new StringBuilder();
		int len = theRest == null ? 0 : theRest.length;
		for(int i=0; i<len; i++) {
			sb.append('\u001E').append(theRest[i] == null ? "" : theRest[i]);
		}
		addSubMsg(sb.toString(),false);
	}
	
	public void makeSubMsgFrom(String csv) {
		if(csv == null) {
			return;
		}
		StringBuilder sb = new StringBuilder(csv);
		int len = csv.length();
		for(int i=0; i<len; i++) {
			if(sb.charAt(i) == ',') {
				sb.setCharAt(i,'\u001E');
			}
		}
		addSubMsg(sb.toString(),false);
	}
	
	/**
	 * Only the first message is looked at; an empty string still counts as content.
	 */
	public boolean hasContent() {
		if(getMsgCnt() == 0) {
			return false;
		}
		List<String> msg = getMsg(0);   // Only the first sub-message of the first message is checked
		if(msg == null || msg.size() == 0) {
			return false;
		}
		Object ob = msg.get(0);
		if(ob == null) {
			return false;
		}
		return true;
	}

	public int getMsgCnt() {
		return _msgs == null ? 0 : _msgs.size();
	}
	
	/**
	 * Each non-null sub-message is parsed as one KeyValPair. A bad index throws from getMsg().
	 */
	public OrderedMap getMsgAsOrderedMap(int ndxMsg, boolean allowDuplicateKeynames) {
		OrderedMap map = new OrderedMap(allowDuplicateKeynames);
		List<String> msgs = getMsg(ndxMsg);
		int cnt = msgs == null ? 0 : msgs.size();
		for(int i=0; i<cnt; i++) {
			Object ob = msgs.get(i);
			if(ob != null) {
				map.put(new KeyValPair(ob.toString(),false));
			}
		}
		return map;
	}
	
	public List<String> getMsg(int i) {
		return _msgs.get(i);
	}

	public int getSubMsgCntFor(int whichMsg) {
		List<String> msg = getMsg(whichMsg);
		return msg == null ? 0 : msg.size();
	}

	public static int getSubMsgCntFor(List<?> msg) {
		return msg == null ? 0 : msg.size();
	}

	public String getSubMsgAsStringFrom(int whichMsg, int whichSubMsg) {
		List<String> msg = getMsg(whichMsg);
		Object ob = msg.get(whichSubMsg);
		return ob == null ? "" : ob.toString();
	}

	/**
	 * Returns null rather than an empty array when hasContent() is false.
	 */
	public byte[] getAsRiriBytes() {
		if(!hasContent()) {
			return null;
		}
		ByteBuffer bb = new ByteBuffer();
		appendAsRiriBytes(bb);
		return bb.toBytes();
	}
	
	// Each message starts with byte 28; sub-messages are separated by byte 29.
	public void appendAsRiriBytes(ByteBuffer bb) {
 		int msgCnt = getMsgCnt();
		for(int i=0; i<msgCnt; i++) {
			// Written even for a message with no sub-messages.
			bb.append((byte) 28);
			int subMsgCnt = getSubMsgCntFor(i);
			for(int j=0; j<subMsgCnt; j++) {
				if(j != 0) {
					bb.append((byte) 29);
				}
				try {
					// Characters outside ISO-8859-1 are replaced by '?' in the output.
					bb.append(getSubMsgAsStringFrom(i,j).getBytes("ISO-8859-1"));
				}
				catch(UnsupportedEncodingException e) {
					System.out.println("Error in " + this.getClass().getName() + ".appendAsRiriBytes(): " + e);
				}
			}
		}
	}
	
	private Object getAsJson(Object ob) {  // ob may start with a "key=" or "key:" prefix, followed by values separated at Riri level 3
		if(ob == null) {
			return "";
		}
		String s = ob.toString();
		boolean useRiStrings = false;
		// Chars 1 or 2 in the text switch every value to RiString.toJson().
		if(s.indexOf(1) >= 0 || s.indexOf(2) >= 0) {
			useRiStrings = true;
		}
		String[] sa = RiriSep.separateAtLevel(3, s);
		int len = sa == null ? 0 : sa.length;
		if(len == 0) {
			return "";  // Json stream can't have "..., null,... "
		}
		// '=' is looked for first; ':' is used only when no '=' appears at all.
		int pos = sa[0].indexOf('=');
		if(pos < 0) {
			pos = sa[0].indexOf(':');
		}
		String keyName = null;
		int ndx = 0;
		if(pos >= 0) {
			keyName = sa[0].substring(0,pos);
			if(pos < sa[0].length() - 1) {
				sa[0] = sa[0].substring(pos + 1);  // Strips the key prefix
			}
			else {
				// "k=" with nothing after it skips the key-only piece, so a lone "k=" gives an
				// object mapping k to an empty array.
				ndx++;
			}
		}
		if(len - ndx == 1) {
			Object retVal;
			if(useRiStrings) {
				retVal = new RiString(sa[ndx]).toJson();
			}
			else {
				retVal = sa[ndx];
			}
			if(keyName == null) {
				return retVal;
			}
			// A keyed single value stays a string, e.g. "k=a" stays "k=a", rather than becoming an
			// object.
			return keyName + "=" + retVal;
		}
		JSONArray jsa = new JSONArray();
		if(useRiStrings) {
			for(; ndx<len; ndx++) {
				jsa.add((new RiString(sa[ndx])).toJson());
			}
		}
		else {
			for(; ndx<len; ndx++) {
				jsa.add(sa[ndx]);
			}
		}
		if(keyName == null) {
			return jsa;
		}
		// Several values under a key, e.g. "k=a" plus "b", give {"k":["a","b"]}.
		JSONObject jso = new JSONObject();
		jso.put(keyName, jsa);
		return jso;
	}
	
	/**
	 * Return the contents of this object as a JSONArray containing a JSONArray for each message. Each sub-message becomes either:
	 * 		1.) A single value (optionally prefixed with "key="), when it holds one value
	 * 		2.) A JSONArray of values, or a JSONObject mapping the key to that array, when it holds several values
	 * 		Values containing RiString markers are converted with RiString.toJson().
 	 * @return	JSONArray of JSONArrays.
	 */
	@Override
	public Object toJson() {
		JSONArray jsonMsgList = new JSONArray();
		int msgCnt = getMsgCnt();
		for(int msgNdx=0; msgNdx<msgCnt; msgNdx++) {
			JSONArray jsonSubmsgs = new JSONArray();
			// Added before it is filled, so message order matches getMsg() indexes.
			jsonMsgList.add(jsonSubmsgs);

			List<String> aMsg = getMsg(msgNdx);
			int submsgCnt = aMsg == null ? 0 : aMsg.size();
			for(int submsgNdx=0; submsgNdx<submsgCnt; submsgNdx++) {
				jsonSubmsgs.add(getAsJson(aMsg.get(submsgNdx)));
			}
		}
		return jsonMsgList;
	}
	
	public static String toString(List<String> msg) {
		StringBuilder sb = new StringBuilder();
		int subMsgCnt = msg == null ? 0 : msg.size();
		for(int j=0; j<subMsgCnt; j++) {
			sb.append(" +");
			String subMsg = msg.get(j);
			sb.append(subMsg == null ? "" : subMsg);
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int msgCnt = getMsgCnt();
		for(int i=0; i<msgCnt; i++) {
			List<String> msg = getMsg(i);
			sb.append(" ^");
			int subMsgCnt = msg == null ? 0 : msg.size();
			for(int j=0; j<subMsgCnt; j++) {
				sb.append(" +");
				Object subMsg = msg.get(j);
				sb.append(subMsg == null ? "" : subMsg.toString());
			}
		}
		return sb.toString();
	}

}
