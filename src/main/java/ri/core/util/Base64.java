package ri.core.util;

import java.io.IOException;

/**
 * Standard-alphabet Base64 (no line breaks), delegating to java.util.Base64.
 */
public class Base64
{
  /** Padding is optional. */
  public static byte[] decode(byte[] base64Chars) throws IOException
  {
    try
    {
      return java.util.Base64.getDecoder().decode(base64Chars);
    }
    catch (IllegalArgumentException e)
    {
      throw new IOException("Bad Base64: " + e.getMessage(), e);
    }
  }

  /** options: only 0 (no line breaks) is used. */
  public static byte[] encodeBytesToBytes(byte[] src, int off, int len, int options) throws IOException
  {
    if (src == null || off < 0 || len < 0 || off + len > src.length)
    {
      throw new IOException("Bad range for Base64 encode");
    }
    return java.util.Base64.getEncoder().encode(java.util.Arrays.copyOfRange(src, off, off + len));
  }
}
