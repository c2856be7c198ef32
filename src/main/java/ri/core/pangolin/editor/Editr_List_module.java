/*
 * List editor whose entries serve as both label and value, so the stored value is exactly the text
 * shown; it writes itself as "List_module," followed by the entries.
 */
package ri.core.pangolin.editor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import ri.core.cff.CffWriter;

public class Editr_List_module extends Editr_List {

   /**
    * The superclass constructor calls the overriding initValueLists, so both lists become
    * ["-empty-"].
    */
   public Editr_List_module() {}
   
   public Editr_List_module(String text) {
      super(text);
   }
   
   public void initializeFrom(String[] params) {
      if (params == null) params = new String[] {"n/a"};
      // params[0] names the editor, so ["list_module","A","B"] gives views and values of [A, B].
      int len = params.length- 1;
      _viewList = new ArrayList<String>(len);
      _valList = new ArrayList<String>(len);
      //params[0] is the editor type and is skipped here
      //Each remaining entry is both view and value
      for (int i = 1; i < params.length; i++) {
         _viewList.add(params[i]);
         _valList.add(params[i]);
      }
   }
   
   protected void initValueLists(String[] params) {
      // Entries are not paired: each one is used once, so "A,B" makes both lists [A, B].
      if (params == null) params = new String[] {"n/a"};
      int len = params.length;
      _valList = new ArrayList<String>(len);
      _viewList = new ArrayList<String>(len);
      //Each entry is both view and value
      for (int i = 0; i < len; i++) {
         _viewList.add(params[i]);
         _valList.add(params[i]);
      }
   }
   
   public void writeSelf(CffWriter dout) throws IOException {
      dout.putLine(this.toString());
   }
   

   public String toString() {
      StringBuilder sb = new StringBuilder("List_module");
      //Write the entire list
      Iterator<String> iter = _viewList.iterator();
      while (iter.hasNext()) sb.append(',').append(iter.next().toString());
      return sb.toString();
   }
   
}
