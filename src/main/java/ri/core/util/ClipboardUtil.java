package ri.core.util;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

/**
 * Text to and from a clipboard (null = the system clipboard).
 */
public class ClipboardUtil
{
  /** The clipboard's text, or null when it holds none or cannot be read. */
  public static String getClipboardAsString(Clipboard clip)
  {
    try
    {
      if (clip == null)
      {
        if (GraphicsEnvironment.isHeadless())
        {
          return null;
        }
        clip = Toolkit.getDefaultToolkit().getSystemClipboard();
      }
      if (!clip.isDataFlavorAvailable(DataFlavor.stringFlavor))
      {
        return null;
      }
      return (String)clip.getData(DataFlavor.stringFlavor);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static void putToClipboard(String s)
  {
    if (GraphicsEnvironment.isHeadless())
    {
      return;
    }
    StringSelection sel = new StringSelection(s);
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
  }
}
