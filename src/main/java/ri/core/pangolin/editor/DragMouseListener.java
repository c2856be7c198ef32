/*
 * Moves a component by mouse drag inside a parent that places children at absolute pixel
 * positions, then records where it was dropped. A press stores the grab point within the
 * component; each drag adds the pointer's movement to the component's location, clamps the result
 * to the parent's insets and moves it there. Release stores the final location on the changer
 * through RiChgr and revalidates the surrounding containers. The listener must be registered for
 * both mouse and motion events so that drags can use the offset stored by the press.
 */
package ri.core.pangolin.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import ri.core.pangolin.model.RiChgr;

/**
 * Mouse adapter is used for the changers that are 'dropped'[positioned at absolute XY pixel location] 
 * with mouse onto the Stage's ChgrDisplayPane. 
 */
public class DragMouseListener extends MouseAdapter implements MouseMotionListener {
   /**
    * Container to repaint and revalidate; when null, only the component itself moves.
    */
   private Container _parentContainer = null;
   /**
    * Press point in the dragged component's own coordinates, so the part that was grabbed stays
    * under the pointer.
    */
   private Point relativePoint = new Point(0,0);

   
   public DragMouseListener(Container parent) {
      _parentContainer = parent;
   }
  	
   
   //=============================================================================
   // Methods implementing MouseMotionListener
   //=============================================================================
  	public void mouseDragged(MouseEvent e) { 
      Point newLoc = calcNewLocation(e);
      Component co = e.getComponent();
      Container parent = co.getParent();
      Dimension parentSz = parent.getSize();
      Insets    insets   = parent.getInsets(); // null layout rules
      
      // Keeps the left edge at least 10 pixels inside the inner right edge: with a width of 400
      // and a right inset of 5, x is capped at 385. The lower bound is checked afterwards, so it
      // wins when the parent is too narrow.
      if (newLoc.x > parentSz.width  - insets.right - 10) 
              newLoc.x = parentSz.width  - insets.right - 10;
      if (newLoc.x < insets.left) newLoc.x = insets.left;
      // Same rule vertically, against the bottom inset.
      if (newLoc.y > parentSz.height  - insets.bottom - 10) 
              newLoc.y = parentSz.height  - insets.bottom - 10;
      if (newLoc.y < insets.top) newLoc.y = insets.top;
      
      co.setLocation(newLoc);
      if (_parentContainer == null) return;
      _parentContainer.repaint();
   }
   public void mouseMoved(MouseEvent e) {}

   
   //=============================================================================
   // Methods implementing MouseListener
   //=============================================================================
   public void mousePressed(MouseEvent e) { 
      relativePoint = e.getPoint();
   }
   
   public void mouseReleased(MouseEvent e) { 
      Component co = e.getComponent();
      // The component's actual (clamped) location, stored on the changer.
      Point releaseLoc = co.getLocation();
      RiChgr.setPangoLocValFor(co, releaseLoc);
      if (_parentContainer == null) return;
      _parentContainer.invalidate();
      // Revalidates one level above the container when there is one, so the container's own size
      // and position are recomputed too.
      Container pparent = _parentContainer.getParent();
      if (pparent != null) {pparent.validate(); pparent.repaint();}
      else {_parentContainer.validate(); _parentContainer.repaint();}
   }

   private Point calcNewLocation(MouseEvent e) {
      Component co = e.getComponent();
      Point panelLoc = co.getLocation();
      Point compLoc = e.getPoint(); 
      // The pointer is relative to the component, so subtracting the press offset gives the
      // movement: at (100,50), pressed at (10,5) and dragged to (30,8), the result is (120,53).
      int newX = panelLoc.x + compLoc.x - relativePoint.x;
      int newY = panelLoc.y + compLoc.y - relativePoint.y;
      return new Point(newX, newY);
   }


}//endclass
