package ri.core.util;

/**
 * Bytes to/from hex text, two digits per byte, no separators.
 */
public class RiHexString
{
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  public static String toHex(byte[] ba)
  {
    if (ba == null)
    {
      return "";
    }
    StringBuilder sb = new StringBuilder(ba.length * 2);
    for (int i = 0; i < ba.length; ++i)
    {
      sb.append(HEX[(ba[i] >> 4) & 0x0f]).append(HEX[ba[i] & 0x0f]);
    }
    return sb.toString();
  }

  /** Either case; null for null, odd length or a non-hex digit. */
  public static byte[] toBytes(String s)
  {
    if (s == null || (s.length() % 2) != 0)
    {
      return null;
    }
    byte[] ba = new byte[s.length() / 2];
    for (int i = 0; i < ba.length; ++i)
    {
      int hi = Character.digit(s.charAt(2 * i), 16);
      int lo = Character.digit(s.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0)
      {
        return null;
      }
      ba[i] = (byte)((hi << 4) | lo);
    }
    return ba;
  }
}
