/*
 * Loads a testplan stored as database entities and serves it as a Swing tree model. The
 * constructor closes any instance still open, opens a batch on the "pango" factory, then reads the
 * INFO, EXPORTS and RESOURCES entities with the service columns stripped, and builds one
 * TestplanSection per SECTION entity. Edits reach the database only when commitChanges runs, from
 * cffStreamOut or closeUp, which visits the factory's nodes and commits the batch. Tree events go
 * to every registered listener, and a null path stands for the root.
 */
package ri.core.pangolin.model;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import ri.core.cff.CffReader;
import ri.core.cff.CffWriter;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruAccess;
import ri.core.panel.Emit;
import ri.core.ritdb.OmapRitdb;
import ri.core.ritdb.OmapRitdbFactory;
import ri.core.ritdb.OmapRitdbNode;
import ri.core.ritdb.RitdbReader;
import ri.core.ritdb.Testplan_RitdbToCff;
import ri.core.rlinda.RlindaExecException;
import ri.core.rlinda.RlindaParseException;

/**
 * Testplan read from a RITdb (table ritdb1, as written by Testplan_CffToRitdb). Its nodes are
 * bound to the database through the "pango" factory: edits are written to a batch that is
 * flushed on export, on doRitdbSave and on closeUp. Also its own tree model, like PangoTestplan.
 */
public class RitdbTestplan implements Testplan_ {
	private static final String FACTORY_NAME = "pango";

	/**
	 * Bookkeeping columns that withoutServiceNames strips, so they are not carried into the INFO,
	 * EXPORTS or RESOURCES content.
	 */
	private static final String[] SERVICE_NAMES =
		{"ENTITY_ID", "ENTITY_TYPE", "IN_SECTION", "IN_SUBSECTION", "MULTILINE", "PUSHDOWN"};

	private static RitdbTestplan    _current = null;		// the open one, closed by the next
	private static OmapRitdbFactory _localFactory = null;	// database-less, for fresh nodes

	private ArrayList<TreeModelListener> _treeModelListeners = new ArrayList<TreeModelListener>();
	private OmapRitdbFactory _fac = null;
	private KeyValMap _guruKeys = null;
	private RiInfo    _info = new RiInfo();
	private TpSection_ _defaultsSection = null;
	private ArrayList<TpSection_> _sections = new ArrayList<TpSection_>();
	private ArrayList<String[]>   _exports = new ArrayList<String[]>();


public RitdbTestplan(Connection sqlConn)
throws SQLException, RlindaExecException, RlindaParseException, IOException {
	// Must come before createFactoryFor, because closeUp only commits and closes the "pango"
	// factory while the registered instance is still its own.
	if (_current != null)
		_current.closeUp();
	_current = this;

	_fac = OmapRitdbFactory.createFactoryFor(FACTORY_NAME, sqlConn);
	// Opened here and ended only in closeUp; commitChanges commits it in between.
	_fac.writer().beginBatch();
	RitdbReader reader = _fac.reader();

	List<Long> eids = reader.fetchEidsFrom("ENTITY_TYPE", "INFO");
	// Only the first INFO entity is used; without one, the field's default RiInfo stays.
	if (eids.size() > 0)
		_info = new RiInfo(withoutServiceNames(reader.readOrderedMap(eids.get(0))));

	for (Long eid : reader.fetchEidsFrom("ENTITY_TYPE", "EXPORTS")) {
		OrderedMap omap = withoutServiceNames(reader.readOrderedMap(eid));
		// Each remaining key/value pair of every EXPORTS entity becomes one single-element export
		// entry.
		for (int i = 0; i < omap.size(); i++)
			_exports.add(new String[] { omap.getKeyValueAt(i) });
	}

	eids = reader.fetchEidsFrom("ENTITY_TYPE", "RESOURCES");
	if (eids.size() > 0) {
		OrderedMap omap = withoutServiceNames(reader.readOrderedMap(eids.get(0)));
		// Resets the tester display before the RESOURCES map, turned back into CFF text, is read
		// through the instruments; only the first RESOURCES entity counts.
		PangoTester.clearTesterGui();
		PangoTester.instance().readThruInstruments(GuruAccess.instance(),
									new CffReader(new StringReader(omap.toString())));
	}

	for (Long eid : reader.fetchEidsFrom("ENTITY_TYPE", "SECTION")) {
		OrderedMap omap = reader.readOrderedMap(eid);
		String idx = omap.getValueAsString("sectionIndex");
		// A section without a sectionIndex is bound by entity type alone.
		OmapRitdbNode header = (idx == null)
			? _fac.makeNode(omap, "ENTITY_TYPE", "SECTION")
			: _fac.makeNode(omap, "ENTITY_TYPE", "SECTION", "sectionIndex", idx);
		TestplanSection section = new TestplanSection(this, header, _fac);
		// The first SECTION becomes the defaults section and has its panels read now; the rest are
		// kept as sections whose panels are not gathered here.
		if (_defaultsSection == null) {
			_defaultsSection = section;
			section.gatherUpTheSubsections();
		} else {
			_sections.add(section);
		}
	}
	// A null path makes the event name the root, so views reload the whole tree.
	fireTreeStructureChanged(null);
}


/**
 * Edits the map in place and returns the same object.
 */
static OrderedMap withoutServiceNames(OrderedMap omap) {
	for (String name : SERVICE_NAMES)
		omap.remove(name);
	return omap;
}


/**
 * Factory for nodes not (yet) in any database: a node made without name/value pairs on the
 * connected factory would stand for the latest entity of the database.
 */
public static synchronized OmapRitdbFactory getTheOmapRitdbFactory() {
	// Created on first use with no connection and shared by all instances; a SQLException is
	// rethrown unchecked.
	if (_localFactory == null) {
		try {
			_localFactory = OmapRitdbFactory.createFactoryFor("pango-local", null);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	return _localFactory;
}


/** Writes every changed node to the batch and commits it. */
private void commitChanges() throws SQLException {
	// Nothing to commit once closeUp has dropped the factory.
	if (_fac == null) return;
	Iterator<OmapRitdb> iter = _fac.iterator();
	// Walks the factory's nodes; commitIfDirty on each decides whether it is written.
	while (iter.hasNext())
		iter.next().commitIfDirty();
	_fac.writer().commitBatch();
}


/** Commits the edits, then writes the database's entities as CFF. */
@Override
public void cffStreamOut(CffWriter dout) throws IOException {
	try {
		commitChanges();
		// Commits first so the export reads the edits just made.
		new Testplan_RitdbToCff(_fac.reader(), true).emitAsCff(dout);
	} catch (SQLException | RlindaExecException | RlindaParseException e) {
		throw new IOException("Unable to export RITdb testplan: " + e, e);
	}
}


@Override
public void closeUp() {
	// Skipped when the factory was already closed or another factory now holds the name; the local
	// state below is reset either way.
	if (_fac != null && OmapRitdbFactory.instance(FACTORY_NAME) == _fac) {
		try {
			commitChanges();
			_fac.writer().endBatch();
		} catch (SQLException e) {
			// A failed save is reported but still lets the factory close.
			Emit.err("Error saving RITdb testplan: " + e);
		}
		OmapRitdbFactory.closeUp(FACTORY_NAME);
	}
	_fac = null;
	if (_current == this)
		_current = null;
	_defaultsSection = null;
	_sections.clear();
}


@Override
public List<String[]> getExports() { return _exports; }

@Override
public RiInfo getInfo() { return _info; }

@Override
public KeyValMap getGuruKeys() { return _guruKeys; }

@Override
public void setGuruKeys(KeyValMap kvm) { _guruKeys = kvm; }

/** Name lookup order: ri.sys.Title, ri.sys.Name, INFO title, then "testplan". */
@Override
public String getName() {
	String nm = null;
	if (_guruKeys != null) {
		nm = _guruKeys.getValFor("ri.sys.Title");
		if (nm == null)
			nm = _guruKeys.getValFor("ri.sys.Name");
	}
	// An empty INFO title counts as missing.
	if (nm == null && _info != null && _info.getTitle().length() > 0)
		nm = _info.getTitle();
	return (nm == null) ? "testplan" : nm;
}

@Override
public TpItem_ getOwner() { return null; }

@Override
public TpSectionEntry_ getTestplanPanel() {
	// Null before any section is read and after closeUp.
	return (_defaultsSection == null) ? null : _defaultsSection.getDefaultsPanel();
}

@Override
public TpSection_ getDefaultsSection() { return _defaultsSection; }

@Override
public TpSection_ getSection(int which) { return _sections.get(which); }

@Override
public int getSectionCnt() { return _sections.size(); }


	// tree model: root = this; its children are the defaults section's entries, then the sections

	@Override
	public void addTreeModelListener(TreeModelListener l) { _treeModelListeners.add(l); }

	@Override
	public void removeTreeModelListener(TreeModelListener l) { _treeModelListeners.remove(l); }

	private TreeModelEvent eventFor(Object[] path) {
		return new TreeModelEvent(this, (path == null) ? new Object[] { getRoot() } : path);
	}

	@Override
	public void fireTreeNodesChanged(Object[] path) {
		TreeModelEvent tme = eventFor(path);
		for (TreeModelListener l : _treeModelListeners) l.treeNodesChanged(tme);
	}

	@Override
	public void fireTreeNodesRemoved(Object[] path) {
		TreeModelEvent tme = eventFor(path);
		for (TreeModelListener l : _treeModelListeners) l.treeNodesRemoved(tme);
	}

	@Override
	public void fireTreeNodesInserted(Object[] path) {
		TreeModelEvent tme = eventFor(path);
		for (TreeModelListener l : _treeModelListeners) l.treeNodesInserted(tme);
	}

	@Override
	public void fireTreeStructureChanged(Object[] path) {
		TreeModelEvent tme = eventFor(path);
		for (TreeModelListener l : _treeModelListeners) l.treeStructureChanged(tme);
	}

	@Override
	public Object getRoot() { return this; }

	@Override
	public boolean isLeaf(Object node) {
		// Only panel entries are leaves; the root and the sections stay expandable even when
		// empty.
		return node instanceof TpSectionEntry_;
	}

	private int defaultsCnt() {
		return (_defaultsSection == null) ? 0 : _defaultsSection.getSectionEntryCnt();
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent == this) return defaultsCnt() + _sections.size();
		if (parent instanceof TpSection_) return ((TpSection_) parent).getSectionEntryCnt();
		return 0;
	}

	@Override
	public Object getChild(Object parent, int index) {
		// With 3 defaults entries and 2 sections, indexes 0 to 2 give defaults entries, and 3 and
		// 4 give sections 0 and 1; an index past the end throws from the list.
		if (parent == this) {
			int preCnt = defaultsCnt();
			if (index < preCnt) return _defaultsSection.getSectionEntry(index);
			return _sections.get(index - preCnt);
		}
		if (parent instanceof TpSection_) return ((TpSection_) parent).getSectionEntry(index);
		return null;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// Linear search by equals, costing one getChild call per child.
		if (parent == null || child == null) return -1;
		int len = getChildCount(parent);
		for (int i = 0; i < len; i++)
			if (child.equals(getChild(parent, i)))
				return i;
		return -1;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public String toString() {
		return getName();
	}

}
