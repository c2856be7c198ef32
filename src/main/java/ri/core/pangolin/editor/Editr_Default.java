/*
 * Text-field editor that wraps one RiValueField, which serves as both the displayed component and
 * the value holder, and writes itself as "RiValueField," followed by the field's text.
 */
package ri.core.pangolin.editor;

import java.awt.Component;
import java.io.IOException;

import ri.core.cff.CffWriter;

public class Editr_Default extends Editr_ {
   private RiValueField _tfld = null;
   
   /**
    * Defaults to 12 columns.
    */
   public Editr_Default() {
      init(new RiValueField(12));
   }
   public Editr_Default(int cols) {
      init(new RiValueField(cols));
   }
   public Editr_Default(String text) {
      // Non-null text sets the width to its length, so "abc" gives 3 columns; null uses the
      // single-argument field constructor.
      if (text == null) init(new RiValueField(text));
      else init(new RiValueField(text, text.length()));
   }
   public Editr_Default(String text, int cols) {
      init(new RiValueField(text, cols));
   }
   
   private void init(RiValueField fld) {
      _tfld = fld;
   }
   
   /**
    * Takes no settings from the parameters.
    */
   public void initializeFrom(String[] params) {
      if (params == null) return;
   }
   
   public void setInitialValue(String text) {
      _tfld.setText(text);
   }
   
   public Component getAwtComponent() {
      return _tfld;    
   }
   
   public Editr_ getCopy() {
      // Builds a separate field with the same text and width, so editing the copy leaves this one
      // unchanged.
      return new Editr_Default(_tfld.getText(), _tfld.getColumns());
   }
   
   public RiGetSetValue getValueHolder() {return _tfld;}
   
   public void writeSelf(CffWriter dout) throws IOException {
      dout.putLine(this.toString());
   }
   
   public String toString() {
      return new StringBuilder("RiValueField,").append(_tfld.getText()).toString();
   }
   
}//endclass
