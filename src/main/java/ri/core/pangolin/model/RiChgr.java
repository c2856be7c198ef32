package ri.core.pangolin.model;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.container.OrderedMap;
import ri.core.panel.Emit;
import ri.core.pangolin.editor.EditrFactry;
import ri.core.pangolin.editor.Editr_;
import ri.core.pangolin.gui.ChgrButn;
import ri.core.ritdb.OmapRitdbNode;

// This class and its subclasses are wrappers around the information
// associated with individual instances of gui widgets. There are two sets
// of components recognized by a given widget:
// (1) the corresponding items that need to be sent to the instrument and
// (2) the widgets themselves, and possibly the data needed to make them display.
//
// To that end there are two modes of expression
// (1) transmission code and (2) display code.

public abstract class RiChgr implements CffStreamable {

	protected OmapRitdbNode _omNode = null;
	protected boolean _isLockstep = false; // expect false
	protected Editr_ _editr = null;

	// This is a list of additional models that listen to model
	// changes.
	// Best example includes having state etc model display items in
	// other widgets like edit boxes, labels, trend charts etc.
	private ArrayList<RiChgrListener> _changeListeners = null;

	// adding reference to super instrument so if we need to go get
	// derivative values like full names we can do so very conveniently
	private RiInstrument _instrument = null;

	/**
	 * create empty instance (name and value ABSENT)
	 * 
	 * 
	 */
	public RiChgr() {
		this(new OmapRitdbNode());
	}

	public RiChgr(OmapRitdbNode tn) {
		initFrom(tn);
	}

	// copy factories

	// Uses introspection to create an instance of the same derived class.
	// This is used sparingly, generally wherever linking of a model
	// takes place.
	//
	public RiChgr getCopy() {
		// make first duplicate of model object
		RiChgr copy = instantiateDefault();
		if (this._editr != null) {
			copy._editr = _editr.getCopy();
		}
		copy._omNode = new OmapRitdbNode(this._omNode); // now have duplicate
		// tree, make duplicate
		// tree
		copy._instrument = this._instrument; // whatever instrument we may
		// have been linked is the same
		copy._isLockstep = this._isLockstep;
		return copy;
	}

	/**
	 * use introspection to insure returned value is the same derived class as caller but
	 * empty (of attributes) so all attributes absent and state deadnull
	 * 
	 */
	public RiChgr instantiateDefault() {
		// Every subclass declares a public no-argument constructor so that this reflective call
		// can build an empty instance of the same class. Any failure is printed and null is
		// returned.
		String clazzName = this.getClass().getName();
		System.out.println("RiChgr Instantiating " + clazzName);
		try {
			Class<?> clazz = Class.forName(clazzName);
			return (RiChgr) clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			System.out.println("ERROR. Unable to instantiate " + getTypeName() + " because " + e);
		}
		return null;
	}

	/**
	 * Can be called by constructor or by a setter.
	 * 
	 */
	protected void initFrom(OmapRitdbNode omNode) {
		// caution: when called from the constructor, overridden methods
		// of derived classes run before the derived class fields are
		// initialized, so those fields may still be null.
		_omNode = omNode;
		if (_omNode == null) {
			return;
		}

		// use the "default" attribute as the value when no value is present
		if (getParam("value") == null) {
			this.setParam("value", _omNode.getValueAsString("default"));
		}

		// register tags for the input and output connections
		TagFactory tagFactory = TagFactory.instance();
		tagFactory.add(getInputConn("a"));
		tagFactory.add(getInputConn("b"));
		tagFactory.add(getInputConn("c"));
		tagFactory.add(getInputConn("d"));
		tagFactory.add(getOutputConn());

		// set up edit format if present
		String entry = _omNode.getValueAsString("inputManager");
		if (entry != null) {
			this.setEditr(EditrFactry.create(this.tester(), entry));
		}
	}

	
	//---------------------------------------
	// CffStreamable Implementation
	//---------------------------------------

	@Override
	public Boolean cffStreamIn(CffReader din) throws IOException {
		// Returns TRUE when there is no reader, nothing to read, or the entry read is empty.
		// Returns FALSE only after a node has been loaded through initFrom.
		if (din == null) return Boolean.TRUE;
		if (!din.ready()) return Boolean.TRUE;
		OmapRitdbNode omNode = RitdbTestplan.getTheOmapRitdbFactory().makeNode(true);
		din.readMultiLineEntry(omNode);
		if (omNode == null || omNode.size() == 0) return Boolean.TRUE;
		this.initFrom(omNode);
		return Boolean.FALSE;
	} // end cffStreamIn

	@Override
	public void cffStreamOut(CffWriter dout) throws IOException {
		// With no node, nothing is written, not even the line break.
		if (_omNode == null) return;
		OrderedMap fields = new OrderedMap(true);
		fields.putAll(_omNode);
		dout.write(RitdbTestplan.withoutServiceNames(fields).toString());
		dout.newLine();
	} // end cffStreamOut

	//---------------------------------------

	// class name without the package prefix
	public String getTypeName() {
		// For example, "ri.core.pangolin.model.RiChgr_Flag" gives "RiChgr_Flag". A name with no
		// dot gives lastIndexOf -1, so the whole name is returned.
		String nm = this.getClass().getName();
		int p = nm.lastIndexOf('.');
		return nm.substring(p + 1);
	}

	public void setLockstep(boolean b) {
		_isLockstep = b;
	}

	public boolean isLockstep() {
		return _isLockstep;
	}

	public OmapRitdbNode getTreeNode() {
		return _omNode;
	}

	public void setOmapRitdbNode(OmapRitdbNode omNode) {
		initFrom(omNode);
	}

	public RiInstrument getRiInstrument() {
		return this._instrument;
	}

	public void setRiInstrument(RiInstrument instrument) {
		this._instrument = instrument;
	}

	public String getInputConn(String which) {
		return this.getParam(which);
	}

	public void setInputConn(String which, String val) {
		setParam(which, val);
	}

	public String getOutputConn() {
		return this.getParam("id");
	}

	public void setOutputConn(String val) {
		setParam("id", val);
	}

	/**
	 * Whether the widget shows an output pad.
	 * 
	 */
	public boolean showOutputPad() {
		return false;
	}

	/**
	 * Queries whether RiChgr has a displayable value such as an edit box, useful for menu bars etc that need to
	 * announce this.
	 * 
	 */
	public boolean hasDisplayableValue() {
		boolean showValueParameter;
		if (_omNode == null) {
			showValueParameter = false;
		} else {
			// A value is offered for display only when the node has no "a" parameter.
			int ndx = _omNode.getIndexFor("a"); // ri state parms fall outside
			// the pale of value param
			showValueParameter = (ndx < 0); // if RITdb state parms present, no
			// value imparted
		}
		return showValueParameter;
	}

	/**
	 * Returns the string name associated with this state/measurement entity.
	 */
	public String getTheName() {
		if (_omNode == null) {
			return "";
		}
		return _omNode.getValueAsStringIgnoreCase("name");
	}

	/**
	 * Sets the string name associated with this state/measurement entity
	 * 
	 */
	public void setTheName(String s) {
		if (s == null) {
			s = "";
		}
		if (_omNode == null) {
			OmapRitdbNode r = RitdbTestplan.getTheOmapRitdbFactory().makeNode(true);
			initFrom(r);
		}
		_omNode.setValueIgnoreCase("name", s);
	}

	/**
	 * Gets the value of this entity, followed by its units when present.
	 * 
	 */
	public Object getTheValue() {
		if (_omNode == null) {
			return null;
		}
		// For example, value "5" with units "V" gives "5 V". A missing value shows as "-", so "-
		// V".
		String value = _omNode.getValueAsStringIgnoreCase("value");
		String units = _omNode.getValueAsStringIgnoreCase("units");
		if (value == null) {
			value = "-";
		}
		if (units != null) {
			return (value + ' ' + units);
		}
		return value;
	}

	/**
	 * Sets the state/measurement part of the full name of this entity.
	 */
	public void setTheValue(Object val) {
		if (_omNode == null) {
			OmapRitdbNode omNode = RitdbTestplan.getTheOmapRitdbFactory().makeNode(true);
			initFrom(omNode);
		}
		_omNode.setValueIgnoreCase("value", val);
	}

	// Generic parameter get/set pair; a null value removes the parameter
	public void setParam(String key, Object val) {
		// The node is created on demand, so setters work even on an instance built with a null
		// node.
		if (_omNode == null) {
			OmapRitdbNode omNode = RitdbTestplan.getTheOmapRitdbFactory().makeNode(true);
			initFrom(omNode);
		}
		if (val == null) {
			_omNode.remove(key);
		} else {
			_omNode.setValueIgnoreCase(key, val);
		}
	}

	// note: _omNode may be null, hence this guard pattern.
	public String getParam(String key) {
		return _omNode == null ? null : _omNode.getValueAsStringIgnoreCase(key);
	}

	public String getParam(String key, String defaultVal) {
		if (_omNode == null) {
			return defaultVal;
		}
		String s = _omNode.getValueAsStringIgnoreCase(key);
		return (s == null ? defaultVal : s);
	}

	public OmapRitdbNode getNodeParent() {
		return (_omNode == null ? null : _omNode.parent());
	}

	public List<OmapRitdbNode> getNodeChildren() {
		return (_omNode == null ? null : _omNode.children());
	}

	public int getNodeChildCount() {
		return (_omNode == null ? 0 : _omNode.childCnt());
	}

	public PangoTester tester() {
		PangoTester tester = null;
		// Uses the instrument's owner when there is one, and otherwise falls back to the shared
		// PangoTester instance.
		if (_instrument != null) {
			tester = _instrument.getOwner();
		}
		if (tester == null) {
			tester = PangoTester.instance();
		}
		return tester;
	}

	// Editor for the input format, created lazily from the
	// "inputManager" attribute.

	public Editr_ getEditr() {
		if (_editr == null) {
			String editrName = _omNode == null ? null : _omNode.getValueAsStringIgnoreCase("inputManager");
			// Created on first request. The name passed to the factory is null when there is no
			// node or no "inputManager" attribute.
			this._editr = EditrFactry.create(this.tester(), editrName);
		}
		return _editr;
	}

	public void setEditr(Editr_ ed) {
		_editr = ed;
	}

	// Managing models that listen for changes

	public void addRiChgrListener(RiChgrListener l) {
		if (_changeListeners == null) {
			_changeListeners = new ArrayList<RiChgrListener>();
		}
		_changeListeners.add(l);
	}

	public void removeRiChgrListener(RiChgrListener l) {
		if (_changeListeners == null) {
			return;
		}
		_changeListeners.remove(l);
	}

	public void fireRiChgrUpdated(RiChgr source) {
		if (_changeListeners == null) {
			return;
		}
		// Listeners must not add or remove listeners from inside chgrUpdated, because the for-each
		// over the ArrayList would throw ConcurrentModificationException.
		for (RiChgrListener l : _changeListeners) {
			l.chgrUpdated(source);
		}
	}

	// widget locations are saved in the "plocation" attribute as x@y

	public Point getPangoLocation() {
		if (_omNode == null) return new Point(0, 0);
		String loc = _omNode.getValueAsStringIgnoreCase("plocation");
		return convertLocationToPoint(loc);
	}

	public void setPangoLocation(Point p) {
		this.setPangoLocation(p.x, p.y);
	}

	public void setPangoLocation(int x, int y) {
		// Unlike setParam, this creates no node. Without a node the location is dropped.
		if (_omNode != null) {
			// For example, (10, 20) is stored as "10@20".
			_omNode.setValueIgnoreCase("plocation", x + "@" + y);
		}
	}

	public static void setPangoLocValFor(final Component m, final Point newLoc) {
		if (m == null || newLoc == null) return;
		final int newX = newLoc.x;
		final int newY = newLoc.y;
		// The model is updated before the component moves, so the saved location matches the one
		// on screen.
		if (m instanceof ChgrButn) {
			RiChgr chgr = ((ChgrButn) m).getChangerModel();
			if (chgr != null) {
				chgr.setPangoLocation(newX, newY);
			}
		}
		m.setLocation(newX, newY);
	}

	// migration of legacy "location" values to plocations

	public static Point getLegacyLocation(OmapRitdbNode omNode) {
		if (omNode == null) {
			return null;
		}
		String loc = omNode.getValueAsStringIgnoreCase("location");
		return convertLocationToPoint(loc);
	}

	public Point calcPangoLocFromLegacy() {
		return calcPangoLocFromLegacy(_omNode, 0);
	}

	/**
	 * Walks up to the root first. This node's legacy location is then made relative to the
	 * parent's result and clamped at 0. For example, 100@50 under a parent result of 30@70 gives
	 * 70@0. A node without a legacy location takes the parent's result.
	 */
	public static Point calcPangoLocFromLegacy(OmapRitdbNode node, int level) {
		if (node == null) return null;
		Point thisLoc = RiChgr.getLegacyLocation(node);
		Point parentLoc = calcPangoLocFromLegacy(node.parent(), level + 1);
		if (thisLoc != null && parentLoc != null) {
			int newX = thisLoc.x - parentLoc.x;
			int newY = thisLoc.y - parentLoc.y;
			// thisLoc is a fresh Point from convertLocationToPoint, so changing it in place
			// affects no stored value.
			if (newX >= 0) thisLoc.x = newX;
			else thisLoc.x = 0;
			if (newY >= 0) thisLoc.y = newY;
			else thisLoc.y = 0;
			return thisLoc;
		} else if (thisLoc != null && parentLoc == null) {
			return thisLoc;
		} else if (thisLoc == null && parentLoc != null) {
			return parentLoc;
		}
		return null;
	}

	public static Point convertLocationToPoint(String s) {
		if (s == null || s.trim().length() == 0) return null;
		int x = 0;
		int y = 0;
		int pos = s.indexOf('@');
		if (pos == 0) {
			s = "0" + s;
			pos++; // account for the char prepended to the string
		} else if (pos == s.length()) {
			s = s + '0';
		}
		if (pos < 0) { // no '@' character present in string
			x = RiChgr.getAsInt(s, 0);
			y = 0;
		} else {
			x = RiChgr.getAsInt(s.substring(0, pos), 0);
			y = RiChgr.getAsInt(s.substring(pos + 1), 0);
		}
		return new Point(x, y);
	}

	/**
	 * Same parsing as convertLocationToPoint, read as width@height.
	 */
	public static Dimension convertLocationToDimension(String s) {
		if (s == null || s.trim().length() == 0) return null;
		int w = 0;
		int h = 0;
		int pos = s.indexOf('@');
		if (pos == 0) {
			s = "0" + s;
			pos++; // account for the char prepended to the string
		} else if (pos == s.length()) {
			s = s + '0';
		}
		if (pos < 0) { // no '@' character present in string
			w = RiChgr.getAsInt(s, 0);
			h = 0;
		} else {
			w = RiChgr.getAsInt(s.substring(0, pos), 0);
			h = RiChgr.getAsInt(s.substring(pos + 1), 0);
		}
		return new Dimension(w, h);
	}

	/**
	 * Any parse failure, including a null string, yields defaultVal.
	 */
	protected static int getAsInt(String s, int defaultVal) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return defaultVal;
		}
	}

	protected static double getAsDouble(String s, double defaultVal) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return defaultVal;
		}
	}

	//---------------------------------------------------------
	// Factory for RiChgr instances, selected by the node's first key.
	// Unrecognized types yield RiChgr_Unknown.

	public static RiChgr factory(OmapRitdbNode node) {
		// prerequisite elements present ?
		String type = (node == null || node.size() == 0 ? null : node.getValueAtAsString(0));
		char firstChar = (type == null || type.length() == 0 ? ' ' : type.charAt(0));
		// The first character narrows the set of names that are compared with equals.
		switch (firstChar) {
			case 's':
				if (type.equals("save")) {
					return new RiChgr_StateSave(node);
				}
				if (type.equals("state")) {
					return new RiChgr_State(node);
				}
			case 'c':
				if (type.equals("constant")) {
					return new RiChgr_StateConstant(node);
				}
				if (type.equals("compiler")) {
					return new RiChgr_Compiler(node);
				}
				if (type.equals("cal")) {
					return new RiChgr_StateCal(node);
				}
				break;
			case 'f':
				if (type.equals("flag")) return new RiChgr_Flag(node);
				break;
			case 'r':
				if (type.equals("range")) {
					return new RiChgr_StateRange(node);
				}
				break;
			case 'v':
				if (type.equals("var")) {
					return new RiChgr_StateVar(node);
				}
				break;
			case 't':
				if (type.equals("track")) {
					return new RiChgr_StateTrack(node);
				}
			case 'm':
				if (type.equals("measure")) return new RiChgr_Meas(node);
				if (type.equals("math")) return new RiChgr_Math(node);
			case 'e':
				// "execute" builds the same RiChgr_Meas as "measure".
				if (type.equals("execute")) return new RiChgr_Meas(node);
			case 'g':
				if (type.equals("group")) return new RiChgr_Group(node);
				break;
			default:
				break;
		}
		Emit.out("Warning. Unrecognized RiChgr type: [" + node + "]");
		return new RiChgr_Unknown(node);
	}

	@Override
	public String toString() {
		String s = (_omNode == null ? "-null-" : _omNode.toString());
		if (_isLockstep) {
			s += ",lockStep";
		}
		return s;
	}

}
