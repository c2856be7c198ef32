/*
 * Global flags that switch data loading, panel layout and debug output. They are public, static
 * and not final, so any code can change them at runtime, and later readers see the new value.
 */
package ri.core.pangolin;

public class SETTINGS
{
   public static boolean USE_RITDB                      = true;
   public static boolean READ_ENTIRE                    = false;
   
   public static boolean ALL_IN_MATH_PANEL              = false;
   public static boolean USE_SEQUENTIALS_PANEL          = true;
   public static boolean SEQUENTIALS_AS_TABLE           = true;
   public static boolean TESTPLAN_FLOW_LAYOUT           = false;
   public static boolean BEZIER_DATAFLOW_LINES          = false;
   public static boolean USE_TESTER_BUTTONS             = true;
   public static boolean VERBOSE_TESTER_LOADING         = false;
   public static boolean VERBOSE_CHGR_EDITORS           = false;
   public static boolean TREAT_ALL_AS_LOCKSTEP          = false;
   public static boolean DEBUG_SHOW_RAW_CONTENT         = false;
   public static String  DEBUG_GURU                     = "192.168.1.143";
   public static boolean AUTHENTICATION_DEBUG           = false;
   public static String  DEBUG_LOAD_TESTER              = null;
   /**
    * Holds several comma-separated key=value pairs in one string.
    */
   public static String  DEBUG_GURU_TESTPLAN            = "ri.sys.Title=Pangolin UHF12_I,ri.sys.ObjClass=RiTestplan,ri.sys.ObjFormat=cff";
}
