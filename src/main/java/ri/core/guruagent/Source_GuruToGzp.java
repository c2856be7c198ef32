package ri.core.guruagent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.container.KeyValMap;
import ri.core.guru.GuruException;
import ri.core.guru.GzpMaker;
import ri.core.guru.StreamAndByteArray;

//------------------------------------------------------------
public class Source_GuruToGzp extends Source_
// This object should lead to the creation of a gzp file (egal table of contents)
// composed of all the guru documents found by the implied QueryAnd.
//------------------------------------------------------------
{
  //---------
  private ArrayList<KeyValMap>  _sourceList = new ArrayList<KeyValMap>();
  //---------

  //---------------------------------------------------------------
  public Source_GuruToGzp(GuruAgentFunction parent, CffReader din) throws IOException
  //---------------------------------------------------------------
  {
    super(parent, din);
  }


  //--------------------------------------
  protected void startSourceActions()
  //--------------------------------------
  {
    // Cleared at the start of each run so that entries from an earlier run are not packed again.
    _sourceList.clear();
  }
  
  //--------------------------------------
  protected void performSourceAction(KeyValMap kvm) throws GuruException
  //--------------------------------------
  {
    // build up the items for the gzp file
    _sourceList.add(kvm);
  }  

  
  //--------------------------------------
  protected void finishSourceActions()
  //--------------------------------------
  {
    GzpMaker gzm = null;
    try
    {
      gzm = new GzpMaker(getGuru(), "$temp$.gzp");
    }
    catch (Exception e)
    {
      log(1, "Gzp agent was unable to create a temporary gzp file on the local file system because: " + e.getMessage());
      return;
    }
    // The first entry's key values are sent as the attributes of the whole gzp. A failed append
    // stops the run with nothing sent.
    int fileCount = _sourceList.size();
    KeyValMap kvm = null;
    KeyValMap kvmSumm = null;
    for (int i = 0; i < fileCount; i++)
    {
      // When stopped here, only the entries added so far go into the gzp.
      if (!_parent.keepGoing())  break;
      kvm = _sourceList.get(i);
      if (kvmSumm == null)  kvmSumm = kvm;
      log(2, i + ". gzp adding: [" + kvm.toStringAbbrev() + "]");
      try
      {
        gzm.fetchAndAppend(kvm);
      }
      catch (Exception e)
      {
        log(1, "gzp: Error adding: [" + kvm.toStringAbbrev() + "]. Stopped transfer.");
        return;
      }
    }
    // now finish the gzp file and fetch its bytes so we can transfer it.
    if (fileCount > 0)
    {
      byte[] byteData;
      byte[] guruAttributes = null;
      try
      {
        byteData = gzm.finalizeAndFetchBytes();
      }
      catch (Exception e)
      {
        byteData = null;
        log(1, "Gzp agent was unable to finish the gzp file because: " + e.getMessage() + ". The file was skipped over (not transferred).");
        return;
      }
      // A failure in finalizeAndFetchBytes is logged above and does not reach here.
      if (byteData == null)
      {
        log(1, "Warning. Gzp agent generated a gzp file containing no bytes. The file was skipped over (not transferred).");
        return;
      }
      // Still null when the loop stopped before the first entry, so an empty map is used.
      if (kvmSumm == null)  kvmSumm = new KeyValMap();
      log(2, "Transferring gzp File: [" + kvmSumm.toStringAbbrev() + "]");
      boolean itWorked = sendOutTheData(byteData, guruAttributes, kvmSumm);
      if (itWorked)
      {
        log(2, "Tagging Source Files as Copied");
        // Tagging stops as soon as keepGoing turns false.
        for (int index = 0; ((index < fileCount) && (_parent.keepGoing())); index++)
        {
          kvm = _sourceList.get(index);
          tagSourceFilesAsSuccessfullyCopied(kvm);
        }
      }
    }
  }


  //-----------------------------------------------------------------
  protected StreamAndByteArray getSourceStreamData() throws IOException
  // this method is not used
  // The Destination objects get the data they need from the individual
  // files located by the query, themselves
  //-----------------------------------------------------------------
  {
    // Always null. The gzp bytes are passed to sendOutTheData directly in finishSourceActions.
    byte[] guruAttributes = null;
    return null;
  }


  //---------------------------------------------------------
  protected String getSourceDescription()
  //---------------------------------------------------------
  {
    return "GzpCopy";
  }


  //------------------------------------------------------
  protected void addInNeededKeys(List<String> keys)
  //------------------------------------------------------
  {
    // nothing to do
  }

}
