package ri.core.util;

import java.util.regex.Pattern;

/**
 * Regular-expression helpers.
 */
public class RegexUtil
{
  private static final Pattern NUMERIC = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

  /** True for a plain decimal number with optional sign and exponent. */
  public static boolean isNumeric(String s)
  {
    if (s == null)
    {
      return false;
    }
    return NUMERIC.matcher(s.trim()).matches();
  }
}
