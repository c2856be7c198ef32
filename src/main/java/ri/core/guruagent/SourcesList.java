/*
 * Holds the configured sources in insertion order. Each destination is routed to the first source
 * whose name matches the destination's source name, ignoring case.
 */
package ri.core.guruagent;

import java.util.ArrayList;

//---------------------------------------------------------------
public class SourcesList
//---------------------------------------------------------------
{
  private ArrayList<Source_> _list = new ArrayList<Source_>();


  //---------------------------------------------------------------
  public int getSourceCnt()
  //---------------------------------------------------------------
  {
    return _list.size();
  }


  //---------------------------------------------------------------
  public Source_ getSource(int i)
  //---------------------------------------------------------------
  {
    // An out-of-range index throws IndexOutOfBoundsException.
    return  _list.get(i);
  }


  //---------------------------------------------------------------
  public void addSource(Source_ fcs)
  //---------------------------------------------------------------
  {
    _list.add(fcs);
  }


  //---------------------------------------------------------------
  public void addDest(Destination fcd)
  //---------------------------------------------------------------
  {
    if (fcd == null) return;
    int cnt = getSourceCnt();
    // A null name on either side is compared as empty, so a destination with no source name goes
    // to the first unnamed source.
    String srcName = fcd.getSourceName();
    if (srcName == null) srcName = "";
    String nm = "";
    // Only the first match receives the destination. A destination with no match is logged at
    // level 2 and dropped.
    for (int i = 0; i < cnt; i++)
    {
      nm = getSource(i).getSourceName();
      if (nm == null) nm = "";
      if (nm.equalsIgnoreCase(srcName))
      {
        getSource(i).addDest(fcd);
        return;
      }
    }
    // can't find it!
    log(2,"WARNING: Unable to find a Source named [" + srcName + "] for Destination [" + fcd.getName() + "]. Destination Ignored");
  }


  //--------------------------------------------
  private void log(int level, String s)
  //--------------------------------------------
  {
    Logger.instance().out(level, s);
  }


  //---------------------------------------------------------------
  public String toString()
  //---------------------------------------------------------------
  {
    // One line per source, built from each source's toString.
    StringBuilder sb = new StringBuilder();
    int cnt = _list.size();
    for(int i=0; i<cnt; i++)
      sb.append(_list.get(i).toString()).append("\n");
    return sb.toString();
  }

}
