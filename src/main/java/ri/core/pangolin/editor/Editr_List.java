/*
 * Choice-list editor that holds parallel view and value lists: entry i of the view list is shown
 * in the list box, and entry i of the value list is its stored value. The lists come from a
 * constructor's comma text or from initializeFrom. The box is built lazily from the view list on
 * first request, and toString writes the pairs back as "List,view,value,...".
 */
package ri.core.pangolin.editor;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import ri.core.cff.CffWriter;
import ri.core.panel.Emit;
import ri.core.util.Csv;

public class Editr_List extends Editr_ {
   /**
    * Indexed alike; the value list can be one shorter when the input had an odd count.
    */
   protected ArrayList<String> _valList, _viewList;
   private RiListBox<String> _jbox = null;
   
   public Editr_List() {
      init(new String[] {"-empty-"});
   }
   
   public Editr_List(String text) {
      init(new Csv(text).get());
   }
   
   private void init(String[] items) {
      initValueLists(items);
   }
   
   /**
    * Items alternate view then value from index 0: "Low,1,High,2" gives views [Low, High] and
    * values [1, 2], and a trailing odd item becomes a view with no value.
    */
   protected void initValueLists(String[] items) {
      if (items != null) {
         int len = items.length;
         _valList = new ArrayList<String>(len/2);
         _viewList = new ArrayList<String>(len/2);
         //Set view 1st, 3rd, 5th, etc
         //Set val 2nd, 4th, 6th, etc
         for (int i = 0; i < len; i+=2) {
            _viewList.add(items[i]);
            //Protect against odd number of entries in the list
            if (i+1 < len) _valList.add(items[i+1]);
         }
      }
      else {
         _valList = new ArrayList<String>();
         _viewList = new ArrayList<String>();
      }
   }
   
   public void initializeFrom(String[] params) {
      if (params == null) params = new String[] {"n/a"};
      // params[0] names the editor, so ["list","Low","1","High","2"] holds (5-1)/2 = 2 pairs.
      int len = (params.length- 1)/2;
      _viewList = new ArrayList<String>(len);
      _valList = new ArrayList<String>(len);
      //params[0] is the editor type and is skipped here
      //Set view 2nd, 4th, 6th, etc
      //Set val 3rd, 5th, 7th, etc
      try {
         for (int i = 1; i < params.length; i+=2) {
            _viewList.add(params[i]);
            _valList.add(params[i+1]);
         }
      } catch (ArrayIndexOutOfBoundsException e) {
         // With ["list","Low","1","High"], High is added as a view, then reading params[4] throws
         // and this message is printed, leaving High without a value.
         Emit.out("Error in EditrList.initialize(): Odd number of list arguments");
      }
   }
   
   public void setInitialValue(String text) {
      if (text == null) return;
      //Check it against the list values 
      try {
         // Values are matched before views, both ignoring case, so text equal to either one
         // selects that row.
         int len = _valList.size();
         for (int i = 0; i < len; i++) {
            String entry = _valList.get(i);
            if (text.equalsIgnoreCase(entry)) {_jbox.setSelectedIndex(i); return;}
         }
         len = _viewList.size();
         for (int i = 0; i < len; i++) {
            String entry = _viewList.get(i);
            if (text.equalsIgnoreCase(entry)) {_jbox.setSelectedIndex(i); return;}
         }
      } catch (Exception e) {}
      // Falls back to the first row when nothing matched or when matching threw.
      try{
         _jbox.setSelectedIndex(0);
      }
      catch (Exception e){}
   }
   
   public Component getAwtComponent() { return getEditThing(); }
   
   public Editr_ getCopy() {
      // The copy shares both lists with this editor but gets its own list box when it is first
      // asked for one.
      Editr_List copy = new Editr_List();
      copy._valList = _valList; 
      copy._viewList = _viewList;
      copy._jbox = null;
      return copy;
   }
   
   private RiListBox<String> getEditThing() {
      if (_jbox == null) {
         
         // Created on the first call to either getAwtComponent or getValueHolder, so both return
         // the same box.
         _jbox = new RiListBox<String>(_viewList);
         if (_jbox.getItemCount() > 0) _jbox.setSelectedIndex(0);
      }
      return _jbox;
   }
   
   public RiGetSetValue getValueHolder() { return getEditThing(); }
   
   public void writeSelf(CffWriter dout) throws IOException {
      dout.putLine(this.toString());
   }
   

   public String toString() {
      StringBuilder sb = new StringBuilder("List");
      //Write the entire list
      // viewList == 1st, 3rd, 5th, etc
      // valList = 2nd, 4th, 6th, etc
      Iterator<String> iter1 = _viewList.iterator();
      Iterator<String> iter2 = _valList.iterator();
      boolean done = false;
      // Each pass appends one view and then one value, and the loop stops after the first pass in
      // which either list runs out: views [Low, High] with values [1] give "List,Low,1,High".
      do {
         if (iter1.hasNext()) sb.append(',').append(iter1.next());
         else done = true;
         if (iter2.hasNext()) sb.append(',').append(iter2.next());
         else done = true;
      } while (!done);
      return sb.toString();
   }
   
   
   
   
}//endclass
