/*
 * Moves the components of a PanelMath directly rather than through Rects, which is why usesRects
 * is false. Each oneStep queues one phase on the Swing thread. Phase 2 puts every output button
 * just left of each input button whose tag matches it. Phase 3 stacks the remaining visible
 * components in a column to the right, and phase 4 marks the layout done. Because each phase is
 * queued, completed() may stay false for several engine iterations after a step is posted.
 */
package ri.core.pangolin.arrange;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import ri.core.pangolin.gui.ChgrButn;
import ri.core.pangolin.gui.ChgrButnInput;
import ri.core.pangolin.gui.ChgrButnOutput;
import ri.core.pangolin.gui.PanelMath;

public class LayoutAlgo_Arrange1
extends LayoutAlgo
{
   /**
    * The next phase to run, 1 to 4; any other value ends the layout with a warning.
    */
   private int                      phase = 1;
   /**
    * The phase that last ran, so a phase can do its one-time setup only on its first entry.
    */
   private int                      prevPhase = 0;
   private Component[]              matCoa;
   /**
    * Maps each top-left point already taken to the component placed there, so placeComponent can
    * push a newcomer down instead of stacking two components on one point.
    */
   private HashMap<Point, Component> placedLocations = new HashMap<Point, Component>();
   private ArrayList<Component>       notPlaced = new ArrayList<Component>();
   private Insets                   insets = null;
   /**
    * The right-most edge reached so far; phase 3 starts its column 10 px past it.
    */
   private int                      maxXpos = 0;


   public LayoutAlgo_Arrange1(PanelMath mathPanel)
   {
      super();
      
      // With a null panel the component array is empty and the insets are zero, so every phase
      // runs with nothing to move.
      if (mathPanel != null)
      {
         matCoa = mathPanel.getComponents();
         insets = mathPanel.getInsets();
      }
      if (matCoa == null)
         matCoa = new Component[0];
      if (insets == null)
         insets = new Insets(0,0,0,0);
   }


   
   /**
    * Must run before the first oneStep, since notPlaced starts empty and phase 3 would otherwise
    * place nothing.
    */
   public void initForLayout()
   {
      placedLocations.clear();
      notPlaced.clear();
      for (Component co : matCoa)
      {
         notPlaced.add(co);
      }
      phase = 1;
      prevPhase = 0;
   }


   public boolean usesRects() { return(false); }

   
   public void oneStep()
   {
      // Component moves are done on the Swing thread, so the step is only queued here. Each queued
      // runnable reads phase when it runs, not when it is posted.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            switch (phase)
            {
               case 1: doPhase1();  break;
               case 2: doPhase2();  break;
               case 3: doPhase3();  break;
               case 4: doPhase4();  break;
               default:
                  System.out.println("WARNING. Internal state machine error in " + getClass().getName());
                  _isDone = true;
                  break;
            }
         }
      });
   }
   

   /** Rough guess-step about the area needed.
    */
   private void doPhase1()
   {
      if (prevPhase != phase)
      {
         prevPhase = phase;
         maxXpos = 100;
      }
         phase = 2;
   }

   

   /** For each button with an output, find the buttons whose inputs carry the same tag
    * and move the output and input buttons to appropriate locations.
    */
   private void doPhase2()
   {
      if (prevPhase != phase)
      {
         prevPhase = phase;
         maxXpos = 200; // fills in maxxpos to be gap after intercons
      }

      Point newLoc = new Point(maxXpos + 10, insets.top);
      for (Component outCo : matCoa)
      {
         if (outCo instanceof ChgrButn)
         {
            ChgrButn outCbv = (ChgrButn)outCo;
            ChgrButnOutput cbo = outCbv.getChgrButnOutput();
            if (cbo != null)
            {
               String srcTag = cbo.getTag();
               for (Component inCo : matCoa)
               {
                  if (inCo != outCo)                          // don't compare a button with itself
                  {
                     if (inCo instanceof ChgrButn)
                     {
                        ChgrButn inCbv = (ChgrButn)inCo;
                        ArrayList<ChgrButnInput> list = inCbv.getChgrButnInputs(true);
                        if (list != null)
                        {
                           for (ChgrButnInput cbi : list)
                           {
                              String selTag = cbi.getTag();
                              if (srcTag.equals(selTag))
                              { // Place the output to left of the input
                                 Dimension coSz = outCo.getSize();
                                 
                                 // An input button is moved only the first time it matches. For an
                                 // output at (10,40) that is 80 wide, the input goes to (110,60):
                                 // x is 10+80+20 and y is 40+20.
                                 if (notPlaced.contains(inCo))
                                 {
                                    Point coPos = outCo.getLocation();
                                    Point loc = new java.awt.Point(coPos.x + coSz.width + 20, coPos.y + 20);

                                    loc = placeComponent(inCo, loc, placedLocations);
                                    notPlaced.remove(inCo);
                                    Dimension inCoSz = inCo.getSize();
                                    int rightEdge = loc.x + inCoSz.width;
                                    if (rightEdge > maxXpos)
                                       maxXpos = rightEdge;
                                 }
                                 
                                 Point incoLoc = inCo.getLocation();
                                 // The output then sits 5 px left of the input at the same y; with
                                 // the input at (110,60), an 80-wide output lands at (25,60).
                                 // Passing null skips the occupancy map, so outputs are not pushed
                                 // apart.
                                 newLoc = new Point(incoLoc.x - coSz.width - 5, incoLoc.y);
                                 newLoc = placeComponent(outCo, newLoc, null);
                                 notPlaced.remove(outCo); 
                                 newLoc.y += coSz.height + 20;
                                 int rightEdge = newLoc.x + coSz.width;
                                 if (rightEdge > maxXpos)
                                    maxXpos = rightEdge;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      
      phase = 3;
   }


   
   private void doPhase3()
   {
      if (prevPhase != phase)
      {
         prevPhase = phase;
      }
      
      Point newLoc = new Point(maxXpos + 10, insets.top);
      // Buttons placed in phase 2 were removed from notPlaced, so only unmatched components are
      // stacked here. Invisible ones keep their position.
      for (Component co : notPlaced)
      {
         if (co != null && co.isVisible())
         {
            // The returned Point is the same object stored as a map key, so it is copied before
            // its y is changed, keeping the key intact.
            newLoc = new Point(placeComponent(co, newLoc, placedLocations));
            newLoc.y += co.getSize().height + 20;
         }
      }
      
      phase = 4;
   }


   
   private void doPhase4()
   {
      if (prevPhase != phase)
      {
         prevPhase = phase;
      }

      _isDone = true;
   }


   
   private Point placeComponent(Component co, Point loc, HashMap<Point, Component> placedLocations)
   {
      if (placedLocations != null)
      {
         Component savedCo = null;
         // While a component already occupies loc, loc moves down by that component's height plus
         // 30. A 40-px-high occupant at (300,10) pushes the newcomer to (300,80). loc is changed
         // in place, so the caller's Point changes too.
         while ((savedCo = placedLocations.get(loc)) != null)
         {
            Dimension d = savedCo.getSize();
            loc.y += d.height + 30;
         }
         placedLocations.put(loc, co);
      }
      co.setLocation(loc);
      return(loc);
   }
}
