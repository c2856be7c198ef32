/*
 * Adds in-memory tree links (one parent, an ordered list of children) to the store-backed map it
 * extends; the links are never read from or written to the store. addChild and parent(p, true) set
 * the links on both nodes, while removeChild only drops the child from this node's list.
 * cffStreamOut writes this node's own data, then each child depth-first, then a newline. The
 * toString helpers indent three spaces per level and print each node's entries through
 * toStringKeyVals.
 */
package ri.core.ritdb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ri.core.cff.CffStreamOut;
import ri.core.cff.CffWriter;
import ri.core.container.OrderedMap;
import ri.core.util.StringManip;

public class OmapRitdbNode extends OmapRitdb implements CffStreamOut {

	private OmapRitdbNode _parent = null;
	private ArrayList<OmapRitdbNode> _kids = null;
	
	public OmapRitdbNode() {
		super();
	}
	
	public OmapRitdbNode(RitdbConn ritdbConn, boolean allowDuplicateKeyNames, String... nameVals) {
		super(ritdbConn, allowDuplicateKeyNames, nameVals);
	}
	
	public OmapRitdbNode(RitdbConn ritdbConn, String... nameVals) {
		super(ritdbConn, nameVals);
	}
	
	public OmapRitdbNode(RitdbConn ritdbConn, OrderedMap cacheMap, String... nameVals) {
		super(ritdbConn, cacheMap, nameVals);
	}
	
	public OmapRitdbNode(OmapRitdb rmap) {
		super(rmap);
	}
	
	/* (non-Javadoc)
	 * @see ri.core.ritdb.OmapRitdb#clear()
	 */
	@Override
	public void clear() {
		// super.clear() loads the cache if needed, empties it and writes it out when auto-commit
		// is on; the tree links are separate fields, so they are reset here.
		super.clear(); //empties keys/vals only
		//but keeps parent and kids (gotta clear these out ourselves)
		_parent = null;
		if (_kids != null)
			_kids.clear();
		_kids = null;
	}

	public OmapRitdbNode addChild(OmapRitdbNode childNode) {
		if (childNode == null)
			return childNode;
		// A node already listed under another parent stays in that parent's list; only its _parent
		// changes.
		childNode._parent = this;
		if (_kids == null)
			_kids = new ArrayList<OmapRitdbNode>();
		_kids.add(childNode);
		return childNode;
	}

	public OmapRitdbNode parent() {
		return _parent;
	}

	public void parent(OmapRitdbNode parent, boolean updateParent) {
		_parent = parent;
		// With updateParent true, addChild sets _parent to the same value and appends this node,
		// so repeating the call lists it twice.
		if (updateParent && _parent != null)
			_parent.addChild(this);
	}

	public OmapRitdbNode removeSelfFromParent() {
		// With no parent, _parent is null and this throws NullPointerException.
		return _parent.removeChild(this);
	}

	public OmapRitdbNode removeChild(OmapRitdbNode child) {
		if (_kids == null)
			return null;
		// ArrayList.remove matches by equals, which OmapRitdb overrides to load the cache first,
		// so the first node equal to child is the one taken out.
		boolean removed = _kids.remove(child);
		return removed ? child : null;
	}
	
	public int childCnt() {
		return _kids == null ? 0 : _kids.size();
	}
	
	public OmapRitdbNode child(int which) {
		// Throws IndexOutOfBoundsException when which is outside 0..childCnt()-1 and the list
		// exists.
		return _kids == null ? null : _kids.get(which);
	}
	
	public List<OmapRitdbNode> children() {
		if (_kids == null)
			return null;
		// An empty list is reported as null, so callers test only for null; otherwise the live
		// list is returned.
		return _kids.size() == 0 ? null : _kids;
	}

	/* (non-Javadoc)
	 * @see ri.core.cff.CffStreamOut#cffStreamOut(ri.core.cff.CffWriter)
	 */
	@Override
	public void cffStreamOut(CffWriter dout) throws IOException {
		super.cffStreamOut(dout);
		List<OmapRitdbNode> kids = children();
		if (kids != null && kids.size() > 0)
			for (OmapRitdbNode kid : kids)
				kid.cffStreamOut(dout);
		dout.newLine();
	}

	public String toStringKids(int indent) {
		StringBuilder sb = new StringBuilder();
		// Three spaces per level: indent 2 gives 6 spaces.
		String space = StringManip.spaces(indent*3);
		sb.append(space).append("[").append(toStringKeyVals()).append("]");
		if (_kids != null && _kids.size() > 0) {
			sb.append("\n");
			for (OmapRitdbNode kid : _kids)
				sb.append(kid.toStringKids(indent + 1));
		}
		sb.append("\n");
		return sb.toString();
	}

	public String toStringParents(int indent) {
		StringBuilder sb = new StringBuilder();
		String space = StringManip.spaces(indent*3);
		sb.append(space).append("[").append(toStringKeyVals()).append("]\n");
		OmapRitdbNode parent = parent();
		if (parent != null)
			sb.append(space + "P>" + parent.toStringParents(indent + 1) + "\n");
		return sb.toString();
	}

	public String toStringKeyVals() {
		return super.toString();
	}
	
	public String toString(int indent) {
		StringBuilder sb = new StringBuilder();
		String space = StringManip.spaces(indent*3);
		sb.append(space).append("[").append(toStringKeyVals()).append("]\n");
		return sb.toString();
	}
	
	/* (non-Javadoc)
	 * @see ri.core.ritdb.OmapRitdb#toString()
	 */
	@Override
	public String toString() {
		return super.toString();
	}
	
}
