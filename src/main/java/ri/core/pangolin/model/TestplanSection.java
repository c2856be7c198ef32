package ri.core.pangolin.model;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;
import ri.core.ritdb.OmapRitdbFactory;
import ri.core.ritdb.OmapRitdbNode;
import ri.core.ritdb.RitdbReader;
import ri.core.rlinda.RlindaExecException;

/**
 * A testplan SECTION: its header lines and its panels (DEFAULTS, TEST, FLOW, CONNECT,
 * DISCONNECT). Read from CFF at once, or from a RITdb on demand (gatherUpTheSubsections).
 */
public class TestplanSection implements TpSection_, CffStreamable {

	private TpItem_ _owner;
	private OrderedMap _header = new OrderedMap();
	private OmapRitdbFactory _fac = null;		// set when read from a RITdb
	private boolean _gathered = false;

	private TpSectionEntry_ _defaultsPanel    = null;
	private TpSectionEntry_ _connectsPanel    = null;
	private TpSectionEntry_ _disconnectsPanel = null;
	private ArrayList<TpSectionEntry_> _entries = new ArrayList<TpSectionEntry_>();	// TEST and FLOW

	// every panel in read order with its item name, for writing
	private ArrayList<TestplanSectionEntry> _panels = new ArrayList<TestplanSectionEntry>();
	private ArrayList<String> _categories = new ArrayList<String>();


public TestplanSection(TpItem_ owner, CffReader din) throws IOException {
	_owner = owner;
	cffStreamIn(din);
}


/** RITdb form: the panels are read by gatherUpTheSubsections(). */
public TestplanSection(TpItem_ owner, OmapRitdbNode header, OmapRitdbFactory fac) {
	_owner = owner;
	_header.putAll(header);
	_fac = fac;
}


/**
 * Reads the header lines, then the panels up to the next item that is not a panel, which is
 * pushed back for the caller.
 */
@Override
public Boolean cffStreamIn(CffReader din) throws IOException {
	while (true) {
		KeyValPair kvp = din.getNextLineAsKeyValPair(false);
		if (kvp == null) break;
		_header.put(kvp.getKey(), kvp.getVal());
	}

	while (din.ready()) {
		String item = din.getNextItem();
		if (item == null) break;
		String itemCaps = item.toUpperCase();
		if (itemCaps.equals("END"))
			continue;
		if (isPanelItem(itemCaps)) {
			addPanel(item, new TestplanSectionEntry(this, din));
		} else {
			din.reset();
			break;
		}
	}
	return null;
}


private static boolean isPanelItem(String itemCaps) {
	return itemCaps.equals("DEFAULTS") || itemCaps.equals("TEST") || itemCaps.equals("FLOW")
		|| itemCaps.equals("CONNECT") || itemCaps.equals("DISCONNECT");
}


/** Files the panel by its item name; a repeated DEFAULTS/CONNECT/DISCONNECT replaces the earlier one. */
private void addPanel(String category, TestplanSectionEntry entry) {
	String cat = category.toUpperCase();
	if      (cat.equals("DEFAULTS"))   _defaultsPanel = entry;
	else if (cat.equals("CONNECT"))    _connectsPanel = entry;
	else if (cat.equals("DISCONNECT")) _disconnectsPanel = entry;
	else {
		if (cat.equals("FLOW"))
			entry.setAsFlowType();
		_entries.add(entry);
	}
	_panels.add(entry);
	_categories.add(category);
}


/**
 * RITdb form: reads subsections 1, 2, ... of this section (entities with IN_SECTION = the
 * header's sectionIndex) into panels, once.
 */
public void gatherUpTheSubsections() throws SQLException, RlindaExecException {
	if (_fac == null || _gathered) return;
	String idx = _header.getValueAsString("sectionIndex");
	if (idx == null) return;
	_gathered = true;

	RitdbReader reader = _fac.reader();
	for (int n = 1; ; n++) {
		String sub = "" + n;
		List<Long> eids = reader.fetchEidsFrom("IN_SECTION", idx, "IN_SUBSECTION", sub);
		if (eids.size() == 0) break;

		TestplanSectionEntry entry = new TestplanSectionEntry(this);
		String category = null;
		for (Long eid : eids) {
			OrderedMap omap = reader.readOrderedMap(eid);
			if (category == null)
				category = omap.getValueAsString("ENTITY_TYPE");
			OmapRitdbNode node;
			String id = omap.getValueAsStringIgnoreCase("id");
			if ("true".equals(omap.getValueAsString("PUSHDOWN")))
				node = _fac.makeNode(omap, "IN_SECTION", idx, "IN_SUBSECTION", sub, "PUSHDOWN", "true");
			else if (id != null)
				node = _fac.makeNode(omap, "IN_SECTION", idx, "IN_SUBSECTION", sub, "id", id);
			else
				node = _fac.makeNode(omap, "IN_SECTION", idx, "IN_SUBSECTION", sub);
			entry.addEntry(node);
		}
		if (category == null) category = "TEST";
		entry.storeIn(_fac, category, "IN_SECTION", idx, "IN_SUBSECTION", sub);
		addPanel(category, entry);
	}
}


/** Writes the layout that is read: SECTION, header lines, then each panel as a pushdown block. */
@Override
public void cffStreamOut(CffWriter dout) throws IOException {
	dout.putItem("SECTION");
	int len = _header.size();
	for (int i = 0; i < len; i++)
		dout.putLine(_header.getKeyValueAt(i));

	len = _panels.size();
	for (int i = 0; i < len; i++) {
		TestplanSectionEntry entry = _panels.get(i);
		dout.setPushdown();
		dout.putItem(_categories.get(i));
		putParam(dout, "title", entry.getParam("title"));
		putParam(dout, "size", entry.getParam("size"));
		if (entry.isDisabled())
			dout.putLine("disabled=true");
		for (OmapRitdbNode node : entry.getTopLevelEntries())
			node.cffStreamOut(dout);
		dout.putItem("END");
	}
}


private static void putParam(CffWriter dout, String key, String val) throws IOException {
	if (val != null && val.length() > 0)
		dout.putLine(key + '=' + val);
}


public int getSectionEntryCnt() { return _entries.size(); }

public TpSectionEntry_ getSectionEntry(int i) { return _entries.get(i); }

public TpSectionEntry_ getDefaultsPanel() { return _defaultsPanel; }

public TpSectionEntry_ getConnectsPanel() { return _connectsPanel; }

public TpSectionEntry_ getDisconnectsPanel() { return _disconnectsPanel; }

/** The header's sectionIndex, "" if none. */
public String getSectionType() {
	String s = _header.getValueAsString("sectionIndex");
	return (s == null) ? "" : s;
}

public TpItem_ getOwner() { return _owner; }

public TpSectionEntry_ getTestplanPanel() { return _defaultsPanel; }


@Override
public String toString() {
	String s = _header.getValueAsString("title");
	if (s == null) s = _header.getValueAsString("name");
	if (s == null) s = "Section " + getSectionType();
	return s;
}

}
