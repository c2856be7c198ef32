package ri.core.pangolin.editor;

import java.util.HashSet;

import ri.core.panel.Emit;
import ri.core.pangolin.SETTINGS;
import ri.core.pangolin.model.PangoTester;
import ri.core.pangolin.model.RiChgr;
import ri.core.util.StringManip;

/**
 * EditrFactry creates and initializes the needed editor for a Changer and
 * initializes it from the ChangerArgs String which was read from a CFF
 * 
 * The EditrFactry.create(...) method returns a Editr_.
 */
public class EditrFactry {
   private static String packageName = null;
   private static HashSet<String> _editTypes = new HashSet<String>();
   private static int _editTypesCnt = 0;
   
   //=================================================================================
   //  Ctor: private
   //=================================================================================
   private EditrFactry() {}
   
   
   //=================================================================================
   //  Return an Editr_ of the specified type
   //=================================================================================
   /**This method determines the correct editor name from the first entry in the 
    * CFF-defined 'changerArgs' variable. Then it calls makeNewEditor(..) to load
    * that editor by name and initialize it.*/
   public static Editr_ create(PangoTester tester, String params) {
      // Splits on ';' if present, otherwise on ','. Input with neither, such as the single word
      // "roller", is used whole; an empty one yields null. "list,Low,1" gives ["list","Low","1"]
      // and class Editr_List.
      if (params == null) params = "";
      String[] paramsArray = null;
      if (params.indexOf(';') >= 0) paramsArray = StringManip.toArray(params, ';');
      else if (params.indexOf(',') >= 0) paramsArray = StringManip.toArray(params, ',');
      else if (params.length() > 0) paramsArray = new String[] { params };
      if (paramsArray == null || paramsArray.length < 1) return null;
      Editr_ aEditr = null;
      
      //Create editor class name from the given initial parameter 
      String className = createEditorNameFrom(tester,paramsArray[0]);      
      
      //Trace messages ====>
      _editTypes.add(className);
      // The set only grows, so the list prints only when a new type name first appears.
      if (_editTypes.size() != _editTypesCnt) {
         _editTypesCnt = _editTypes.size();
         if (SETTINGS.VERBOSE_CHGR_EDITORS) {System.out.println(">>Editor types: " + _editTypes);}
      }
      //<==== Trace messages
      
      if (aEditr == null) aEditr = makeNewEditor(className, paramsArray);
      if (SETTINGS.VERBOSE_CHGR_EDITORS) if (aEditr != null) System.out.println("EDITOR: " + aEditr);
      
      return aEditr;
   }
   
   /**
    * Resolves the class in this package; it needs a public no-arg constructor. Any Exception or
    * Error is logged and null is returned.
    */
   public static Editr_ makeNewEditor(String className, String[] params) {
      Editr_ newEditr = null;
      try { 
         //get class instance
         String fullName = getPackageName() + "." + className;
         Class<?> editrClass = Class.forName(fullName);

         // create new instance and cast it
         newEditr = (Editr_) editrClass.getConstructor().newInstance();
         newEditr.initializeFrom(params);         
      } catch(Exception e) {
         Emit.out("Exception in EditrFactory. Unable to instantiate " + className + " because: " + e);
      } 
      catch (Error e) {
         Emit.out("Error in EditrFactory. Unable to instantiate " + className + " because: " + e);
         e.printStackTrace();
      }
      return newEditr;
   }
   
   public static Editr_ makeEditrFor(RiChgr changer) {
      //1st look for 'designer'  editor. If don't find it, make a default one. 
      Editr_ editor = changer.getEditr();
      // The changer's own editor is returned as is; a default is made only when it has none.
      if (editor != null) return editor;
      
      editor = new Editr_Default();
      return editor;
   }
   
   /**
    * First char upper, rest lower: "LIST_MODULE" gives "Editr_List_module". Null or empty gives
    * "Editr_Default".
    */
   private static String createEditorNameFrom(PangoTester tester, String input) {
      int len = (input == null) ? 0 : input.length();
      if (len == 0) return "Editr_Default";
      StringBuilder sb = new StringBuilder(input);
      //Set 0th char to Caps
      sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
      //Set all others to lower
      for (int i = 1; i < len; i++) {
         sb.setCharAt(i, Character.toLowerCase(sb.charAt(i)));
      }
      return "Editr_" + sb.toString();
   }
   
   /** return the name of the package of this class. */
   private static  String getPackageName() {
      // Computed once from this class's name, i.e. "ri.core.pangolin.editor", then reused.
      if (packageName == null) {
         try {
            String name = EditrFactry.class.getName();
            int pos = name.lastIndexOf('.');
            packageName = name.substring(0, pos);
         }
         catch (Exception e) {
            packageName = null; 
         }
      }
      return packageName;
   }

}//endclass
