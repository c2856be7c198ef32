package ri.core.guru;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ri.core.container.KeyValMap;

/**
 * Result of a key-values query: one KeyValMap per object, newest first.
 */
public class KvqList extends ArrayList<KeyValMap> {
	private static final long serialVersionUID = 1L;

	public KvqList() {
	}

	/** Cuts flatValues into rows of keys.size() values; an empty value means the key is absent. */
	public KvqList(List<String> keys, List<String> flatValues) {
		int klen = keys == null ? 0 : keys.size();
		int vlen = flatValues == null ? 0 : flatValues.size();
		for(int row=0; klen>0 && (row+1)*klen<=vlen; row++) {
			KeyValMap kvm = new KeyValMap();
			for(int j=0; j<klen; j++) {
				String v = flatValues.get(row*klen + j);
				if(v != null && v.length() > 0) {
					kvm.put(keys.get(j), v);
				}
			}
			add(kvm);
		}
	}

	public KeyValMap getMap(int i) {
		return get(i);
	}

	/**
	 * The greatest Cid of each revision group (ri.sys.RevisionOf, else the row's own Cid), in
	 * first-seen order.
	 */
	public static List<String> getLastRevisionOfCids(KvqList l) {
		LinkedHashMap<String,String> last = new LinkedHashMap<String,String>();
		int len = l == null ? 0 : l.size();
		for(int i=0; i<len; i++) {
			KeyValMap kvm = l.get(i);
			String cid = kvm.getValFor("ri.sys.Cid");
			if(cid == null || cid.length() == 0) {
				continue;
			}
			String group = kvm.getValFor("ri.sys.RevisionOf");
			if(group == null || group.length() == 0) {
				group = cid;
			}
			String prev = last.get(group);
			if(prev == null || prev.compareTo(cid) < 0) {
				last.put(group, cid);
			}
		}
		return new ArrayList<String>(last.values());
	}
}
