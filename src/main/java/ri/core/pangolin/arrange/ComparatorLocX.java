/*
 * Orders Rects by ascending x alone, so two rects with equal x compare as 0 whatever their y.
 */
package ri.core.pangolin.arrange;

import java.util.Comparator;

public class ComparatorLocX
implements Comparator<Rect>
{
   public int compare(Rect c1, Rect c2)
   {
      int p1x = c1.x;
      int p2x = c2.x;
      if (p1x > p2x)
         return(1);
      else
      if (p1x < p2x)
         return(-1);
      else
         return(0);
   }
}
