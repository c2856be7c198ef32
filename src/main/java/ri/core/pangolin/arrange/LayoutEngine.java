package ri.core.pangolin.arrange;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ri.core.panel.Emit;

/** Base class for a thread that rearranges components.
 * <P>The thread is stepped through various algorithms sequentially.
*/
public class LayoutEngine
extends Thread
{
   /**
    * Algorithms run in insertion order, each looping until it completes before the next one
    * starts.
    */
   private ArrayList<LayoutAlgo>  _algos = new ArrayList<LayoutAlgo>();
   private LayoutAlgo             _currentAlgo = null;
   
   private JPanel                 _panel  = null;


   /**
    * These are volatile so values set from another thread are seen by the layout thread between
    * steps.
    */
   private volatile int           _msecDelay = 0;
   private volatile boolean       _updateEveryIter = false;
   private volatile boolean       _earlyAbort = false;
   

   /** Constructor. Must call addAlgo() to add at least one algorithm before use.
    */
   public LayoutEngine(JPanel panel)
   {
      super();

      _panel = panel;
   }

   
   /** Convenience constructor for single-algo usage.
    */
   public LayoutEngine(JPanel panel, LayoutAlgo algo)
   {
      super();
      _panel = panel;
      addAlgo(algo);
   }

   

   /** Set a delay in msec between invocations of algorithm's oneStep() method.
    * <P>May choose to run each algorithm in real-time (set delay to zero) or
    * slower (set a nonzero delay for visual tracking of the layout).
    * <P>Can't set individual delays. The delay is set to be constant across
    * all of the possible pipeline of algorithms.
    * <P>The value can be safely changed while the engine is running.
    */
   public void setDelay(int msecDelay)
   {
      _msecDelay = msecDelay;
   }

   
   
   /** Tells the engine whether to apply results to the panel after every iteration, 
    * or to wait until the algorithm has completed to update the panel's layout.
    * <P>Default is to only update after the algorithm completes.
    */
   public void updateEveryIteration(boolean b)
   {
      _updateEveryIter = b;
   }
   

   /** Flush all the algorithms previously added to the engine.
    */
   public void clearAlgos(LayoutAlgo algo)
   {
      _algos.clear();
   }
   
   /** Adds an algorithm to the pipeline.
    * <P>Only call this method after all threads stopped.
    */
   public void addAlgo(LayoutAlgo algo)
   {
      _algos.add(algo);
   }
   
   /** Tells the engine to stop ASAP, and to not process any remaining algorithms in the pipeline.
    */
   public void abort()
   {
      _earlyAbort = true;
   }

   
   /** Transfers the resulting coordinates into the panel.
    * <P>On the Swing thread the update is applied synchronously; from any other thread
    * it is queued with SwingUtilities.invokeLater().
    */
   private void updateResults()
   {
      // This is the algorithm's live array, not a copy. The queued task applies whatever values it
      // holds when it runs.
      final Rect[] rects = _currentAlgo.getRects();
      
      if (SwingUtilities.isEventDispatchThread())
      {
         // Components and rects are paired by index, so both must reflect the same panel order.
         Component[] comps                      = _panel.getComponents();
         Rect.updateComponentsFrom(comps, rects);
         _panel.invalidate();
         _panel.validate();
         _panel.repaint();
      }
      else
      {
         // Note: does not guarantee that results appear instantaneously.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               if (_currentAlgo.usesRects())
               {
                  Component[] comps                      = _panel.getComponents();
                  Rect.updateComponentsFrom(comps, rects);
               }
               _panel.invalidate();
               _panel.validate();
               _panel.repaint();
            }
         });
      }
   }

   
   public void run()
   {
      // The flag is reset at the start of each run, so an abort() made before run() begins has no
      // effect.
      _earlyAbort = false;
      
      for (LayoutAlgo algo : _algos)
      {
         if (_earlyAbort)
            break;
         _currentAlgo = algo;
         
         // ensure a non-null list of rects is prepared when this runs
         if (SwingUtilities.isEventDispatchThread())
         {
            Component[] comps = _panel.getComponents();
            if (_currentAlgo.usesRects())
               _currentAlgo.setupFrom(Rect.makeListFrom(comps, null));
         }
         else
         {
            try {
               // invokeAndWait blocks until the components are read on the Swing thread, so the
               // rects exist before initForLayout() runs.
               SwingUtilities.invokeAndWait(new Runnable()
               {
                  public void run()
                  {
                     Component[] comps = _panel.getComponents();
                     if (_currentAlgo.usesRects())
                        _currentAlgo.setupFrom(Rect.makeListFrom(comps, null));
                  }
               });
            }
            catch (Exception e)
            {
               // A failed setup is only logged; the algorithm still runs with whatever rects it
               // already had.
               Emit.out("Error setting up for layout: " + e);
            }
         }
         _currentAlgo.initForLayout();
         
         // oneStep() always runs at least once per algorithm, even if completed() would already be
         // true.
         do 
         {
            _currentAlgo.oneStep();
            
            if (_msecDelay > 0)
            {
               // An interrupt during the delay is ignored and stepping continues.
               try {Thread.sleep(_msecDelay);} catch (Exception e) {}
            }
            
            if (_updateEveryIter)
            {
               updateResults();
            }
         } while (!_currentAlgo.completed() && !_earlyAbort);
      }
      
      System.out.println("layout complete");

      // The final write-back uses only the last algorithm run, since _currentAlgo still points at
      // it.
      updateResults();
   }
   
}
