/*
 * Converts a test plan stored in a RITdb SQLite database into CFF text. A RitdbReader supplies
 * entity ids and each entity's ordered key/value map. emitAsCff walks all entities in fetch order
 * and writes an item header whenever the entity type changes or a pushdown entity starts, brackets
 * pushdown runs with END items, and hands each map to emitOmap for its entries. The writer's first
 * line must be written before any item and the checksum after the last. main parses the arguments,
 * opens the output file and the database connection, runs one conversion and then closes both.
 */
package ri.core.ritdb;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.List;

import ri.core.cff.CffWriter;
import ri.core.container.OrderedMap;
import ri.core.dbase.DbaseUtil;
import ri.core.panel.Emit;
import ri.core.rlinda.RlindaExecException;
import ri.core.rlinda.RlindaParseException;

/*
 *  main: command line conversion of test plan from ritdb fmt to cff fmt
 */

public class Testplan_RitdbToCff
{
  /**
   * When true, emitOmap removes the bookkeeping keys listed below from each map before writing, so
   * they do not appear in the CFF output; main always sets it to true.
   */
  private boolean _removeExtraItems = false;

  // service entries dropped from each item when _removeExtraItems is set
  private static final String[] extraItemsToRemove =
    { "ENTITY_ID"
    , "ENTITY_TYPE"
    , "IN_SECTION"
    , "IN_SUBSECTION"
    , "MULTILINE"
    , "PUSHDOWN"
    };

  private final DecimalFormat decimalFormat = new DecimalFormat("0.0");
  private RitdbReader _ritdbReader = null;
  
  public Testplan_RitdbToCff(RitdbReader reader, boolean removeExtraItems) throws SQLException
  {
    _removeExtraItems = removeExtraItems;
    _ritdbReader = reader;
  }
  
  public Testplan_RitdbToCff(Connection connection, boolean removeExtraItems) throws SQLException
  {
    // Wraps the connection in a RitdbReader that this converter holds until closeUp; main closes
    // the connection itself after the conversion.
    this((connection==null?null:new RitdbReader(connection)), removeExtraItems);
  }
  
  public void closeUp()
  {
    _ritdbReader.closeUp();
    _ritdbReader = null;
  }
  
  public void emitAsCff(CffWriter dout) throws IOException, RlindaExecException, RlindaParseException, SQLException
  {
    // The header line goes first and the checksum last, so these two calls bracket every item
    // written in between.
    dout.writeFirstLine();
    
    String lastType = "";
    boolean isPushdownSequence = false;
    List<Long> eids = _ritdbReader.fetchAllEids();

    for(Long eid: eids)
    {
      OrderedMap omap = _ritdbReader.readOrderedMap(eid);
      
      String type = omap.getValueAsString("ENTITY_TYPE");
      if (type==null)
      {
        type = "UNKNOWN";
        Emit.out("ERROR. Unknown type of eid: "+omap);
      }
      
      String s = omap.getValueAsString("PUSHDOWN");
      boolean isPushdown = (s != null && s.equals("true"));
      // A new type opens a new item header, and a pushdown run that was still open is first closed
      // with END; e.g. types A(pushdown), A(pushdown), B give A, entries, END, A, entries, END, B,
      // entries.
      if (! type.equals(lastType))
      {
        if (isPushdownSequence)
        {
          dout.putItem("END");
          isPushdownSequence = false;
        }
        
        dout.putItem(type, isPushdown);
        lastType = type;
      }
      else if (isPushdown)                            // repeat "section" term if we had previous END
      {
        if (isPushdownSequence)
        {
          dout.putItem("END");
          isPushdownSequence = false;
        }
        dout.putItem(type, isPushdown);
      }
      
      if (isPushdown)
        isPushdownSequence = true;
      
      emitOmap(dout, omap);
    }

    // Closes a pushdown run still open after the last entity, so every pushdown header has a
    // matching END.
    if (isPushdownSequence)
      dout.putItem("END");

    dout.writeTheChecksum();
  }
  
  private void emitOmap(CffWriter dout, OrderedMap omap) throws IOException
  {
    if (omap == null)
      return;
    
    // single line item or multiline item?
    boolean singleLine = true;
    // MULTILINE is read before the extra items are removed because it is one of the removed keys;
    // if it is absent or exactly "false" the entries go on a single line, and any other value
    // gives one entry per line.
    String ml = omap.getValueAsString("MULTILINE");
    if (ml != null && ! ml.equals("false"))
      singleLine = false;
    
    if (_removeExtraItems)
    {
      for(String name: extraItemsToRemove)
        omap.remove(name);
    }
    int len = omap.size();
    // In single-line mode the entries are joined by commas, e.g. a=1 and b=2 become "a=1,b=2"
    // followed by a newline; in multiline mode each entry goes on its own line.
    for(int i=0;i<len;i++)
    {
      String entry = omap.getKeyValueAt(i);
      if (entry != null)
      {
        if (singleLine) {
          dout.write(entry);      // just some (k,v) line
          if (i < len-1)
            dout.write(",");      // delimit all entries with a comma except last one
        }
        else
        {
          dout.putLine(entry);         // multiline. write each entry followed by nl
        }
      }
    }

    if (singleLine)
      dout.newLine();             // end of the single line containing all entries in the section
  }

  public void emitAsCff_OLD(CffWriter dout) throws IOException, RlindaExecException, RlindaParseException, SQLException
  {
    // Fixed-order variant of the conversion: it looks up each top-level type by ENTITY_TYPE in a
    // set order, with sections and their subsections placed between RESOURCES and EXPORTS, instead
    // of following database order.
    dout.writeFirstLine();
    
    emitItem(dout, "ENTITY_TYPE", "INFO", "INFO");

    emitItem(dout, "ENTITY_TYPE", "MANIFEST", "MANIFEST");

    emitItem(dout, "ENTITY_TYPE", "RESOURCES", "RESOURCES");
    
    emitSections(dout);

    emitItem(dout, "ENTITY_TYPE", "EXPORTS", "EXPORTS");

    emitItem(dout, "ENTITY_TYPE", "USERNAMES", "USERNAMES");
    
    emitItem(dout, "ENTITY_TYPE", "SYMBOLS", "SYMBOLS");
    
    emitItem(dout, "ENTITY_TYPE", "MATHCODE", "MATHCODE");
    
    emitItem(dout, "ENTITY_TYPE", "LIMITS", "LIMITS");

    dout.writeTheChecksum();
  }
  
  private void emitSections(CffWriter dout) throws IOException, RlindaExecException, RlindaParseException, SQLException
  {
    List<Long> eidSections = _ritdbReader.fetchEidsFrom("ENTITY_TYPE", "SECTION");
    for(Long eid: eidSections)
    {
      OrderedMap sectionOmap = _ritdbReader.readOrderedMap(eid);
      
      dout.putItem("SECTION");
      
      emitOmap(dout, sectionOmap);
      
      String sectionIndex = sectionOmap.getValueAsString("sectionIndex");          // LOOK: "sectionIndex" hard coded

      // emit subsections 1, 2, ... until one has no entries
      int subsection = 1;
      while(true)
      {
        List<Long> eidSubsecs = _ritdbReader.fetchEidsFrom("IN_SECTION", sectionIndex, "IN_SUBSECTION", ""+subsection);
        if (eidSubsecs.size() == 0)
          break;
        
        emitPushdownItem(dout, eidSubsecs);
        
        subsection++;
      }
    }
  }
  
  // fetch all recs where key=value and then emit them as itemName entry(s)
  private void emitItem(CffWriter dout, String key, String value, String itemName) throws IOException, RlindaExecException, RlindaParseException, SQLException
  {
    // entry id(s) where key=value
    List<Long> eids = _ritdbReader.fetchEidsFrom(key, value);

    // a sanity check
    int cnt = eids.size();
    // More than one match only prints a warning; every match is still written, each under its own
    // header.
    if (cnt > 1)
      System.out.println("WARNING. "+eids.size()+" entries for emitItem "+key+"="+value+" (should only be one)");
    
    for(Long eid: eids)
    {
      dout.putItem(itemName, false);          // put the first line of this item

      OrderedMap omap = _ritdbReader.readOrderedMap(eid);   // get the entries
      
      emitOmap(dout, omap);
    }
  }

  // fetch all recs keyed to rec eid in eids and then emit them. 
  // eids is a list of entry ids with same values for all pushdown fields
  private void emitPushdownItem(CffWriter dout, List<Long> eids) throws SQLException, IOException
  {
    String lastType = "";
    boolean wroteItem = false;
    int cnt = (eids==null? 0 : eids.size());
    for(int i=0;i<cnt;i++)
    {
      OrderedMap omap = _ritdbReader.readOrderedMap(eids.get(i));
      
      String itemType = omap.getValueAsString("ENTITY_TYPE");
      if (itemType == null) {
        System.out.println("WARNING: NULL Entity type for: "+omap);
        itemType = "UNKNOWN";
      }

      // Consecutive entities of one type share one pushdown header, and END closes each group
      // before the next header and after the last; e.g. types X, X, Y give X, r1, r2, END, Y, r3,
      // END. A null or empty list writes nothing.
      if (! lastType.equals(itemType))
      {
        if (wroteItem)     // first pushdown item? don't need end after that
          dout.putItem("END");

        dout.putItem(itemType, true);
        lastType = itemType;
        wroteItem = true;
      }
      
      emitOmap(dout, omap);
    }
    
    if (wroteItem)
      dout.putItem("END");
  }
  
  private static void showUsage()
  {
    System.out.println("USAGE:");
    System.out.println("  java TestplanRitdbToCff -cff <cff filename> -ritdb <RITdb name>");
    System.out.println("");
    
    // Exits with status 1, so a missing name ends the program before any file is opened.
    System.exit(1);
  }
  
  public static void main(String[] args)
  {
    DecimalFormat decimalFormat = new DecimalFormat("0.0");
    String cmd;

    String cffName = null;
    String dbName = null;
    
    int argsCnt = args.length;
    for (int i = 0; i < argsCnt;)
    {
      // Any argument containing "cff" (case-insensitive) takes the next argument as the CFF file
      // name, and any containing "ritdb" takes the next as the database name; "cff" is tested
      // first and other arguments are skipped. An option with no following value leaves its name
      // null, which brings up the usage message.
      cmd = args[i++].toLowerCase();
      
      if (cmd.indexOf("cff") >= 0)
      {
        cffName = (i < argsCnt ? args[i++] : null);
      }
      else if (cmd.indexOf("ritdb") >= 0)
      {
        dbName = (i < argsCnt ? args[i++] : null);
      }
    }
    System.out.println("cff file=["+cffName+"]");
    System.out.println("RITdb name=["+dbName+"]");
    
    if (dbName == null || cffName == null)
      showUsage();

    
    Emit.out("Reading Testplan from database...");
    
    long t0 = System.currentTimeMillis();

    CffWriter dout = null;
    Connection connection = null;
    boolean failed = false;
    try
    {
      dout = new CffWriter(new FileWriter(cffName));

      connection = DbaseUtil.doConnectToSqlite(dbName, true);

      // Passing true drops the bookkeeping keys from every written item.
      Testplan_RitdbToCff ritdbToCff = new Testplan_RitdbToCff(connection, true);

      ritdbToCff.emitAsCff(dout);
    }

    catch (Exception e)
    {
      e.printStackTrace();
      failed = true;
    }
    finally
    {
      // Each close has its own catch-all, so a failed close, or a writer that was never created,
      // does not stop the connection from being closed.
      try { dout.close(); } catch (Exception e) {}
      try { if (connection != null) connection.close(); } catch (SQLException e) {}
    }
    // Any failure exits with status 1 after both closes; the elapsed time is reported only on
    // success.
    if (failed)
      System.exit(1);

    long t1 = System.currentTimeMillis();

    // Milliseconds become seconds, e.g. 2345 ms gives 2.345, printed as "2.3" by the one-decimal
    // format.
    double deltaT = (t1 - t0) / 1000.0;
    Emit.out("Testplan converted ("+decimalFormat.format(deltaT) +" sec)");
  }  
}
