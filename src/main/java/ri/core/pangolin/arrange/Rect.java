package ri.core.pangolin.arrange;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;

import ri.core.pangolin.gui.ChgrButn;

/** Simple and lightweight wrapper class for rectangles.
 * <P>Useful in layout algorithms that operate on spatial parameters without needing to know anything else about
 * the components being laid out.
 * 
 */
public class Rect
{
   /**
    * Rects built from components are 5 px wider and taller than the component, which keeps a small
    * gap when overlaps are removed. A 100x30 button becomes a 105x35 rect.
    */
   private static int   extraWidth  = 5;
   private static int   extraHeight = 5;
   
   public int x = 0;
   public int y = 0;
   public int width = 0;
   public int height = 0;
   
   public Rect()
   { // do nothing
   }
   
   public Rect(int xloc, int yloc, int wid, int ht)
   {
      x = xloc;
      y = yloc;
      width = wid;
      height = ht;
   }
   
   /** Tests for whether the given rectangle overlaps this one.
 */
   public boolean overlaps(Rect r)
   {
      // Comparisons are strict, so rects that only touch do not overlap. x=0 with width 10 and
      // x=10 do not overlap.
      if ((x               < (r.x + r.width))
      &&  ((x + width)     > r.x)
      &&  (y               < (r.y + r.height))
      &&  ((y + height)    > r.y))
         return(true);
      
      return(false);
   }
   
    /** Tests merely for an overlap in the X direction.
     */
    public boolean xtest(Rect r)
    {
     if ((x < (r.x + r.width))
     && ((x + width) > r.x))
        return(true);
     else
        return(false);
    }
    


   /** Tests merely for an overlap in the Y direction.
     */
    public boolean ytest(Rect r)
    {
     if (y < (r.y + r.height)
     && (y + height > r.y))
        return(true);
     else
        return(false);
    }
    

   /** Returns the point that is the center of the rectangle.
    */
   public Point center()
   {
      // Integer halving truncates: a width of 5 puts the centre 2 px from the left edge.
      return(new Point(x + width / 2, y + height / 2));
   }


   
   /** Returns the center of all rectangles in the given list.
    */
   public static Point centerOf(Rect[] rects)
   {
      // Needs at least one rect; an empty array throws ArrayIndexOutOfBoundsException. The result
      // is the centre of the bounding box, not an average of centres. Rects spanning x 0..10 and
      // 30..50 give x=25.
      Rect r0 = rects[0];
      int  xmin = r0.x;
      int  xmax = r0.x;
      int  ymin = r0.y;
      int  ymax = r0.y;
      
      for (Rect r : rects)
      {
         if (r.x < xmin)
            xmin = r.x;
         if ((r.x + r.width) > xmax)
            xmax = r.x + r.width;
         
         if (r.y < ymin)
            ymin = r.y;
         if ((r.y + r.height) > ymax)
            ymax = r.y + r.height;
      }
      
      return(new Point((xmax + xmin) / 2, (ymax + ymin) / 2));
   }
   

   
   /** Gives the angle between the two points as radians of rotation.
    * <P>Calculation is from the positive x axis; in screen coordinates (y down), CW is +.
    */
   public static double angle(Point p1, Point p2)
   {
      // atan2 returns a value from -π to π, and 0 for two equal points.
      return(Math.atan2(p2.y - p1.y, p2.x - p1.x));
   }



   /** Gives the distance between two points.
    */
   public static double distance(Point p1, Point p2)
   {
      double x  = p2.x - p1.x;
      double y  = p2.y - p1.y;
      return(Math.sqrt((x * x) + (y * y)));
   }



   /** Constructs a list of rects to correspond with the given list of components.
    * <P>The result array will contain one Rect for each Component in the input array.
    * <P>This utility method is used by LayoutEngine to prepare the Rects
    * for an algorithm's setupFrom().
    * <P>If rects supplied on entry is null or a different length from the number of Components,
    * array will be allocated and returned as new. Otherwise the same array is returned, with its entries replaced.
    */
   public static Rect[] makeListFrom(Component[] comps, Rect[] rects)
   {
      // A null comps array gives an empty result.
      int clen = (comps == null) ? 0 : comps.length;
      int rlen = (rects == null) ? 0 : rects.length;
      // A same-length array is reused but filled with new Rect objects, so Rects held from an
      // earlier call are not updated.
      if (rlen != clen)
         rects = new Rect[clen];
      
      Component c;
      for (int i = 0 ; i < clen ; i++)
      {
         c  = comps[i];
         rects[i] = new Rect(c.getX(), c.getY(), c.getWidth() + extraWidth, c.getHeight() + extraHeight);
      }
      
      return(rects);
   }

	/** Fills an ArrayList with rects for the given list of components.
	 * <P>When recursive is true, for each ChgrButn, this method verifies whether it has child ChgrButns, and if so, adds one Rect per child also.
	 * <P>It is the caller's responsibility to empty the list prior to use, if needed.
	 */
	public static void fillListFrom(Component[] comps, ArrayList<Rect> list, boolean recursive)
	{
		// Depth first: each button's descendants follow it in the list, before the next component.
		int clen = (comps == null) ? 0 : comps.length;
		for (int i = 0 ; i < clen ; i++)
		{
			Component c  = comps[i];
			list.add(new Rect(c.getX(), c.getY(), c.getWidth() + extraWidth, c.getHeight() + extraHeight));

			if (recursive && c instanceof ChgrButn)
			{
				ChgrButn butn = (ChgrButn)c;
				ArrayList<ChgrButn> children = butn.getButnChildren();
				fillListFrom(children, list, recursive);
			}
		}
	}
	

	/** Fills an ArrayList with rects for the given list of ChgrButns.
	 * <P>When recursive is true, for each ChgrButn, this method verifies whether it has child ChgrButns, and if so, adds one Rect per child also.
	 * <P>It is the caller's responsibility to empty the list prior to use, if needed.
	 */
	public static void fillListFrom(ArrayList<ChgrButn> butns, ArrayList<Rect> list, boolean recursive)
	{
		// A button with no children list adds nothing here.
		if (butns == null)
			return;
		
		for (ChgrButn c : butns)
		{
			list.add(new Rect(c.getX(), c.getY(), c.getWidth() + extraWidth, c.getHeight() + extraHeight));

			ArrayList<ChgrButn> children = c.getButnChildren();
			if (recursive)
				fillListFrom(children, list, recursive);
		}
	}
	
	
	/** Updates the x-y locations of components from the given list of Rects.
    * <P>This utility method is used by clients of LayoutEngine to install updated x-y locations 
    * back onto the panel interface components.
    * <P>Width and height are neither read nor written.
    * <P>It is assumed that the same sequence of components is passed out as the sequence passed in.
    */
   public static void updateComponentsFrom(Component[] comps, Rect[] rects)
   {
      // The count comes from rects, so comps must have at least as many entries or
      // ArrayIndexOutOfBoundsException is thrown. Only location is written.
      int cnt = (rects == null) ? 0 : rects.length;
      Rect r;
      Component c;
      for (int i = 0 ; i < cnt ; i++)
      {
         r = rects[i];
         c = comps[i];
         
         c.setLocation(r.x, r.y);
      }
   }


}
