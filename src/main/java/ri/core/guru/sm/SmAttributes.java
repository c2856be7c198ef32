package ri.core.guru.sm;

import java.util.ArrayList;

/**
 * SM header fields: destination list, source list, a source tag and the message id.
 */
public class SmAttributes {
	private String[] _dst;
	private String[] _src;
	private String _srcTag;
	private String _msgId;

	/** The lists are separated by RS (or ','); null gives an empty list. */
	public SmAttributes(String dstList, String srcList, String src, String msgId) {
		_dst = split(dstList);
		_src = split(srcList);
		_srcTag = src == null ? "" : src;
		_msgId = msgId == null ? "" : msgId;
	}

	private static String[] split(String list) {
		ArrayList<String> items = new ArrayList<String>();
		if(list != null) {
			for(String s : list.split("[\u001e,]")) {
				if(s.length() > 0) {
					items.add(s);
				}
			}
		}
		return items.toArray(new String[items.size()]);
	}

	public String getSmDstSepBy(char sep) {
		return String.join(String.valueOf(sep), _dst);
	}

	public String getSmSrcSepBy(char sep) {
		return String.join(String.valueOf(sep), _src);
	}

	public String[] getSmSrcAsArray() {
		return _src;
	}

	String getSrcTag() {
		return _srcTag;
	}

	public String getMsgId() {
		return _msgId;
	}
}
