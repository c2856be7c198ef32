/*
 * For each entry with a ri.sys.Cid, builds a summary of that guru object and sends it, then sends
 * a gzp of the same object; all the work happens inside performSourceAction, so the finish hook
 * and getSourceStreamData do nothing. The summary starts with a GURUKEYS item holding the object's
 * key-value pairs, followed by the object's own items, with a metadata end marker inserted before
 * the first item that is not INFO, DESCRIPTION or PREREQS. The entry is tagged as copied only when
 * the summary send succeeds and the gzp step either succeeds or fails by exception.
 */
package ri.core.guruagent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.cff.CffWriter;
import ri.core.container.KeyValMap;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.GzpMaker;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guru.QuerySingle;
import ri.core.guru.StreamAndByteArray;
import ri.core.util.Csv;

//------------------------------------------------------------------------------
public class Source_RiPatchCopy extends Source_
// This class, for a given single CID, reads in the sets of guru keys and the ripatch
// data, writes them out as one summary file and also sends out a gzp of the object.
//------------------------------------------------------------------------------
{
  //-----------------------
  private ArrayList<KeyValMap>  _sourceList = new ArrayList<KeyValMap>();
  //-----------------------

  //---------------------------------------------------------------
  public Source_RiPatchCopy(GuruAgentFunction parent, CffReader din) throws IOException
  //---------------------------------------------------------------
  {
    super(parent, din);
  }


  //--------------------------------------
  protected void startSourceActions()
  //--------------------------------------
  {
    _sourceList.clear();
  }
  
  
  //--------------------------------------
  protected void performSourceAction(KeyValMap kvm) throws GuruException
  //--------------------------------------
  {
    GuruMgr guru = getGuru();
    // Without a guru connection the entry is skipped without logging.
    if (guru == null)  return;
    String cid = kvm.getValFor("ri.sys.Cid");
    if (cid == null)
    {
      log(2, "RiPatch Copy: No cid found in [" + kvm + "]. Ignoring...");
      return;
    }
    createEmitNotesSummaryFile(guru, kvm, cid);
  }



  //--------------------------------------
  protected void finishSourceActions() throws GuruException
  //--------------------------------------
  {
    // nothing to do here: action taken above
  }  

  
  //--------------------------------------
  protected StreamAndByteArray getSourceStreamData()
  //--------------------------------------
  {
    return null; // an action was already done in the method performSourceAction(KeyValMap kvm)  
  }

  
  //---------------------------------------------------------
  protected String getSourceDescription()
  //---------------------------------------------------------
  {
    return "RiPatchCopy";
  }


  //------------------------------------------------------
  protected void addInNeededKeys(List<String> keys)
  //------------------------------------------------------
  {
    // nothing to do
  }
  
  
  //-----------------------------------------------------------------------
  private void createEmitNotesSummaryFile(GuruMgr guru, KeyValMap kvm, String cid)
      throws GuruException
  //-----------------------------------------------------------------------
  {
    // Reads the object three ways: its raw bytes as a CFF stream, its key names, and the values
    // for those keys.
    Query query = new QuerySingle(cid);
    // get the bytes into the CffReader
    CffReader din = new CffReader(new InputStreamReader(new ByteArrayInputStream(guru.objRetrieve(query))));
    // get the guru keys
    List keys = guru.keysQuery(query);
    // convert to k-v pairs
    KvqList kvq = guru.keyValuesQuery(query, keys);
    // Only the first key-value row is used.
    KeyValMap kvmKeys = (kvq.size() > 0) ? kvq.get(0) : null;
    //
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    CffWriter dout = new CffWriter(baos);
    boolean isOk = true;
    int len = (kvmKeys == null) ? 0 : kvmKeys.size();
    // An object without key values is still written out, but it is neither sent nor tagged.
    if (len == 0)
      isOk = false;
    try
    {
      dout.putItem("GURUKEYS");
      // now write the keys out
      String[] sa = (kvmKeys == null) ? new String[0] : Csv.toArray(kvmKeys.toStringAbbrev(true));
      for (int i = 0; i < len; i++)
        dout.putLine(sa[i]);
    }
    catch (IOException e)
    {
      log(2, "RiPatch Copy: Error writing out guru keys for [" + kvm + "]: " + e.getMessage());
      isOk = false;
    }
    boolean placedMetadataEndMarker = false;
    try
    {
      // The object's first item is copied as an item; later item names are written out by hand as
      // ':' lines.
      String item = din.getNextItem();
      dout.putItem(item);
      boolean done = false;
      String s;
      while (din.ready() && (!done))
      {
        s = din.getNextLineAsString();
        // A null line marks the end of the current item, so the next item name is read; a null
        // name ends the copy.
        if (s == null)
        {
          s = din.getNextItem();
          if (s == null)
          {
            done = true;
            continue;
          }
          // The marker is written once, before the first item outside INFO, DESCRIPTION and
          // PREREQS. If every item is one of those, no marker is written.
          if (!placedMetadataEndMarker)
          {
            if ((s != null) && !s.equalsIgnoreCase("INFO") && !s.equalsIgnoreCase("DESCRIPTION") && !s.equalsIgnoreCase("PREREQS"))
            {
              dout.write("$$$END_METADATA$$$\n");
              placedMetadataEndMarker = true;
            }
          }
          dout.write(':');
          dout.write(s);
          dout.write("\n");
        }
        else
        {
          dout.write(s);
          dout.write("\n");
        }
      }
    }
    catch (IOException e)
    {
      log(2, "RiPatch Copy: Error writing out guru object for [" + kvm + "]: " + e.getMessage());
      isOk = false;
    }
    if (isOk)
    {
      // Failures while closing the writer are ignored.
      try { dout.close(); } catch (Exception e) { }
      byte[] ba = baos.toByteArray();
      if (sendOutTheData(ba, null, kvm))
      {
        GzpMaker gzm = null;
        try
        {
          gzm = new GzpMaker(getGuru(), "$temp$.gzp");
          gzm.fetchAndAppend(cid);
          byte[] byteData = gzm.finalizeAndFetchBytes();
          // The gzp is sent under the name "$<cid>.gzp$", the '$'-wrapped form that
          // NameParser.fixTempName strips; the result of this send decides tagging.
          isOk = sendOutTheData(byteData, null, new StringBuilder().append('$').append(cid).append(".gzp$").toString());
        }
        catch (Exception e)
        {
          log(1, "Unable to create a temporary gzp file on the local file system because: " + e.getMessage());
          // continue below: we were able to copy the CE data even if not the RiPatch CE
        }
        // isOk is still true here if the gzp step threw, so the entry is tagged on the summary
        // send alone.
        if (isOk)
        {
          tagSourceFilesAsSuccessfullyCopied(kvm);
        }
      }
      else
        log(2, "[" + kvm.toStringAbbrev(true) + "] not copied");
    }
    else
      log(2, "[" + kvm.toStringAbbrev(true) + "] Not Copied");
    return;
  }


}
