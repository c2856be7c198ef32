package ri.core.panel.copypaste;

/** This class is used to paste objects from the clipboard into RI user panels,
based on the mouse hovering over the panel.

To use:
<ol>
 <li>Make a panel implementing {@link PasteFromClipboard}.
 <li>From the panel, call AutoPaster.instance().setTarget(this);
 <li>When a paste is requested, call AutoPaster.instance().getTarget(); which will either be your panel or null. If not null, call its {@link PasteFromClipboard#doPasteFromClipboard()} method to do a paste operation. This call may return null, or it may return an Object that should get handled in whatever way is appropriate to your application.
</ol>
*/
public class AutoPaster
{
   private static AutoPaster             _instance = null;
   
   private PasteFromClipboard            _target   = null;

   
   private AutoPaster()
   {
   }

   /**
    * Created lazily on the first call; every later call returns the same shared object.
    */
   public static AutoPaster instance()
   {
      if (_instance == null)
         _instance = new AutoPaster();
      
      return (_instance);
   }

   /**
    * Only one target is held. A later call replaces the earlier panel, and passing null clears it,
    * so getTarget() then returns null.
    */
   public void setTarget(PasteFromClipboard pnl)
   {
      _target = pnl;
   }
   
   public PasteFromClipboard getTarget()
   {
      return (_target);
   }

}
