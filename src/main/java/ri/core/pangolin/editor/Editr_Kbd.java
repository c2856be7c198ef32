/*
 * Keypad editor in which a single GuiKbd_ instance is the component shown, the value holder and,
 * through its toString, the serialized text.
 */
package ri.core.pangolin.editor;

import java.awt.Component;
import java.io.IOException;

import ri.core.cff.CffWriter;

public class Editr_Kbd extends Editr_ {
   private GuiKbd_ _theKbd = null;
   
   public Editr_Kbd() {
     // Defaults to a numeric keypad.
     init(new GuiNumKbd2());
   }
   public Editr_Kbd(GuiKbd_ kbd) {
      init(kbd);
   }
   
   private void init(GuiKbd_ kbd) {
      _theKbd = kbd;
   }
   
   public void initializeFrom(String[] params) {
      if (params == null) return;
   }
   
   public void setInitialValue(String text) {
      _theKbd.setValue(text);
   }
   
   public Component getAwtComponent() {
      return _theKbd;    
   }
   
   public Editr_ getCopy() {
      // The copy wraps the same keypad instance, so the two editors share one component and one
      // value.
      return new Editr_Kbd(_theKbd);
   }
   
   public RiGetSetValue getValueHolder() {return _theKbd;}
      
   public void writeSelf(CffWriter dout) throws IOException {
      dout.putLine(this.toString());
   }
   
   public String toString() {
      return _theKbd.toString();
   }
   
}//endclass
