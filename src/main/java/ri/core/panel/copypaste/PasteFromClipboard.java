package ri.core.panel.copypaste;

import java.awt.Point;

/** Interface for use with the {@link AutoPaster} feature.
*/
public interface PasteFromClipboard 
{
   /** Read from the clipboard, attempt to paste whatever is found to the panel.
    * @return an object that the autopaster can do something app specific for.
    */
   public Object doPasteFromClipboard();

   /** Read from the clipboard, attempt to paste whatever is found to the panel, where the point
    * indicates the location on the panel that the paste happened (mouse cursor).
    * @param pt location on the panel that the paste happened.
    */
   public Object doPasteFromClipboard(Point pt);

}
