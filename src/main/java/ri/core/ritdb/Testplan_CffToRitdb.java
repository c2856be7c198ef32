package ri.core.ritdb;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import ri.core.cff.CffItemHeader;
import ri.core.cff.CffReader;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;
import ri.core.dbase.DbaseUtil;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.panel.Emit;

/** Handle conversion of Testplan from CFF to RITdb (CFF file contents queried out of Guru)*/
public class Testplan_CffToRitdb {
    private static final boolean reportTimeIntervals = true;
    private static final String DEFAULT_RITDB_NAME = "testplan.ritdb";
    private static final String DEFAULT_TESTPLAN = null;
    
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.000");
    private RitdbWriter        _ritdbWriter;
    /**
     * Shared across sections and reset at the start of each one.
     */
    private int                _subSectionIndex = 0;
    
    /** Constructor. Sets up a RitdbWriter on the given connection*/
    public Testplan_CffToRitdb(Connection sqlConnection) throws SQLException {
        _ritdbWriter   = new RitdbWriter(sqlConnection, false, true);
    }
    
    public void closeUp(){
        _ritdbWriter.closeUp();
    }

    /** Read through Testplan on Guru and send onward as RITdb objects*/
    public void emitAsRitDb(GuruMgr guru, Query query) throws GuruException, IOException, SQLException {
        // Null arguments return without creating a reader or writing anything.
        if(guru == null || query == null){
            return;
        }
        CffReader din = null;

        try{
            din = CffReader.createReader(guru, query);
            emitAsRitDb(din);
        } finally {
            try {
                din.close();
            } catch (Exception e) {}
        }
    }
    
    /** Read through Testplan in string form and send onward as RITdb objects*/
    public void emitAsRitDb(String testplanContent) throws IOException, SQLException {
        // A null string returns without writing anything.
        if(testplanContent == null){
            return;
        }
        CffReader din = null;

        try{
            din = new CffReader(new StringReader(testplanContent));
            emitAsRitDb(din);
        } finally {
            try {
                din.close();
            } catch (Exception e) {}
        }
    }
    
    /** Read through Testplan and send onward as RITdb objects, then set up indexes and analyze*/
    public void emitAsRitDb(CffReader din) throws IOException, SQLException {
        // Null input emits nothing: no batch is begun and no indexes are built.
        if(din == null){
            return;
        }

        _ritdbWriter.beginBatch();

        try{
            while(din.ready()){
                CffItemHeader hdr = din.getNextItemAndAttributes();
                if(hdr == null){
                    // eof reached once we stop seeing sections
                    break;
                }

                String itemName = hdr.getName();
                if(itemName == null){
                    break;
                }
                
                // Item names are matched case-insensitively, but the name in its original case
                // becomes ENTITY_TYPE; INFO always uses the literal "INFO".
                String itemCaps = itemName.toUpperCase();
                
                if(itemCaps.equals("SECTION")){
                    doSection(din);
                } else if(itemCaps.equals("END")){
                    Emit.out("Main Testplan Sequence END");
                    break;
                } else if(itemCaps.equals("INFO")){
                    // INFO is parsed by RiInfo rather than line by line as the other simple
                    // objects are.
                    OrderedMap omap = new RiInfo(din).getAsKeyVals();
                    doOneItem(omap, "INFO");
                } else if(itemCaps.equals("RESOURCES")){
                    doOneItem(din, itemName);
                } else if(itemCaps.equals("EXPORTS")){
                    doOneItem(din, itemName);
                } else if(itemCaps.equals("MANIFEST")){
                    doOneItem(din, itemName);
                } else if(itemCaps.equals("USERNAMES")){
                    doOneItem(din, itemName);
                } else if(itemCaps.equals("SYMBOLS")){
                    doOneItem(din, itemName);
                } else if(itemCaps.equals("MATHCODE")){
                    doOneItem(din, itemName);
                } else if(itemCaps.equals("LIMITS")){
                    doOneItem(din, itemName);
                } else if(itemCaps.equals("CHECKSUM")){
                    verifyChecksum(din);
                } else {
                    // unrecognized item: warn and store it as a simple object
                    Emit.err(new StringBuilder().append("Warning: Reading through unrecognized section [").append(itemName).append("]").toString());
                    doOneItem(din, itemName);
                }
            }
        } finally {
            try {
                din.close();
            } catch (Exception e) {
            }
            // endBatch runs in finally so the batch is closed even when reading fails; indexes are
            // built only once all objects are written.
            _ritdbWriter.endBatch();

            long t0 = System.currentTimeMillis();
        
            _ritdbWriter.setupIndexes();

            long t1 = System.currentTimeMillis();
            
            // SQLite's analyze refreshes the query planner statistics for the newly built indexes.
            _ritdbWriter.execute("analyze");

            long t2 = System.currentTimeMillis();
            
            // Milliseconds are shown as seconds with three decimals, e.g. 1234 ms prints "1.234".
            Emit.out(new StringBuilder().append("Set up indexes: ").append(decimalFormat.format(((double)(t1 - t0))/1000)).append(" sec, ").append("analyze: ").append(decimalFormat.format(((double)(t2 - t1))/1000)).append(" sec").toString());
        }
    }
    
    /** Process a Section: its key/value header followed by DEFAULTS, TEST, FLOW, CONNECT or DISCONNECT entries*/
    private void doSection(CffReader din) throws IOException, SQLException {
        // Get section info as an OrderedMap:
        // SECTION
        // sectionIndex I
        OrderedMap emitMap = new OrderedMap();
        for(boolean done = false; !done ;){
            // Header key/value lines are read until a null marks the end of the header.
            KeyValPair kvp = din.getNextLineAsKeyValPair(false);
            if(kvp == null){
                done = true;
            } else {
                String key = kvp.getKey();
                String val = kvp.getVal();
                emitMap.put(key, val);
            }
        }
        // indicate that this object was multiline in the TP file
        emitMap.put("MULTILINE", "true");
        emitMap.put("ENTITY_TYPE", "SECTION");
        _ritdbWriter.emitObject(null, emitMap);
        
        // This is null when the header has no sectionIndex line.
        String sectionIndex = emitMap.getValueAsString("sectionIndex");
        
        // process section contents, if any:
        if(!din.ready()){
            // SECTION was the last thing in the file
            return;
        }
        // Numbering restarts for each section, and the pre-increment gives the first entry 1, so
        // IN_SUBSECTION runs 1, 2, 3 within each section.
        _subSectionIndex = 0;
        
        do{
            String itemName = din.getNextItem();
            if(itemName == null){
                break;
            }
            String itemCaps = itemName.toUpperCase();
            // END does not stop the section; the loop goes on while input remains, and the next
            // item decides whether the section continues.
            if(itemCaps.equals("END")){
                // End of section content: keep reading while input remains
            } else if(itemCaps.equals("SECTION")){
                // reset one step and return to begin a new section
                din.reset();
                break;
            } else if(itemCaps.equals("EXPORTS") || itemCaps.equals("SYMBOLS")){
                // reset one step and return so the caller reads this item
                din.reset();
                break;
            } else if(itemCaps.equals("DEFAULTS")){
                doSectionEntry(din, itemName, sectionIndex, ++_subSectionIndex);
            } else if(itemCaps.equals("TEST")){
                doSectionEntry(din, itemName, sectionIndex, ++_subSectionIndex);
            } else if(itemCaps.equals("FLOW")){
                doSectionEntry(din, itemName, sectionIndex, ++_subSectionIndex);
            } else if(itemCaps.equals("CONNECT")){
                doSectionEntry(din, itemName, sectionIndex, ++_subSectionIndex);
            } else if(itemCaps.equals("DISCONNECT")){
                doSectionEntry(din, itemName, sectionIndex, ++_subSectionIndex);
            } else {
                Emit.err(new StringBuilder().append("Warning: unknown section content type [").append(itemName).append("]").toString());
                // The unknown item is pushed back and the section ends, so the outer loop warns a
                // second time and stores it as a simple object under its own name.
                din.reset();
                break;
            }
        } while(din.ready());
    }
    
    /** Emit the entries of one section item; single-line entries are batched into one object*/
    private void doSectionEntry(CffReader din, String category, String inSection, int subsection) throws IOException, SQLException {
        OrderedMap singleEntries = null;
        for(;;){
            // a map with a single entry stands for a one-line entry
            OrderedMap entry = din.readMultiLineEntry();
            
            // A null or empty map ends this item's entries.
            if(entry == null || entry.size() == 0){
                break;
                
            } else if(entry.size() == 1){
                // cache singles in a batch
                boolean firstTime = false;
                // Only the first single creates the map and adds the group tags; later singles are
                // merged into the same map.
                if(singleEntries == null){
                    singleEntries = new OrderedMap();
                    firstTime = true;
                }
                singleEntries.putAll(entry);
                if(firstTime){
                    // The following are about the group of singles rather than any one of the singles:                    
                    // indicate this object was multiline in the TP file
                    singleEntries.put("MULTILINE", "true");
                    singleEntries.put("PUSHDOWN", "true");
                    singleEntries.put("ENTITY_TYPE", category);
                    singleEntries.put("IN_SECTION", inSection);
                    singleEntries.put("IN_SUBSECTION", Integer.valueOf(subsection));
                }
            } else {
                // found a multiline entry; emit the singles batch
                if(singleEntries != null){
                    _ritdbWriter.emitObject(null, singleEntries);
                    singleEntries = null;
                }
                // found multiline entry: emit it
                entry.put("ENTITY_TYPE", category);
                entry.getValueAsString("parent");
                // Without a sectionIndex in the header, the multiline entry gets no IN_SECTION
                // key, while a singles batch always gets one.
                if(inSection != null){
                    entry.put("IN_SECTION", inSection);
                }
                entry.put("IN_SUBSECTION", Integer.valueOf(subsection));
                
                entry.clearDirtyBit();
                _ritdbWriter.emitObject(null, entry);
            }
        }
        
        if(singleEntries != null){
            singleEntries.clearDirtyBit();
            _ritdbWriter.emitObject(null, singleEntries);
            singleEntries = null;
        }
    }
    
    /** Handle a "Simple Object", one for which the entire item name with all lines documents a single "entry"*/
    private void doOneItem(CffReader din, String itemName) throws IOException, SQLException{
        OrderedMap emitMap = new OrderedMap();
        for(;;){
            String[] sa = din.getNextLine();
            if(sa == null){
                break;
            } else {
                // One line can hold several tokens; each is parsed as its own key/value pair into
                // the same map.
                for(String s : sa){
                    KeyValPair kvp = new KeyValPair(s);
                    emitMap.put(kvp);
                }
            }
        }
        doOneItem(emitMap, itemName);
    }
    
    /** Handle a "Simple Object", one for which the entire item name and all lines documents a single "entry"*/
    private void doOneItem(OrderedMap omap, String itemName) throws SQLException{
        omap.put("ENTITY_TYPE",  itemName);
        omap.put("MULTILINE", "true");
        omap.clearDirtyBit();
        _ritdbWriter.emitObject(null, omap);
    }
    
    /** Reads the checksum figure; the result is not acted upon */
    private void verifyChecksum(CffReader din){
        int chk = din.getChecksum();
        // Keeps the low byte of a non-negative checksum, e.g. 1000 % 256 = 232.
        int chfig = (chk % 256);
    }

    /** Debug: fetch what we just made*/
    private static void debugShowRitdb(Connection sqlConnection) throws SQLException{
        RitdbReader reader = new RitdbReader(sqlConnection);
        try{
            List<Long> eids = reader.fetchAllEids();
            System.out.println("Uploaded " + eids.size() + " objects");
            for(Long eid : eids){
                System.out.print(" " + eid);
            }
            System.out.println("\n");
            for(int i = 0; i < eids.size(); i++){
                RitdbObj rito = reader.readRitdbObject(eids.get(i));
                System.out.println("#" + i + ") " + rito);
            }
        } catch (Exception e){
            Emit.err(new StringBuilder().append("Error querying database: ").append(e).toString());
            
        } finally {
            reader.closeUp();
        }
    }
    /** Debug: fetch what we just made, retuns each object as a map*/
    private static void debugShowAsOmaps(Connection sqlConnection) throws SQLException{
        RitdbReader reader = new RitdbReader(sqlConnection);
        try{
            List<Long> eids = reader.fetchAllEids();
            System.out.println("Uploaded " + eids.size() + " objects");
            for(Long eid : eids){
                System.out.print(" " + eid);
            }
            System.out.println("\n");
            for(int i = 0; i < eids.size(); i++){
                Map<String, Object> omap = reader.readMap(eids.get(i));
                System.out.println("#" + i + ") " + omap);
            }
        } catch (Exception e){
            Emit.err(new StringBuilder().append("Error querying database: ").append(e).toString());
            
        } finally {
            reader.closeUp();
        }
    }
    
    /** Show what to do*/
    private static void showUsage(){
        System.out.println("USAGE:");
        System.out.println("  java TestplanCffToRitdb -query Guru_query [-ritdb RITdbName] [-guru Guru_IP_address]");
        System.out.println("");
        System.out.println("EXAMPLE:");
        System.out.println("  java TestplanCffToRitdb -query ri.sys.Title=foo,ri.sys.ObjFormat=cff  -ritdb name.ritdb  -guru 192.168.1.143");
        System.out.println("");
        System.out.println("NOTES:");
        System.out.println("  -The guru query is comma separated (no spaces)");
        System.out.println("  -If no RITdb name is specified then uses default name (" + DEFAULT_RITDB_NAME + ")");
        System.out.println("  -If no Guru IP address is specified then uses local Guru");
        System.out.println("  -Guru IP address can specify the port if a non-standard port is desired, for example: localhost:52000");
        System.out.println("");
        // Status 1 tells the shell the run failed.
        System.exit(1);
    }
    
    /** Convert the testplan found on the passed-in Guru using the passed-in Guru query and delived the produced RITdb file to the passed-in File location*/
    public static void convert(GuruMgr guru, Query testplanQuery, File ritdbFile) throws ClassNotFoundException, SQLException, GuruException, IOException {
        Connection sqlConnection = null;
        
        try {
            long t0 = System.currentTimeMillis();
            sqlConnection = DbaseUtil.doConnectToSqlite(ritdbFile.toString(), true);
            Testplan_CffToRitdb converter = new Testplan_CffToRitdb(sqlConnection);
            converter.emitAsRitDb(guru, testplanQuery);
            // The writer is closed before the connection that it uses.
            converter.closeUp();
            long t1 = System.currentTimeMillis();
            Emit.out(new StringBuilder().append("Testplan converted to RITdb (").append(decimalFormat.format(((double)(t1 - t0))/1000)).append(" sec)").toString());
            
        } finally {
            try{ sqlConnection.close(); } catch (Exception e){}
        }
    }
    
    /** Command-line entry: convert a testplan queried from a Guru into a RITdb file*/
    public static void main(String[] args) {
        Testplan_CffToRitdb converter;
        String tpQuery = null;
        String dbName = null;
        String guruIp = null;
        
        // Get args
        int argsCnt = args.length;
        for(int i = 0; i < argsCnt;){
            
            // Flags match by substring after lowercasing, so "-query", "query" and "-QUERY" all
            // work; an unmatched argument is skipped alone.
            String cmd = args[i++].toLowerCase();
            if(cmd.indexOf("query") >= 0){
                // A flag given last with no value leaves its setting null.
                tpQuery = (i < argsCnt) ? args[i++] : null;
            } else if(cmd.indexOf("ritdb") >= 0){
                dbName = (i < argsCnt) ? args[i++] : null;
            } else if(cmd.indexOf("guru") >= 0){
                guruIp = (i < argsCnt) ? args[i++] : null;
            }
        }
        if(dbName  == null){
            dbName  = DEFAULT_RITDB_NAME;
        }
        if(tpQuery  == null){
            // DEFAULT_TESTPLAN is null, so a missing query still leads to the usage text.
            tpQuery  = DEFAULT_TESTPLAN;
        }
        System.out.println("Query=[" + tpQuery  + "]");
        System.out.println("dbName=[" + dbName  + "]");
        System.out.println("guruIp=[" + guruIp  + "]");

        // check inputs okay, show usage if not
        if(dbName == null || tpQuery == null){
            // showUsage exits the process with status 1, so execution does not go past this call.
            showUsage();
        }
        
        GuruMgr guru = null;
        Connection sqlConnection = null;
        
        try {
            // A missing or blank address means the local Guru.
            if(guruIp == null || guruIp.trim().length() <= 0){
                guru = GuruAccess.localHookup(true);
            } else {
                guru = GuruAccess.instance(guruIp);
            }

            // Tried only when the first hookup returned no Guru.
            if(guru == null){
                // at last
                guru = GuruAccess.instance("192.168.1.143");
            }

            if(guru == null){
                System.out.println("No Guru available. Program aborted.");
                showUsage();
            }
            sqlConnection = DbaseUtil.doConnectToSqlite(dbName, true);
            
            Emit.out("Loading Testplan...");
            long t0 = System.currentTimeMillis();
            
            converter = new Testplan_CffToRitdb(sqlConnection);
            converter.emitAsRitDb(guru, new Query(tpQuery));
            
            long t1 = System.currentTimeMillis();
            Emit.out(new StringBuilder().append("Testplan loaded (").append(decimalFormat.format(((double)(t1 - t0))/1000)).append(" sec)").toString());
                       
            converter.closeUp();
        } catch (Exception e) {
            e.printStackTrace();
            
        } finally {
            try{ sqlConnection.close(); } catch (Exception e){}
        }
        Emit.out("\nDone");
    }
        
}
