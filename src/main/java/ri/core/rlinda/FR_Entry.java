package ri.core.rlinda;

/*
 * struct holding the info needed for multiline rules parsed & compiled together:
 *   tupleName  -- just for info
 *   ruleNdx    -- which rule in this multiline rule set
 *   fldNdx     -- which fld in multiline rule
 */

public class FR_Entry
{
  public int fldNdx;
  public int ruleNdx;
  public String tupleName;
  
  /**
   * Arguments come in field, rule, tuple order, not the order of the class comment.
   */
  public FR_Entry(int f, int r, String t)
  {
    fldNdx = f;
    ruleNdx = r;
    tupleName = t;
  }
  
  @Override
  public String toString()
  {
    return "(T:"+tupleName+", F"+fldNdx+", R"+ruleNdx+")";   
  }
}
