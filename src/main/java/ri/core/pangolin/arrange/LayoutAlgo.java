package ri.core.pangolin.arrange;

/** Base class for layout algorithms.
 * <P>Concept&#58; the layout engine works only with a list of rectangles.
The sequence of activities is as follows...
</P><OL>
<LI>construct an instance</LI>
<LI>call setupFrom(list-of-Rect), if the algorithm uses rectangles</LI>
<LI>call initForLayout()</LI>
<LI>call oneStep()</LI>
<LI>repeat oneStep() until completed()==true</LI>
</OL>
*/
public abstract class LayoutAlgo
{
   /**
    * Null until setupFrom() runs, so an algorithm that uses rectangles must not be initialized or
    * stepped before that.
    */
   protected Rect[]  _rects        = null;
   /**
    * This is the only exit of LayoutEngine's step loop. A subclass that never sets it keeps
    * stepping until aborted.
    */
   protected boolean _isDone       = false;

   
   protected LayoutAlgo() 
   { // do nothing
   }

   /** Selects/creates the subset of Rects that this algorithm will operate on.
    * <P>The default implementation sets a member var to whatever list is passed in.
    * Subclasses may do a more elaborate calculation, for example extracting a subset from the 
    * list that was passed in.
    */
   public void setupFrom(Rect[] rects)
   {
      // Keeps the caller's array itself, not a copy, so the algorithm edits the same Rect objects
      // the engine later writes back.
      _rects = rects;
   }
   
   /** Do whatever is needed to initialize the engine, e.g. make internal data structure for fixed coordinates,
    * set parameters in moving coordinates, etc.
    */
   public void initForLayout() 
   { // do nothing unless overridden
   }
   
   /** Do one iteration. */
   abstract public void oneStep();
   
   
   /** Tests completion status. 
    * Subclasses should set the _isDone member as appropriate.
     */
   public boolean completed()
   {
      return(_isDone);
   }

   /**
    * Tells the caller whether to ignore any rectangles returned by a call to getRects().
    * <P>Default implementation returns true.
    * Subclasses that don't use the list of rectangles should override .
     */
   public boolean usesRects() { return(true); }

   /** Access the list of rectangles that was constructed by this algorithm.
    * If the subclass returned false from a call to usesRects(), subclass may choose to return null.
     */
   public Rect[] getRects() { return(_rects); }

}
