package ri.core.pangolin.editor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.IOException;

import javax.swing.JDialog;

import ri.core.cff.CffWriter;

/**Editors provide a universal mechanism to edit the value of the property bound to
 * the changer. Editors must be initialized with the constructor and then passed to
 * the associated changer.*/
public abstract class Editr_ {
   /**
    * One dialog for all editors, made on first construction. setupEditor swaps the editor into it,
    * so only one editor can be shown at once.
    */
   private static EditrDialog dialog = null;
   
  	/** dummy statement for compile-time ensurance that the following classes exist */
   public static Editr_[] editrDummy = new Editr_[] {
       new Editr_Default(), //Text field
       new Editr_Kbd(), //For numeric editing
       new Editr_List_module(), //list of modules only
       new Editr_List(),
       new Editr_Map(),
       new Editr_Range(),
       new Editr_Roller(),
   };

   
   public Editr_() {
      if (dialog == null) dialog = new EditrDialog();
      // Static init runs these constructors before the array is assigned, so the field keeps the
      // array until the next Editr_ is constructed.
      editrDummy = null; // GC it
   }
   ///////////////////////////////////////////////////////////////////////////////////
   //  Abstract methods to be implemented
   ///////////////////////////////////////////////////////////////////////////////////
   public abstract void initializeFrom(String[] params);
   public abstract void setInitialValue(String text);
   public abstract Component getAwtComponent();     
   public abstract Editr_ getCopy();
   public abstract RiGetSetValue getValueHolder();
   public abstract void writeSelf(CffWriter dout) throws IOException;
   
   ///////////////////////////////////////////////////////////////////////////////////
   //  Our methods: invoke the DLOG
   ///////////////////////////////////////////////////////////////////////////////////
   public void invokeEditor(String title, Point loc) {
      setupEditor(title, loc);
      // The dialog is modal, so this returns only after OK or Cancel; then read checkCancelled.
      dialog.setVisible(true); 
   }
   
   public void setupEditor(String title, Point loc) {
      dialog.setTitle(title);
      dialog.setEditr(this.getAwtComponent());
      dialog.setOwner(this);
      // Packed before positioning so its size is known for centering and clamping.
      dialog.pack();
      if (loc == null)
         loc = centerIt(dialog);
      else
         loc = checkLocation(dialog, loc);
      dialog.setLocation(loc);
   }
   
   public void setVisible(boolean visible) {
      dialog.setVisible(visible);
   }
   
   
   private Point centerIt(JDialog target) {
      //Compute location based on center of screen and size of dialog 
      Dimension scrnsize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension dsize = target.getSize();
      // Screen 1920x1080 with a 300x200 dialog gives (810,440).
      return new Point((scrnsize.width-dsize.width)/2,(scrnsize.height-dsize.height)/2);
   }

   public boolean checkCancelled() {
      return dialog.checkCancelled();
   }

   /**
    * Changes and returns the given Point. A 300 wide dialog at x=1800 on a 1920 screen moves to
    * 1620. A dialog wider than the screen can end at a negative x.
    */
   private Point checkLocation(JDialog target, Point pos) {
      //Given a desired location, make sure it will fit on the screen
      Dimension scrnsize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension dsize = target.getSize();
      if (pos.x + dsize.width > scrnsize.width)
         pos.x = scrnsize.width - dsize.width;
      else if (pos.x < 0) pos.x = 0;
      if (pos.y + dsize.height > scrnsize.height)
         pos.y = scrnsize.height - dsize.height;
      else if (pos.y < 0) pos.y = 0;
      return pos;
   }
   
   
   
}//endclass
