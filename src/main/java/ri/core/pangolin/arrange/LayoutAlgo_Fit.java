package ri.core.pangolin.arrange;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Algorithm to contract the given rectangles to fit within a panel.
 * <P>Operates on a {@link Rect}.
 * <P>Keeps running until every rectangle lies within the right and bottom edges of the visible panel.
 */
public class LayoutAlgo_Fit
extends LayoutAlgo
{
   private JPanel                _panel = null;
   private Rectangle             _pnlSz = null;
   private Insets                _insets = null;

   private int       			   _pnlL = 0;
   private int       			   _pnlR = 0;
   private int       			   _pnlT = 0;
   private int       			   _pnlB = 0;

   
   public LayoutAlgo_Fit(JPanel panel)
   {
      super();
      _panel = panel;
      // The panel must not be null. Its visible size is read here and read again on every
      // completed() check.
      _pnlSz = _panel.getVisibleRect();
      _insets = _panel.getInsets();
   }

   

   public void initForLayout()
   {
   }


   
   public void oneStep()
   {
      int minX    = Integer.MAX_VALUE;
      int maxX    = Integer.MIN_VALUE;
      int minY    = Integer.MAX_VALUE;
      int maxY    = Integer.MIN_VALUE;

      // establish, from all rectangles, the overall extent of the region covered by them
      int coCount = 0;
      // Finds the bounding box of all rects: leftmost x, topmost y, and the far right and bottom
      // edges.
      for (Rect rect : _rects)
		{
      	coCount++;
			int xloc = rect.x;
			int yloc = rect.y;
			int wid = rect.width;
			int ht = rect.height;

			if (xloc             <  minX)
				minX = xloc;
			if (yloc             <  minY)
				minY = yloc;
			if (xloc + wid       >  maxX)
				maxX = xloc + wid;
			if (yloc + ht        >  maxY)
				maxY = yloc + ht;
		}
		
		// With no rectangles there is nothing to scale.
		if (coCount == 0)
			return;
		
		// get the actual visible panel dimensions, minus any insets around the panel.
      _pnlL = _insets.left;
      _pnlR = _pnlSz.width - _insets.right;
      _pnlT = _insets.top;
      _pnlB = _pnlSz.height - _insets.bottom;
		// Scale is the available size over the covered extent, capped at 1 so rects only ever
		// shrink toward the origin. For example, 400 px available over an 800 px extent gives 0.5.
		// A zero extent divides to infinity in double math and is then capped at 1.
		double fracX = Math.abs((double)(_pnlL - _pnlR) / (maxX - minX));
		double fracY = Math.abs((double)(_pnlB - _pnlT) / (maxY - minY));
      
      // Only x is shifted, by the gap between the scaled leftmost rect and the left inset. y is scaled
      // without a shift.
      int deltax = (int)Math.round(minX * Math.min(fracX, 1.0)) - _pnlL;
      if (fracX > 1.0)
         fracX = 1.0;
      if (fracY > 1.0)
         fracY = 1.0;
      
      // resize and install the scale factor onto every component
      for (Rect rect : _rects)
      {
         rect.x = (int)Math.round(rect.x * fracX) - deltax;    // this trims empty space off left edge
         rect.y = (int)Math.round(rect.y * fracY); 	// scaled only, no shift
      }
   }
   
   
   public boolean completed()
   {
      // The check runs later on the Swing thread, where the panel size is read. This call returns
      // the flag set by the previous check, so the engine may step once more after the rects
      // already fit.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            _pnlSz = _panel.getVisibleRect();
            _insets = _panel.getInsets();
            
            _pnlL = _insets.left;
            _pnlR = _pnlSz.width - _insets.right;
            _pnlT = _insets.top;
            _pnlB = _pnlSz.height - _insets.bottom;

            boolean done = true;
            for (Rect rect : _rects)
            {
               // Only the right and bottom edges are tested; rects past the left or top edge still
               // count as fitting.
               if (((rect.x + rect.width) > _pnlR)
               ||  ((rect.y + rect.height) > _pnlB))
               {
                  done = false;
                  break;
               }
            }
            
            _isDone = done;
         }
      });
      
      return(_isDone);
   }

}
