/*
 * Turns colour numbers and colour text into Colors through one shared, stateless instance. A
 * number indexes a fixed palette, and text is tried as digits, then as six-digit hex, then as the
 * name of a public static Color field, giving null when nothing fits.
 */
package ri.core.util;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Colour numbers 1..15 (as peers send them) and colour names to Colors; null = no colour.
 */
public class RiColor
{
  private static final RiColor INSTANCE = new RiColor();

  /**
   * Slot 0 is null so that numbers index directly, and the 16 slots make 1 to 15 valid.
   */
  private static final Color[] PALETTE =
  {
    null,
    Color.BLACK,
    Color.WHITE,
    Color.RED,
    Color.GREEN,
    Color.BLUE,
    Color.YELLOW,
    Color.CYAN,
    Color.MAGENTA,
    Color.GRAY,
    Color.DARK_GRAY,
    Color.LIGHT_GRAY,
    Color.ORANGE,
    Color.PINK,
    new Color(0, 128, 0),
    new Color(0, 0, 128),
  };

  private RiColor()
  {
  }

  public static RiColor instance()
  {
    return INSTANCE;
  }

  public Color getColor(int colorNumber)
  {
    if (colorNumber < 1 || colorNumber >= PALETTE.length)
    {
      return null;
    }
    return PALETTE[colorNumber];
  }

  /** A colour number, a java.awt.Color name (any case) or #RRGGBB / 0xRRGGBB; else null. */
  public Color getColor(String s)
  {
    if (s == null)
    {
      return null;
    }
    s = s.trim();
    if (s.length() == 0)
    {
      return null;
    }
    if (s.matches("\\d+"))
    {
      return getColor(Integer.parseInt(s));
    }
    if (s.matches("(#|0[xX])\\p{XDigit}{6}"))
    {
      // "#00FF80" skips one character and "0x00FF80" skips two, and the remaining hex gives an
      // opaque RGB colour.
      return new Color(Integer.parseInt(s.substring(s.charAt(0) == '#' ? 1 : 2), 16));
    }
    for (Field f : Color.class.getFields())
    {
      // Underscores are dropped and case is ignored, so "darkgray" and "DARK_GRAY" both match.
      if (f.getType() == Color.class && Modifier.isStatic(f.getModifiers())
          && f.getName().replace("_", "").equalsIgnoreCase(s.replace("_", "")))
      {
        try
        {
          return (Color)f.get(null);
        }
        catch (IllegalAccessException e)
        {
          return null;
        }
      }
    }
    return null;
  }
}
