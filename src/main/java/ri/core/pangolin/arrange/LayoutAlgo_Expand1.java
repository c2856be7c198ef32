package ri.core.pangolin.arrange;

import java.util.Arrays;

/** Algorithm to look for overlaps and jiggle them to remove the overlap.
 * <P>Operates on a {@link Rect}.
 * <P>Keeps running until no more overlaps exist.
 */
public class LayoutAlgo_Expand1
extends LayoutAlgo
{

   private Rect[] _sorted = null;

   /** Initializes by sorting the list on the LOC-X value.
    */
   public void initForLayout()
   {
      // Sorting makes index order match left-to-right order. _rects must already be set by
      // setupFrom(). A copy is sorted: _rects stays in component order for the engine.
      _sorted = _rects.clone();
      Arrays.sort(_sorted, new ComparatorLocX());
   }


   
   public void oneStep()
   {
      // Each step is one full pairwise pass, and the layout ends after the first pass that finds
      // no overlap.
      _isDone = !separateEm(_sorted);
   }
   
   
   
   private static boolean separateEm(Rect[] rects)
   {
      int sepDist = 5;        // how much separation to apply after shifting
      boolean gotOverlap = false;
      
      for (int i = 0 ; i < rects.length ; i++)
      {
         Rect rect1 = rects[i];
         for (int j = i + 1 ; j < rects.length ; j++)
         {
            Rect rect2 = rects[j];
            if (rect1.overlaps(rect2))
            {
               gotOverlap = true;
               // Shifts 5 px right and down per pass, so a pair overlapping by more than that
               // needs several passes. When x is equal, the later rect moves.
               if (rect1.x > rect2.x)         // shift the rightmost rect further right and down
               {
                  rect1.x += sepDist;
                  rect1.y += sepDist;
               }
               else
               {
                  rect2.x += sepDist;
                  rect2.y += sepDist;
               }
            }
         }
      }
      
      return(gotOverlap);
   }
}
