/*
 * Shows a PangoTester in a 500x600 frame holding a single TesterPanel, titled with the tester's
 * name when it has one. main first tries a local guru hookup and falls back to a remote one. It
 * then lets the user choose a tester and opens it as a standalone window.
 */
package ri.core.pangolin;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import ri.core.guru.GuruAccess;
import ri.core.guru.GuruMgr;
import ri.core.pangolin.gui.TesterPanel;
import ri.core.pangolin.model.PangoTester;

public class PangoTesterGui
extends JFrame
{
   private boolean             _standaloneApp = true;
   private TesterPanel         _testerPanel = null;
   
   public PangoTesterGui(boolean standaloneApp, PangoTester tester)
   {
      _standaloneApp = standaloneApp;
      
      // Enabling window events is what routes the close request through processWindowEvent below.
      this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);

      _testerPanel = new TesterPanel(tester);
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(_testerPanel, BorderLayout.CENTER);
      
      if (tester != null)
      {
         String nm = tester.getName();
         if (nm != null)
         {
            setTitle(nm);
         }
      }
      
      this.setSize(500,600);
      
      this.validate();
   }

   protected void processWindowEvent(WindowEvent e) 
   {
      super.processWindowEvent(e);

      // Only a standalone app exits the VM on close; an embedded frame keeps JFrame's default
      // close handling.
      if (e.getID() == WindowEvent.WINDOW_CLOSING) 
      {
         if (_standaloneApp)
            System.exit(0);
      }
   }

   public static void main(String[] args) 
   {
         GuruMgr guru = GuruAccess.localHookup(true);
         if (guru == null)
         {
            // A failed remote connection is ignored, so the tester chooser still runs without a
            // guru.
            try {
               GuruAccess.instance("192.168.1.143");
            } catch (Exception ex) { }
         }

         PangoTester tester 
               = PangoTester.chooser(null);
         if (tester != null)
            new PangoTesterGui(true, tester).setVisible(true);
   }

}
