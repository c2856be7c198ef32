/*
 * Choice editor backed by an OrderedMap of KeyValPair entries, each filed under its own key.
 * Entries come from a separated string in the constructor or from initializeFrom. The
 * RiListBox_map is built lazily from the map, and toString writes the stored entries back after
 * "MAP", separated by ';'.
 */
package ri.core.pangolin.editor;

import java.awt.Component;
import java.io.IOException;

import ri.core.cff.CffWriter;
import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;
import ri.core.util.StringManip;

public class Editr_Map extends Editr_ {
   private RiListBox_map _jbox = null;
   protected OrderedMap _list = null;
   
   public Editr_Map() {
      init( null);
   }
   
   public Editr_Map(String text) {
      // Semicolons take precedence over commas, and a separator counts only if its first
      // occurrence is past index 0; otherwise the whole text becomes a single entry.
      if (text == null) init(null);
      else if (text.indexOf(';') > 0) init(StringManip.toArray(text, ';'));
      else if (text.indexOf(',') > 0) init(StringManip.toArray(text, ','));
      else init(new String[] {text} );
   }
   
   private void init(String[] items) {
      initValueLists(items);
   }
   
   private RiListBox_map getEditThing() {
      if (_jbox == null) {
         _jbox = new RiListBox_map(_list);
         if (_jbox.getItemCount() > 0) _jbox.setSelectedIndex(0);
      }
      return _jbox;
   }
   
   /**
    * Adds to an existing map rather than replacing it, so repeated calls accumulate entries.
    */
   protected void initValueLists(String[] items) {
      int len = (items == null) ? 0 : items.length;
      if (_list == null) _list = new OrderedMap(false);
      for (int i = 0; i < len; i++) {
         KeyValPair kvp = new KeyValPair(items[i]);
         _list.put(kvp.getKey(), kvp);
      }
   }
   
   public void initializeFrom(String[] params) {
      int len = (params == null) ? 0 : params.length;
      if (_list == null) _list = new OrderedMap(false);
      // Starts at 1 because params[0] names the editor type.
      for (int i = 1; i < len; i++) {
         KeyValPair kvp = new KeyValPair(params[i]);
         _list.put(kvp.getKey(), kvp);
      }
   }
   
   public void setInitialValue(String text) {
      if (text == null) return;
      // Selects through the box directly, so getAwtComponent or getValueHolder must have created
      // the box first.
      _jbox.setSelectedKeyForValue(text);
   }
   
   public Component getAwtComponent() { return getEditThing(); }
   
   public Editr_ getCopy() {
      Editr_Map copy = new Editr_Map();
      // The copy shares this map; only the list box is rebuilt on demand.
      copy._list = _list;
      copy._jbox = null;
      return copy;
   }
   
   public RiGetSetValue getValueHolder() { return getEditThing(); }
   
   public void writeSelf(CffWriter dout) throws IOException {
      dout.putLine(this.toString());
   }
   
   public String toString() {
      StringBuilder sb = new StringBuilder("MAP");
      int len = _list.size();
      for (int i = 0; i < len; i++) {
         // Each entry in map order is prefixed by ';', so two entries give "MAP;" followed by the
         // first, then ";" and the second.
         sb.append(';').append(_list.getValueAt(i));
      }
      return sb.toString();
   }
}//endclass
