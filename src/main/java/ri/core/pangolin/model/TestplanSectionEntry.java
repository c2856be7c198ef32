package ri.core.pangolin.model;

import java.awt.Dimension;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.container.OrderedMap;
import ri.core.panel.Emit;
import ri.core.ritdb.OmapRitdb;
import ri.core.ritdb.OmapRitdbFactory;
import ri.core.ritdb.OmapRitdbNode;
import ri.core.rlinda.RlindaExecException;

/**
 * A SectionEntry is like a panel in the Test Flow Entry table
 */
public class TestplanSectionEntry implements TpSectionEntry_, CffStreamable
{
    /**
     * Shared result for a missing size string, in place of a new 0x0 Dimension.
     */
    private static final Dimension DIM00 = new Dimension(0, 0);

    private TpItem_ _owner;
    private OmapRitdb _values = null;
    private ArrayList<OmapRitdbNode> _topLevelEntries = new ArrayList<OmapRitdbNode>();
    /**
     * Lookup from entry id to node. "main" is preloaded so entries with no parent attach to the
     * root.
     */
    private HashMap<String, OmapRitdbNode> _hashNodes = new HashMap<String, OmapRitdbNode>();
    private OmapRitdbNode _rootGroupNode = new OmapRitdbNode(); // "main"
    private boolean _isFlow = false;
    private OmapRitdbFactory _fac = null;   // RITdb form: the database of the nodes
    private String _category = null;        // RITdb form: ENTITY_TYPE of the panel
    private String[] _inPanel = null;       // RITdb form: IN_SECTION, IN_SUBSECTION and their values

    //----------------------------------------------------------
    // Ctor
    //----------------------------------------------------------
    public TestplanSectionEntry(TpItem_ owner)
    {
        _owner = owner;
        // Must be registered before any entry is read, or parentless entries would find no parent.
        _hashNodes.put("main", _rootGroupNode);
    }

    public TestplanSectionEntry(TpItem_ owner, CffReader din) throws IOException
    {
        _owner = owner;
        _hashNodes.put("main", _rootGroupNode);
        // Reading happens only after "main" is registered, for the same reason.
        cffStreamIn(din);
    }

    /**
     * Compiler entries are dropped. Id-less multi-line entries become section parameters. Others
     * are indexed and attached to their parent, which must have been added earlier.
     */
    public void addEntry(OmapRitdbNode omNode)
    {
        String definedType = omNode.getValueAsStringIgnoreCase("type");
        if (definedType != null && definedType.equalsIgnoreCase("compiler"))
        {
            System.out.println("DEBUG. Compiler entry: " + omNode.toString());
            return;
        }

        // Get the unique ID. If missing... could be a TestplanSectionEntry (Preferences),
        //  could be an error.
        String id = omNode.getValueAsStringIgnoreCase("id");
        if (id == null)
        {
            boolean isMultiline = omNode.containsKey("MULTILINE");
            if (isMultiline)
                readInKeyValEntry(omNode);
            else
                Emit.out("WARNING: TestplanSectionEntry with no 'id' and is not multi-line: " + omNode);
            return;
        }
        // Add it to the hashMap, then add it to the appropriate parent group or as a top-level CFF_Group
        _hashNodes.put(id, omNode);

        String parentId = omNode.getValueAsStringIgnoreCase("parent");
        if (parentId == null || parentId.length() == 0)
            parentId = "main"; // The parent is the "main" parent

        // A parent listed later in the stream is not found here; the node is reported and stays
        // unattached.
        OmapRitdbNode omParent = _hashNodes.get(parentId);
        if (omParent != null)
            omNode.parent(omParent, true); // It has a parent
        else
            Emit.err("Error. No heirarchical parent found for " + omNode);

        // Is it a top-level CFF_Group || Rows ?? Yes... add it to the list of Top Level nodes.
        boolean isTopLevel = parentId.equalsIgnoreCase("main");
        // Only direct children of "main" are listed; deeper nodes hang off their parents.
        if (isTopLevel)
            _topLevelEntries.add(omNode);
    }

    // Counter used to generate ids for entries that have none
    private int noID_ndx = 0;

    /**
     * We are now streaming in Key-Val entries, which usually are Test/Flows
     */
    public Boolean cffStreamIn(CffReader din) throws IOException
    {
        // Always returns null. Reading stops at end of stream or at the first empty entry.
        if (!din.ready())
            return null; // We are done
        OmapRitdbFactory fac = RitdbTestplan.getTheOmapRitdbFactory();

        while (true)
        {
            // Since we are not currently decribing the next TF_EntryGroup or Entry,
            //  this might be a parameter (key=val) or the next Entry...
            OmapRitdbNode omNode = fac.makeNode(true);
            // A fresh node per entry; an entry with no keys marks the end.
            din.readMultiLineEntry(omNode);
            if (omNode.size() == 0)
                return null; // We are done
            omNode.trimAllValues();

            // If it is a KeyValPairs entry instead of a Test Flow Entry
            String firstKey = omNode.getKeyAt(0);
            // A non-null first key marks a plain key=val entry. It feeds the section parameters,
            // not the tree.
            if (firstKey != null) // this is a key=val pair entry
            {
                readInKeyValEntry(omNode);
                continue; // loop back again for the entries
            }

            String definedType = omNode.getValueAsStringIgnoreCase("type");
            if (definedType != null && definedType.equalsIgnoreCase("compiler"))
            {
                System.out.println("DEBUG. Compiler entry: " + omNode.toStringKeyVals());
                continue;
            }

            // Get the unique ID. If missing, generate one.
            String id = omNode.getValueAsStringIgnoreCase("id");
            if (id == null)
            {
                // Gives "none1", "none2", ... The counter lives on the object, so ids stay
                // distinct across repeated reads.
                id = "none" + (++noID_ndx);
            }

            // Add it to the hashMap, then add it to the appropriate parent group or as a top-level CFF_Group
            _hashNodes.put(id, omNode);

            String parentId = omNode.getValueAsStringIgnoreCase("parent");
            if (parentId == null || parentId.length() == 0)
                parentId = "main"; // Its parent is the "main" parent

            OmapRitdbNode omParent = _hashNodes.get(parentId);
            if (omParent != null)
                omNode.parent(omParent, true); // It has a parent
            else
                Emit.err("Error: no heirarchical parent found for " + omNode);

            // Is it a top-level CFF_Group || Rows ?? Yes... add it to the list of Top Level nodes.
            boolean isTopLevel = parentId.equalsIgnoreCase("main");
            if (isTopLevel)
                _topLevelEntries.add(omNode);
        }
    }

    /** RITdb form: pasted changers are written to fac as category entities with the name/value pairs inPanel. */
    void storeIn(OmapRitdbFactory fac, String category, String... inPanel)
    {
        _fac = fac;
        _category = category;
        _inPanel = inPanel;
    }

    /**
     * A changer pasted into (add) or deleted from this entry's panel joins or leaves the nodes the
     * saves write; in the RITdb form it is also written to, or deleted from, the database.
     */
    public void handOn(RiChgr chgr, boolean add)
    {
        OmapRitdbNode omNode = chgr.getTreeNode();
        try
        {
            if (add)
            {
                // A copy or an id-less changer gets an id of its own, and stands at the top level.
                String id = omNode.getValueAsStringIgnoreCase("id");
                while (id == null || _hashNodes.containsKey(id))
                    id = "none" + (++noID_ndx);
                chgr.setParam("id", id);
                chgr.setParam("parent", null);
                if (_fac != null)
                {
                    try
                    {
                        chgr.setOmapRitdbNode(omNode = storeNew(omNode, id));
                    }
                    catch (SQLException | RlindaExecException e)
                    {
                        Emit.err("Error storing a changer in the RITdb, kept unstored: " + e);
                    }
                }
                _hashNodes.put(id, omNode);
                _topLevelEntries.add(omNode);
                return;
            }
            _hashNodes.remove(omNode.getValueAsStringIgnoreCase("id"));
            if (omNode.parent() != null)
                omNode.removeSelfFromParent();
            _topLevelEntries.remove(omNode);
            if (_fac != null)
                deleteFromStore(omNode);
        }
        catch (SQLException | RlindaExecException e)
        {
            Emit.err("Error handing on a changer to the RITdb: " + e);
        }
    }

    /**
     * Writes the node as a new entity after the panel's last one (the export reads entities in
     * entityID order), or after the last entity when the panel has none left, and returns the
     * node bound to it as loaded nodes are, by its panel and id.
     */
    private OmapRitdbNode storeNew(OmapRitdbNode omNode, String id) throws SQLException, RlindaExecException
    {
        List<Long> eids = _fac.reader().fetchEidsFrom(_inPanel);
        if (eids.isEmpty())
            eids = _fac.reader().fetchAllEids();
        long eid = eids.get(eids.size() - 1) + 1;
        try (PreparedStatement ps = _fac.writer().connection().prepareStatement("update ritdb1 set entityID=entityID+1 where entityID>=?"))
        {
            ps.setLong(1, eid);
            ps.executeUpdate();
        }
        OrderedMap omap = new OrderedMap();
        omap.putAll(omNode);
        omap.put("ENTITY_TYPE", _category);
        for (int i = 0; i + 1 < _inPanel.length; i += 2)
            omap.put(_inPanel[i], _inPanel[i + 1]);
        _fac.writer().emitObject(eid, omap);
        _fac.writer().commitBatch();
        return _fac.makeNode(omap, _inPanel[0], _inPanel[1], _inPanel[2], _inPanel[3], "id", id);
    }

    /** Deletes the node's entity and those of its children from the database. */
    private void deleteFromStore(OmapRitdbNode omNode) throws SQLException, RlindaExecException
    {
        omNode.deleteFromStore();
        _fac.remove(omNode, false);
        List<OmapRitdbNode> kids = omNode.children();
        if (kids != null)
            for (OmapRitdbNode kid : kids)
                deleteFromStore(kid);
    }

    public void cffStreamOut(CffWriter dout) throws IOException
    {
        // First, the section parameters
        dout.putItem("SECTION");
        // With no parameters, only the SECTION header is written.
        int len = (_values == null) ? 0 : _values.size();
        for (int i = 0; i < len; i++)  // should be one per line
        {
            dout.write(_values.getKeyValueAt(i));
            dout.newLine();
        }

        // Next the TopLevelEntries
        Iterator<OmapRitdbNode> iter = _topLevelEntries.iterator();
        while (iter.hasNext())
        {
            // Set to use pushdown lists, then write each as a parameter
            dout.setPushdown();

            // Every entry gets the same header: FLOW once setAsFlowType was called, TEST
            // otherwise.
            String entryHeaderId = (_isFlow == true) ? "FLOW" : "TEST";
            dout.putItem(entryHeaderId);

            OmapRitdbNode omNode = iter.next();

            // Find the parent
            while (omNode.parent() != null && omNode.parent() != _rootGroupNode)
                omNode = omNode.parent();
            // Write it
            omNode.cffStreamOut(dout);

            dout.putItem("END");
            dout.newLine();
        }
    }

    /**
     * Read in a key=value entry into the parameters of this section entry
     */
    private void readInKeyValEntry(OrderedMap omap)
    {
        // _values is a OmapRitdb<String:String> list of parameters
        if (_values == null)
            _values = new OmapRitdb();
        // For each key-value pair in the entry, create a parameter
        int len = omap.size();
        // Values are copied as strings, in entry order.
        for (int i = 0; i < len; i++)
        {
            String key = omap.getKeyAt(i);
            String val = omap.getValueAtAsString(i);
            _values.put(key, val);
        }
    }

    public String getParam(String name)
    {
        // Empty string when no parameter has ever been set.
        return (_values == null) ? "" : _values.getValueAsString(name);
    }

    public String setParam(String name, String val)
    {
        if (_values == null)
            _values = new OmapRitdb();
        // The previous value is returned so a caller can restore it.
        String oldVal = _values.getValueAsString(name);
        _values.put(name, val);
        return oldVal;
    }

    /**
     * Any parse failure, including null, blank, non-numeric or out-of-int-range text, yields
     * defaultVal.
     */
    private int getAsInt(String s, int defaultVal)
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch (Exception e)
        {
            return defaultVal;
        }
    }

    //-----------------------------------------------------------------------
    // Size of this SectionEntry
    private Dimension toDimension(String s)
    {
        if (s == null)
            return DIM00;
        int wd = 0;
        int ht = 0;
        // Splits "WxH" at the first lowercase 'x'. "640x480" gives 640 by 480, "640x" gives 640 by
        // 0, and text without 'x' gives 0 by 0.
        int p = s.indexOf('x');
        if (p >= 0)
        {
            wd = getAsInt(s.substring(0, p), 0);
            ht = getAsInt(s.substring(p + 1), 0);
        }
        return new Dimension(wd, ht);
    }

    private String toDimString(Dimension d)
    {
        // Inverse of toDimension; a Dimension of 640 by 480 becomes "640x480".
        if (d == null)
            return "0x0";
        return d.width + "x" + d.height;
    }

    public TpItem_ getOwner()
    {
        return _owner;
    }

    public TpSectionEntry_ getTestplanPanel()
    {
        return this;
    }

    public ArrayList<OmapRitdbNode> getTopLevelEntries()
    {
        return _topLevelEntries;
    }

    public Dimension getSectionEntrySize()
    {
        // The empty string leads to a 0x0 size.
        String size = (_values == null) ? "" : _values.getValueAsString("size");
        return toDimension(size);
    }

    public boolean isDisabled()
    {
        // Only a case-insensitive "true" disables; a missing value means enabled.
        String disabled = (_values == null) ? "false" : _values.getValueAsString("disabled");
        if (disabled != null && disabled.equalsIgnoreCase("true"))
            return true;
        return false;
    }

    public void setDisabled(boolean b)
    {
        if (_values == null)
            _values = new OmapRitdb();
        // Enabling stores null rather than "false"; isDisabled reads either as enabled.
        _values.setValueIgnoreCase("disabled", (b) ? "true" : null);
    }

    public void setAsFlowType()
    {
        _isFlow = true;
    }

    public String toString()
    {
        String s = getParam("title");
        // Never returns null, so the entry can be shown as a label even without a title.
        return (s == null) ? "" : s;
    }
}
