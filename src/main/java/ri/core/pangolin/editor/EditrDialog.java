/*
 * Modal dialog that hosts whichever editor component an Editr_ hands it, with Clear, OK and Cancel
 * buttons beneath it. setEditr swaps the hosted component, and setOwner records the editor so that
 * Clear can reset its value holder. Showing the dialog marks it cancelled and focuses the editor.
 * Because the dialog is modal, setVisible(true) blocks until OK or Cancel hides it, after which
 * checkCancelled reports false only if OK was pressed.
 */
package ri.core.pangolin.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class EditrDialog extends JDialog {
   private JPanel _pnl = new JPanel();
   /**
    * True unless the last showing ended with OK; closing the dialog any other way leaves it true.
    */
   private boolean _cancelled = true;
   private Component _editr;
   /**
    * Must be set through setOwner before Clear is used, because doClear reads its value holder.
    */
   private Editr_ _owner = null;
   
   public EditrDialog() {
      // No owner frame and an empty title; the title is set for each use.
      super((Frame)null, "", true);
      guiInit();
      // Sizes the dialog to the buttons before any editor is added; setupEditor packs again after
      // setEditr.
      pack();
   }
   
  	//=============================================================================
  	//  Methods for gui init
  	//=============================================================================
  	void guiInit() { 
      JButton butnClear = new JButton("Clear");
      JButton butnOk = new JButton("OK");
      JButton butnApply = new JButton("Apply");
      JButton butnCancel = new JButton("Cancel");
      //--------------------------
      //Layout gui
      JPanel pnlS = new JPanel();
      pnlS.add(butnClear,null);
      pnlS.add(butnOk,null);
      pnlS.add(butnCancel,null);
      
      //Stick them together
      _pnl.setLayout(new BorderLayout());
      _pnl.setBorder(BorderFactory.createEtchedBorder());
      this.getContentPane().add(_pnl, BorderLayout.CENTER);
      this.getContentPane().add(pnlS, BorderLayout.SOUTH);
      //Instrument listeners
      butnClear.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) { doClear(); 
                                                    }});
      butnOk.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) { doOk(); 
                                                    }});
      butnApply.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) { doApply(); 
                                                    }});
      butnCancel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) { doCancel(); 
                                                    }});
	}
  	   
   ///////////////////////////////////////////////////////////////////////////////////
   //  API methods
   ///////////////////////////////////////////////////////////////////////////////////
   public boolean checkCancelled() {return _cancelled;}
   
   ///////////////////////////////////////////////////////////////////////////////////
   //  Gui action handlers
   ///////////////////////////////////////////////////////////////////////////////////
   void doCancel() { _cancelled = true; this.setVisible(false);}
   /**
    * Empties the owner's value without closing, so OK or Cancel still decides the outcome.
    */
   void doClear() { _owner.getValueHolder().setValue(""); }
   void doOk() { _cancelled = false; this.setVisible(false); }
   void doApply() {}
   
   public void setEditr(Component editr) {
      // Only one editor component is shown at a time, so the previous one is removed first.
      _pnl.removeAll();
      _pnl.add(editr, BorderLayout.CENTER);
      _editr = editr;
   }
   
   public void setOwner(Editr_ owner) {_owner = owner;}
   
   ///////////////////////////////////////////////////////////////////////////////////
   //  Overriding methods
   ///////////////////////////////////////////////////////////////////////////////////
   public void setVisible(boolean visible) {
      // Reset on each showing so that an earlier OK does not carry over into this result.
      if (visible) {
         _editr.requestFocus();
         _cancelled = true;
      }
      // For a modal dialog, this call blocks while showing until the dialog is hidden.
      super.setVisible(visible);
   }
   
   
}//endclass
