/*
 * Copies one guru object per entry. performSourceAction builds a single-object query from the
 * entry's ri.sys.Cid and hands the entry to sendOutTheData, and getSourceStreamData retrieves the
 * object named by the query it stored. The start and finish hooks do nothing, and an entry is
 * tagged as copied only when sending reports success.
 */
package ri.core.guruagent;

import java.io.IOException;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.container.KeyValMap;
import ri.core.guru.GuruException;
import ri.core.guru.Query;
import ri.core.guru.QuerySingle;
import ri.core.guru.StreamAndByteArray;

//---------------------------------------------------------------
public class Source_Copy extends Source_
//---------------------------------------------------------------
{
  /**
   * Query for the entry being handled. It is reset to null when an entry lacks a CID, so no
   * earlier object is returned for that entry.
   */
  private Query _sourceQuery = null;

  public Source_Copy(GuruAgentFunction parent, CffReader din) throws IOException
  {
    super(parent, din);
  }


  // nothing extra to do here
  //-----------------------------------------
  protected void startSourceActions()
  //-----------------------------------------
  {    
  }


  //-----------------------------------------
  protected void performSourceAction(KeyValMap kvm) throws GuruException
  //-----------------------------------------
  {
    String cidVal = kvm.getValFor("ri.sys.Cid");
    // An entry without a CID is logged at level 1 and skipped, not tagged.
    if (cidVal == null)
    {
      _sourceQuery = null;
      log(1, getSourceDescription() + ": No CID found for entry: [" + kvm.toStringAbbrev() + "] Aborted.");
      return;
    }
    _sourceQuery  = new QuerySingle(cidVal);
    // now we can give it out
    if (sendOutTheData(kvm))
      tagSourceFilesAsSuccessfullyCopied(kvm);
  }


  // nothing extra to do here
  //-----------------------------------------
  protected void finishSourceActions()
  //-----------------------------------------
  {    
  }


  //---------------------------------------------------------
  protected StreamAndByteArray getSourceStreamData() throws GuruException
  // retrieves the guru object for the current source query, if any
  //---------------------------------------------------------
  {
    // Returns null when the current entry had no CID.
    if(_sourceQuery != null)
      return getGuru().guruRetrieveAsStream(_sourceQuery);
    return null;
  }

  
  //---------------------------------------------------------
  protected String getSourceDescription()
  //---------------------------------------------------------
  {
    return "GuruAgentCopy";
  }
  
  
  //------------------------------------------------------
  protected void addInNeededKeys(List<String> keys) 
  //------------------------------------------------------
  {
    // nothing to do
  }

}
