package ri.core.util;

import java.text.DecimalFormat;

//========================================================
//-
/**
 * Time/value conversion utilities.
 */
public class TimeConv
{
  private static DecimalFormat[] _fmts = 
  {
    new DecimalFormat("0"),
    new DecimalFormat("0.0"),
    new DecimalFormat("0.00"),
    new DecimalFormat("0.000"),
    new DecimalFormat("0.0000"),
    new DecimalFormat("0.00000"),
    new DecimalFormat("0.000000"),
    new DecimalFormat("0.0000000"),
    new DecimalFormat("0.00000000"),
    new DecimalFormat("0.000000000"),
    new DecimalFormat("0.0000000000"),
  };

  //----------------------------------------------------------
  /**
   * Get time string for mSec time.
   *
   */
  public static String getTimeStringFor(long mSecTime)
  {
    String textVal;

    // Less than one second
    if (mSecTime < 1000)
      textVal = mSecTime + " mSec";

    // Less than one minute
    else if (mSecTime < 60000)
    {
      long sec = mSecTime / 1000;
      long msec = mSecTime - sec*1000;
      textVal = sec + "." + msecFraction(msec) + " sec";
    }

    // Less than one hour
    else if (mSecTime < 3600000)
    {
      long min = mSecTime / 60000;
      // 61234 mSec gives min=1, sec=1, msec=234, shown as "1:1.234 min". Minutes and seconds are
      // not zero-padded.
      long sec = (mSecTime - min*60000) / 1000;
      long msec = mSecTime - min*60000 - sec*1000;
      textVal = min + ":" + sec + "." + msecFraction(msec) + " min";
    }
    else
    {
      // 3723004 mSec gives hr=1, min=2, sec=3, msec=4, shown as "1:2:3.004 hr".
      long hr = mSecTime / 3600000;
      long min = (mSecTime - hr*3600000) / 60000;
      long sec = (mSecTime - hr*3600000 - min*60000) / 1000;
      long msec = mSecTime - hr*3600000 - min*60000 - sec*1000;
      textVal = hr + ":" + min + ":" + sec + "." + msecFraction(msec) + " hr";
    }

    return textVal;

  }

  //----------------------------------------------------------
  /**
   * Milliseconds as the three-digit fraction of a second.
   */
  private static String msecFraction(long msec)
  {
    String s = Long.toString(msec);
    // Pads to three digits, so 5 becomes "005". The result is exact because msec is always 0..999
    // here and zeroes returns "" for a count of 0.
    return StringManip.zeroes(3 - s.length()) + s;
  }

  //----------------------------------------------------------
  /**
   * Converts a value-with-units (such as 0.1u) as a double.
   * So for the above example, it returns 1.0E-07.
   * If units are not found, simply returns the value as a double.
   */
  public static double toDouble(double val, String units)
  {
    if (units == null)
      return val;

    units = units.trim();
    if (units.length() < 1)
      return val;
      
    // Only the first character of units counts, so "uF" scales by 1.0E-06 and 0.1 gives 1.0E-07.
    return (val * getMultFor(units.charAt(0)));

  }

  //----------------------------------------------------------
  /**
   * Converts a string (such as .1u) as a double.
   * So for the above example, it returns 1.0E-07.
   */
  public static double toDouble(String num, String units)
  {
    double mult = getMultFor(units);

    double val = 0.0;
    // A null or unparsable number gives 0.0 before scaling.
    if (num != null)
    {
      num = num.trim();
      try 
      { 
        val = Double.parseDouble(num); 
      } 
      catch (Exception e) 
      { 
        val = 0.0; 
      };
    }

    return (val * mult);
  }

  //----------------------------------------------------------
  /**
   * Converts a string (such as 1.0E-07Farad) as a double.
   * So for the above example, it returns 1.0E-07.
   */
  public static double toDoubleWithUnits(String s)
  {
    if (s == null)
      return 0.0;
      
    s = s.trim();
    int slen = s == null ? 0 : s.length();
    if (slen == 0)
      return 0.0;
    
    StringBuilder sb = new StringBuilder();
    char ch = ' ';
    int i = 0;
    for (; i < slen; i++)
    {
      ch = s.charAt(i);
      // Collects the leading number text, exponent included. "1.0E-07Farad" stops at 'F', and 'F'
      // is not a multiplier, so 1.0E-07 is returned. Text that does not parse gives 0.0.
      if (Character.isDigit(ch)
      ||  ch == '.'
        || ch == 'e' // Exponent
        || ch == 'E'
        || ch == '+'
        || ch == '-'
        )
        sb.append(ch);
      else
        break;
    }

    double val;
    try
    {
      val = Double.parseDouble(sb.toString());
    } catch (Exception e)
    {
      val = 0.0;
    }

    // Use the first non-blank, as multiplier
    for (; i < slen; i++)
    {
      // Blanks between the number and the multiplier are skipped, so "4.7 k" gives 4700.0.
      if ( ! Character.isWhitespace(s.charAt(i)))
        break;
    }
    
    if (i < slen)
      val *= getMultFor(s.charAt(i));

    return val;
  }

  //----------------------------------------------------------
  /**
   * Get value as a string, using appropriate units, with one digit
   * after the decimal, followed by the suggested multiplier and base units.
   * @param val the value to be put into a string
   * @param units base units to append to string
   */
  public static String getValueAsString(double val, String units)
  {
    char multChar = suggestUnitsFor(val);
    getMultFor(multChar);
    int decPlaces = 1;
    return stringIt(val, decPlaces, multChar, units);
  }

  //----------------------------------------------------------
  /**
   * Converts a multiplier character to multiplier. 
   */  
  public static double getMultFor(char c)
  {
    // Only 'm' and 'M' differ by case, as milli and mega. 'T' is uppercase only. Any other
    // character, including ' ', gives 1.0.
    switch (c)
    {
    case 'a': // atto
    case 'A':
      return 1.0e-18;
    case 'p': // pico
    case 'P':
      return 1.0e-12;
    case 'n': // nano
    case 'N':
      return 1.0e-09;
    case 'u': // micro
    case 'U':
      return 1.0e-06;
    case 'm': // milli
      return 1.0e-03;
    case 'k': // K
    case 'K':
      return 1.0e03;
    case 'M': // M
      return 1.0e06;
    case 'g': // Giga
    case 'G':
      return 1.0e09;
    case 'T': // Tera
      return 1.0e12;
    }
    return 1.0;
  }

  //----------------------------------------------------------
  /**
   * Converts multiplier string to multiplier
   */  
  public static double getMultFor(String s)
  {
    if (s == null)
      return 1.0;

    s = s.trim();
    if (s.length() < 1)
      return 1.0;
      
    return getMultFor(s.charAt(0));
  }

  //----------------------------------------------------------
  /**
   * Suggest base units for a given value, for example using 0.000001 as input argument
   * will return 'u' -- for example, for 5.0E-07, suggests n (as in 500n) -- for
   * 2.5E+09, suggests G (as in 2.5G).
     */
  public static char suggestUnitsFor(final double val)
  {
    if (val == 0.0)
      return ' ';

    // Negative values use the units of their magnitude
    if (val < 0.0)
      return suggestUnitsFor(-val);
      
    // Each threshold agrees with getMultFor for the same letter. 5.0E-07 gives 'n', shown as 500n.
    if (val < 1.0e-12)
      return 'a';
      
    if (val < 1.0e-9)
      return 'p';
      
    if (val < 1.0e-6)
      return 'n';
      
    if (val < 1.0e-3)
      return 'u';
      
    if (val < 1.0)
      return 'm';
    
    if (val < 1.0e3)
      return ' ';
    
    if (val < 1.0e6)
      return 'K';
      
    if (val < 1.0e9)
      return 'M';
    
    if (val < 1.0e12)
      return 'G';
    
    if (val < 1.0e15)
      return 'T';

    // Zero, values of 1.0E15 and above, and NaN all get no multiplier.
    return ' ';

  }

  //----------------------------------------------------------
  /**
   * Convert a double value to a string using the given units string.
   * @param val the value to be placed into a string
   * @param decPlaces number of decimal places for value
   * @param unitsChar unit multiplier character (if any)
   * @param units base units to be used (such as 'Farad')
   *
   */
  public static String stringIt(final double val, final int decPlaces,
                                 final char unitsChar, final String units)
  {
    StringBuilder sb = new StringBuilder();

    double mult = getMultFor(unitsChar);
    // The value is scaled into the multiplier's units. 4.7E-06 with 'u' and one place gives "4.7".
    double num = val / mult;
    String numStr;

    // The index is the number of decimal places, 0..10. Any other count falls back to
    // Double.toString.
    if (decPlaces >= 0 && decPlaces < _fmts.length)
      numStr = _fmts[decPlaces].format(num);
    else
      numStr = Double.toString(num);

    sb.append(numStr);
    // ' ' is greater than 0, so a blank multiplier is still appended. 2.5 with ' ' and "Farad"
    // gives "2.5 Farad".
    if (unitsChar > 0)
      sb.append(unitsChar);
    if (units != null)
      sb.append(units);

    return sb.toString();
  }

}
