/*
 * Builds output file names from a template in which "<key>" is replaced by that key's value from a
 * KeyValMap, and an optional "#Cmd" just before a key reformats that value (Date, Time, Date1,
 * DateNow, IndexVal, Ditto). addInRequiredKeys scans the same syntax to collect the key names a
 * caller must supply, and getNameFor does the substitution. The date commands first pass the value
 * through convertDlogDateToStd, which rewrites a slash-separated date into a dash form, and then
 * keep selected letters and digits. The last formatted value and a running index are static, so
 * every instance shares them.
 */
package ri.core.guruagent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ri.core.container.KeyValMap;
import ri.core.container.QuickList;
import ri.core.util.StringManip;

//-------------------------------------
public class NameParser
//-------------------------------------
{
  private       String _template = null;
  private final static char TOKEN_KEYNAME_START = '<';
  private final static char TOKEN_KEYNAME_STOP = '>';
  /**
   * A command runs from '#' up to the next '<', so "#Date<k>" formats k; a '#' or '>' typed inside
   * the command becomes part of the command text.
   */
  private final static char TOKEN_FORMAT = '#';
  /**
   * Holds the last value doFormatting produced, across calls and instances; in
   * "#Date<a>_#Ditto<b>" both parts come out as the formatted value of a, and b's own value is
   * ignored.
   */
  static private String _dittoName = "no_name";
  /**
   * Counter behind IndexVal: it starts at 0 and goes up by one each time any template uses the
   * command.
   */
  static private int _currentIndex = 0;


  //---------------------------------------------
  public NameParser(String template)
  //---------------------------------------------
  {
    _template = template;
  }


  //---------------------------------------------
  public String getTemplate()  { return _template; }
  //---------------------------------------------


  //---------------------------------------------
  private int getTemplateLength()
  //---------------------------------------------
  {
    // A null template counts as empty, so addInRequiredKeys adds nothing and getNameFor falls back
    // to its default name.
    return _template == null ? 0 : _template.length();
  }


  //---------------------------------------------
  public void addInRequiredKeys(List<String> keys)
  //---------------------------------------------
  {
    if (keys == null)  return;
    // Keys are appended to the caller's list in template order, and a name already present is not
    // added again; text after a '<' that never closes is dropped.
    int len = getTemplateLength();
    char ch;
    boolean doingKeyname = false;
    String keyName;
    StringBuilder aKeyname = new StringBuilder();
     // examine what is in the template to see what keys are in it.
    for (int i = 0; i < len; i++)
    {
      ch = _template.charAt(i);
      if (doingKeyname)
      {
        if (ch == TOKEN_KEYNAME_STOP)
        {
          doingKeyname = false;
          keyName = aKeyname.toString();
          if (!keys.contains(keyName))  keys.add(keyName);
          // A fresh buffer lets the next key start empty; a '<' met inside a key name is kept as
          // part of that name.
          aKeyname = new StringBuilder();
        }
        else  aKeyname.append(ch);
      }
      else  if (ch == TOKEN_KEYNAME_START)
        doingKeyname = true;
    }
  }


  //--------------------------------------------------------------
  public String getTempNameFor(String filename)
  // this produces temporary file names by wrapping the filename in '$' markers
  //--------------------------------------------------------------
  {
    // For example "report.txt" becomes "$report.txt$", which fixTempName turns back into
    // "report.txt".
    return new StringBuilder().append('$').append(filename).append('$').toString();
  }

  //--------------------------------------------------------------
  public static String fixTempName(String s)
  // this unpacks temporary file names by dropping the first and last character
  //--------------------------------------------------------------
  {
    // Null or inputs shorter than two characters give an empty string. Any first and last
    // characters are dropped, whether or not they are '$'; "$a$" gives "a".
    int len = (s == null) ? 0 : s.length();
    if (len < 2)  return "";
    return s.substring(1, len - 1);
  }

  //---------------------------------------------------
  public String getNameFor(KeyValMap kvm, boolean applyNameFilter)
  // just get the name _template each time, in case it has changed between calls.
  //---------------------------------------------------
  {
    // Same as the three-argument form with time stripping turned off.
    return  getNameFor(kvm, false, applyNameFilter);
  }


  //--------------------------------------------------------------------------------------------
  public String getNameFor(KeyValMap kvm, boolean removeTimeValue, boolean applyNameFilter)
  // just get the name _template each time, in case it has changed between calls.
  //--------------------------------------------------------------------------------------------
  {
    StringBuilder result = new StringBuilder();
    if (kvm == null)  kvm = new KeyValMap();
    int len = getTemplateLength();
    char ch;
    boolean doingKeyname = false;
    boolean doingFmtCmd = false;
    String val;
    int p;
    StringBuilder aKeyname = new StringBuilder();
    StringBuilder fmtCmdBuff = new StringBuilder();
    String fmtCmd = null;
    // Single pass: plain characters are copied, '#' starts collecting a command, '<' closes any
    // pending command and starts a key, and '>' looks the key up and appends its value, formatted
    // if needed. With template "#Date<ri.sys.CreationDate>_<Name>", CreationDate
    // "2009-01-15T11:01:26" and Name "x", the result is "20090115_x".
    for (int i = 0; i < len; i++)
    {
      ch = _template.charAt(i);
      if (doingKeyname)
      {
        if (ch == TOKEN_KEYNAME_STOP)
        {
          doingKeyname = false;
          val = kvm.getValFor(aKeyname.toString());
          // fmtCmd is set only when a '#' command came before this key's '<'. Clearing it makes
          // the command apply to this one key.
          if (fmtCmd != null)
          {
            val = doFormatting(fmtCmd, val);
            fmtCmd = null;
          }
          // optionally strip the time portion of the ri.sys.CreationDate value.
          if (removeTimeValue && (val != null) && (aKeyname.indexOf("ri.sys.CreationDate") >= 0))
          {
            // Formatting has already run, so this cut sees the formatted text. An unformatted
            // "2009-01-15T11:01:26" is cut at 'T' to "2009-01-15", and a value without 'T' is cut
            // at its last '-'.
            p = val.lastIndexOf('T');
            if (p < 0) p = val.lastIndexOf('-');
            if (p >= 0)  val = val.substring(0, p);
          }
          // A key with no value contributes nothing to the name.
          result.append((val == null) ? "" : val);
          aKeyname = new StringBuilder();
        }
        else  aKeyname.append(ch);
      }
      else  if (ch == TOKEN_KEYNAME_START)
      {
        doingKeyname = true;
        // account for possible missing ending format command
        if (doingFmtCmd)
        {
          doingFmtCmd = false;
          fmtCmd = fmtCmdBuff.toString();
          fmtCmdBuff = new StringBuilder();
        }
      }
      else if (doingFmtCmd)
        fmtCmdBuff.append(ch);
      else  if (ch == TOKEN_FORMAT)
        doingFmtCmd = true;
      else  result.append(ch);
    }
    // Any key or command still open when the template ends is dropped, because its buffered
    // characters are never appended.
    String ans = result.toString();
    if (applyNameFilter)
      ans = StringManip.pathnameFilter(ans);
    // The filter runs before this check, so a name that the filter empties also gets the default.
    if ((ans == null) || (ans.length() == 0))
      ans = "unamedFile_CopiedByGuruAgent";
    return ans;
  }
  

  //---------------------------------------------
  private static String doFormatting(String fmtCmd, String val)
  //---------------------------------------------
  {
    // Every branch except Ditto stores its output in _dittoName before it is returned, so a later
    // Ditto repeats it. An empty command (from "#<key>") or an unknown one passes the value
    // through, and an empty result becomes "no_name".
    if (val == null)  val = "";
    int len = (fmtCmd == null) ? 0 : fmtCmd.length();
    if (len == 0)
      _dittoName = val;
    else if (fmtCmd.equalsIgnoreCase("DateNow"))
      _dittoName = fmtDateNow();
    else if (fmtCmd.equalsIgnoreCase("Date"))
      _dittoName = fmtDate(val);
    else if (fmtCmd.equalsIgnoreCase("Time"))
      _dittoName = fmtTime(val);
    else if (fmtCmd.equalsIgnoreCase("Date1"))
      _dittoName = fmtDate1(val);
    else if (fmtCmd.equalsIgnoreCase("IndexVal"))
      _dittoName = fmtIndex();
    else if (fmtCmd.equalsIgnoreCase("Ditto"))
      ; // just use the last ditto value
    else
      _dittoName = val; // unknown command: use the value as is
    if ((_dittoName == null) || (_dittoName.length() == 0))
      _dittoName = "no_name";
    return _dittoName;
  }
  

  //---------------------------------------------
  public static ArrayList<String> optionsList()
  //---------------------------------------------
  {
    // These are the command choices offered; "Guru Key" matches no branch in doFormatting, so it
    // leaves the value unchanged.
    return new QuickList("Guru Key,Date,Time,DateNow,IndexVal,Ditto");
  }
  

  //---------------------------------------------
  private static String fmtDate1(String val)
  //---------------------------------------------
  {
    // Keeps the first 14 letters or digits other than 'T'/'t'; for "2009-01-15-11:01:26.0000" that
    // is "20090115110126".
    String temp = convertDlogDateToStd(val);
    if (temp != null)  val = temp;
    int len = (val == null) ? 0 : val.length();
    StringBuilder result = new StringBuilder();
    char ch;
    int cnt = 0;
    for (int i = 0; i < len; i++)
    {
      ch = val.charAt(i);
      if (Character.isLetterOrDigit(ch) && (ch != 'T') && (ch != 't'))
      {
        result.append(ch);
        if (++cnt == 14)  break;
      }
    }
    return result.toString();
  }


  //---------------------------------------------
  private static String fmtDate(String val)
  //---------------------------------------------
  {
    // Keeps the first 8 letters or digits other than 'T'/'t', e.g. "20090115" from
    // "2009-01-15-11:01:26.0000".
    String temp = convertDlogDateToStd(val);
    if (temp != null)  val = temp;
    int len = (val == null) ? 0 : val.length();
    StringBuilder result = new StringBuilder();
    char ch;
    int cnt = 0;
    for (int i = 0; i < len; i++)
    {
      ch = val.charAt(i);
      if (Character.isLetterOrDigit(ch) && (ch != 'T') && (ch != 't'))
      {
        cnt++;
        result.append(ch);
        if (cnt == 8)
          break;
      }
    }
    return result.toString();
  }

  //---------------------------------------------
  private static String fmtTime(String val)
  //---------------------------------------------
  {
    // Keeps kept characters 9 through 14 of the same filtered sequence, e.g. "110126"; a value
    // with eight or fewer such characters gives an empty string.
    String temp = convertDlogDateToStd(val);
    if (temp != null)  val = temp;
    int len = (val == null) ? 0 : val.length();
    StringBuilder result = new StringBuilder();
    char ch;
    int cnt = 0;
    for (int i = 0; i < len; i++)
    {
      ch = val.charAt(i);
      if (Character.isLetterOrDigit(ch) && (ch != 'T') && (ch != 't'))
      {
        if (++cnt > 8)
          result.append(ch);
        if (cnt == 14)
          break;
      }
    }
    return result.toString();
  }
  

  //---------------------------------------------
  private static String fmtDateNow()
  //---------------------------------------------
  {
    // Gives local time as yyyy-MM-dd_HH-mm-ss, with month, day, hour, minute and second
    // zero-padded when below ten.
    Calendar cal = Calendar.getInstance();
    int yr = cal.get(Calendar.YEAR);
    int mo = cal.get(Calendar.MONTH) + 1;
    int date = cal.get(Calendar.DATE);
    int hr = cal.get(Calendar.HOUR_OF_DAY);
    int min = cal.get(Calendar.MINUTE);
    int sec = cal.get(Calendar.SECOND);
    StringBuilder sb = new StringBuilder();
    sb.append(yr).append('-');
    if (mo < 10)  sb.append('0');
    sb.append(Integer.toString(mo)).append('-');
    if (date < 10)  sb.append('0');
    sb.append(Integer.toString(date)).append('_');
    if (hr < 10)  sb.append('0');
    sb.append(Integer.toString(hr)).append('-');
    if (min < 10)  sb.append('0');
    sb.append(Integer.toString(min)).append('-');
    if (sec < 10)  sb.append('0');
    sb.append(Integer.toString(sec));
    return sb.toString();
  }
  
  //---------------------------------------------
  private static String fmtIndex()
  //---------------------------------------------
  {
    // Returns the current count, then increments it.
    return Integer.toString(_currentIndex++);
  }

  //-------------------------------------------------------------------------
  private static String convertDlogDateToStd(String dlogDate)
  // Dlog (DlogViewer3) writes out a vb Now.ToString() value which
  // may be in one of the following two formats:
  //  09 -07-07 07:15:02
  //  1/15/2009 11:01:26 AM
  // Only the slash-separated form is converted; otherwise null is returned.
  //-------------------------------------------------------------------------
  {
    if(dlogDate == null)  return null;
    dlogDate = dlogDate.trim();
    int p1 = dlogDate.indexOf('/');
    if(p1 < 0)  return null;
    int p2 = dlogDate.indexOf('/', p1 + 1);
    if(p2 < 0)  return null;
    // now get the Guru date
    StringBuilder stdDate = new StringBuilder();
    char yearChar = dlogDate.charAt(p2 + 1);
    // A digit three places after the second slash marks a four-digit year. In "1/15/2009 11:01:26
    // AM" p2 is 4, so "20" is copied and p2 moves to 6 to read "09". With a two-digit year such as
    // "1/15/09 ...", the century is 19 when the year starts with 7 to 9, otherwise 20.
    if((p2 + 4 < dlogDate.length()) && Character.isDigit(dlogDate.charAt(p2 + 3)))
    {
      // four-digit year: copy its first two digits and move on to the last two
      stdDate.append(yearChar).append(dlogDate.charAt(p2 + 2));
      p2 += 2;
      yearChar = dlogDate.charAt(p2 + 1);
    }
    else if((yearChar >= '7') && (yearChar <= '9'))
      stdDate.append("19");
    else
      stdDate.append("20");
    stdDate.append(yearChar);
    stdDate.append(dlogDate.charAt(p2 + 2));
    stdDate.append('-');
    // A single-digit month (slash at index 1) is padded with '0'. The day is always read as the
    // two characters after the first slash.
    if(p1 == 1)  stdDate.append('0');
    stdDate.append(dlogDate.charAt(0));
    if(p1 != 1)  stdDate.append(dlogDate.charAt(1));
    stdDate.append('-');
    stdDate.append(dlogDate.charAt(p1 + 1));
    stdDate.append(dlogDate.charAt(p1 + 2));
    stdDate.append('-');
    // now get the Guru time
    int p = dlogDate.indexOf(' ', p2 + 1);
    if(p < 0)  return null;
    // For a PM value, the hour before the first colon is parsed and 12 is added modulo 24. p is
    // then set just before that colon, so the shared steps below read the minutes and seconds;
    // "1/15/2009 1:05:09 PM" becomes "2009-01-15-13:05:09.0000".
    int pNoon = dlogDate.toLowerCase().indexOf("pm");
    if(pNoon >= 0)
    {
      int hh = 0;
      int pColon = dlogDate.indexOf(':', p + 1);
      try
      {
        // If parsing fails, the hour stays 0 and becomes 12.
        hh = Integer.parseInt(dlogDate.substring(p + 1, pColon).trim());
      }
      catch (Exception e) { }
      p = (pColon > p) ? pColon - 1 : p + 2;
      hh = (hh + 12) % 24;
      String s = Integer.toString(hh);
      if(s.length() > 1)
      {
        stdDate.append(s.charAt(0));
        stdDate.append(s.charAt(1));
      }
      else
      {
        stdDate.append("0");
        stdDate.append(s.charAt(0));
      }
    }
    else
    {
      // Otherwise the two characters after the space are copied as the hour, so the AM example
      // gives "2009-01-15-11:01:26.0000".
      p++;
      stdDate.append(dlogDate.charAt(p));
      p++;
      stdDate.append(dlogDate.charAt(p));
    }
    // From here p steps over the colon and copies two minute digits, then over the next colon and
    // two second digits, before the fixed fraction is appended.
    p++;
    stdDate.append(':');
    p++;
    stdDate.append(dlogDate.charAt(p));
    p++;
    stdDate.append(dlogDate.charAt(p));
    p++;
    stdDate.append(':');
    p++;
    stdDate.append(dlogDate.charAt(p));
    p++;
    stdDate.append(dlogDate.charAt(p));
    stdDate.append(".0000");
    return stdDate.toString();
  }


  //-------------------------------------------------------------------------
  public static void main(String[] args)
  //-------------------------------------------------------------------------
  {
    // Prints the current DateNow stamp.
    System.out.println(fmtDateNow());
  }

}
