package rtalk.sm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An Rtalk system message held in memory: channel, command, two header fields and a payload.
 */
public class SystemMessage {
	private String _channel;
	private String _cmd;
	private String _src;
	private String _msgId;
	private SmOmap _payload = new SmOmap(null);
	private int _timeOutSecs = 0;

	public SystemMessage(String channel, String cmd, String src, String msgId) {
		_channel = channel;
		_cmd = cmd;
		_src = src;
		_msgId = msgId;
	}

	public SmOmap getPayload() {
		return _payload;
	}

	/** Adds a value to the payload: a Map becomes an omap, a List an array. */
	public void add(Object v) {
		if(v instanceof Map) {
			SmOmap omap = new SmOmap(null);
			for(Map.Entry<?,?> e : ((Map<?,?>) v).entrySet()) {
				omap.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
			}
			_payload.add(omap);
		}
		else if(v instanceof List) {
			SmArray a = new SmArray();
			for(Object ob : (List<?>) v) {
				a.add(ob);
			}
			_payload.add(a);
		}
		else {
			_payload.add(v);
		}
	}

	public void setTimeOutSecs(int secs) {
		_timeOutSecs = secs;
	}

	public boolean isError() {
		return "error".equalsIgnoreCase(_cmd);
	}

	public void rewind() {
		_payload._contents.rewind();
	}

	/** The next payload item as a list of strings; null when there is none. */
	public ArrayList<String> nextByteStringList() {
		Object ob = _payload._contents.getObject();
		if(ob instanceof SmArray) {
			return ((SmArray) ob).toList();
		}
		if(ob == null) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		list.add(ob.toString());
		return list;
	}
}
