package ri.core.util;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//========================================================
//-
/**
 *
 * Methods to assist in parsing lines of text for lower level processing.
 *
 */
public class StringManip
{
  /**
   * Only static members, so no instances are made.
   */
  private StringManip() 
  {
    super();
  }

  //----------------------------------------------------------
  /**
   * Replace all characters which tend to cause problems or potentially-hidden characters with a
   * dash (blanks with an underscore), for last level (filename) use in hierarchical pathnames.
   */
  public static String pathnameFilter(String s)
  {
    if (s == null)
      return "";
    int len = s.length();
    // The builder is made only on the first replacement. A string that needs no change is returned
    // as the same instance. For example "a b:c" becomes "a_b-c".
    StringBuilder sb = null;
    for (int i = 0; i < len; i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case ' ':
        {
          if (sb == null)
            sb = new StringBuilder(s);
          // The copy has the same length as s, so index i addresses the same character.
          sb.setCharAt(i, '_');
        }
        break;
        
        case '\\':
        case '/':
        case '?':
        case '*':
        case '<':
        case '>':
        case '|':
        case ':':
        case '"':
        case '\'':
        case '%':
        case '#':
        case '&':
        case '`':
        case '{':
        case '}':
        {
          if (sb == null)
            sb = new StringBuilder(s);
          sb.setCharAt(i, '-');
        }
        break;
        
      } // end of switch on char
      
    } // end of loop on pathname
    
    if (sb == null)
      return s;
    return sb.toString();

  }
  
  //----------------------------------------------------------
  /**
   * Find the location of a pattern within a data string. The pattern must
   * match exactly in order to count as a match.
   * @param data the data string to search
   * @param pattern the pattern to be searched for
   * @param start start location in the string
   * @return location if found, -1 if not found
   */
  public static int matchPattern(String data, String pattern, int start)
  {
    // failure[k] is the length of the longest proper prefix of pattern that is also a suffix of
    // pattern[0..k]. On a mismatch the scan falls back to that shorter prefix, so data is never
    // re-read and the search stays linear. The pattern must be non-empty, because charAt(0) is
    // read before j is compared with plen.
    int failure[] = matchPatternFailCk(pattern);
    int i;
    int j;
    
    // Only matches that begin at or after start are found. A start past the end of the data
    // returns -1.
    i = start; j = 0;
    int dlen = data.length();
    int plen = pattern.length();
    for (; i < dlen; i++)
    {
      // Drops back through ever shorter prefixes until the next data character can extend one of
      // them, or until j is 0.
      while (j > 0 && pattern.charAt(j) != data.charAt(i))
        j = failure[j-1];
        
      if (pattern.charAt(j) == data.charAt(i))
        j++;
        
      // j counts the matched characters, so the match began plen-1 before i. For "cde" in
      // "abcdefghijk" the match ends at i=4 and 4-3+1=2 is returned.
      if (j == plen)
        return i-plen+1;
        
    }
    return -1;

  }

  //----------------------------------------------------------
  /**
   * Find the location of a pattern within a data string. The pattern must
   * match exactly in order to count as a match.
   * @param data the data string to search
   * @param pattern the pattern to be searched for
   * @param start start location in the string
   * @return location if found, -1 if not found
   */
  public static int matchPattern(byte[] data, byte[] pattern, int start)
  {
    // Same search over raw bytes. The pattern must be non-empty here too.
    int failure[] = matchPatternFailCk(pattern);
    int i;
    int j;
    
    i = start; j = 0;
    int dlen = data.length;
    int plen = pattern.length;
    for (; i < dlen; i++)
    {
      while (j > 0 && pattern[j] != data[i])
        j = failure[j-1];
        
      if (pattern[j] == data[i])
        j++;
        
      if (j == plen)
        return i-plen+1;
        
    }
    return -1;

  }

  //----------------------------------------------------------
  /**
   * Determine the fail-check values for a pattern.
   */
  private static int[] matchPatternFailCk(String pattern)
  {
    int plen = pattern.length();
    int [] failure = new int [plen];
    int i;
    int j;
    
    i = 1; j = 0;
    // failure[0] stays 0, so the scan starts at 1. For "abab" the table is [0,0,1,2].
    for (; i < plen; i++)
    {
      while (j > 0 && pattern.charAt(j) != pattern.charAt(i))
        j = failure [j-1];
      
      if (pattern.charAt(j) == pattern.charAt(i))
        j++;
      
      failure[i] = j;
    }
    
    return failure;
    
  }

  //----------------------------------------------------------
  /**
   * Determine the fail-check values for a pattern.
   */
  private static int[] matchPatternFailCk(byte[] pattern)
  {
    int plen = pattern.length;
    int [] failure = new int [plen];
    int i;
    int j;
    
    i = 1; j = 0;
    // Same table as the String form. For bytes {1,2,1,2} it is [0,0,1,2].
    for (; i < plen; i++)
    {
      while (j > 0 && pattern[j] != pattern[i])
        j = failure [j-1];
        
      if (pattern[j] == pattern[i])
        j++;
        
      failure[i] = j;
      
    }
    
    return failure;
    
  }

  //=================================================================
  // Csv utilities
  //=================================================================

  public static String getAsCsvString(List<?> list)
  {
    int len = list == null ? 0 : list.size();
    if (len == 0)
      return "";
    
    Object ob = list.get(0);
    // Null elements become empty fields. [a,null,b] gives "a,,b".
    String s = ob == null ? "" : ob.toString();
    if (len == 1)
      return s;
    
    StringBuilder sb = new StringBuilder();
    sb.append(s);
    for (int i = 1; i < len; i++)
    {
      sb.append(',');
      ob = list.get(i);
      s = ob == null ? "" : ob.toString();
      sb.append(s);
    }
    
    return sb.toString();

  }

  //----------------------------------------------------------
  /**
   * Get a given number of spaces.
   */
  public static String spaces(int len)
  {
    if (len <= 0)
      return "";

    switch (len)
    {
      case 1: return " ";
      case 2: return "  ";
      case 3: return "   ";
      case 4: return "    ";
      case 5: return "     ";
      case 6: return "      ";
      case 7: return "       ";
      case 8: return "        ";
      case 9: return "         ";
      case 10: return "          ";

      default:
      {
        StringBuilder sb = new StringBuilder(len);
        final int len10 = len / 10;
        for (int i = 0; i < len10; i++)
          sb.append("          "); // ten spaces

        // The remainder is 0..9, which either hits a case above or returns "" for 0. For example
        // 23 gives two blocks of ten plus spaces(3).
        sb.append(spaces(len - (len10*10)));
        return sb.toString();
      }
      
    } // end of switch on length

  }

  //----------------------------------------------------------
  /**
   * Get a number of zeroes.
   * @param len the number of zeroes to get
   * @return the zeroes string
   */
  public static String zeroes(int len)
  {
    if (len <= 0)
      return "";

    switch (len)
    {
      case 1: return "0";
      case 2: return "00";
      case 3: return "000";
      case 4: return "0000";
      case 5: return "00000";
      case 6: return "000000";
      case 7: return "0000000";
      case 8: return "00000000";
      case 9: return "000000000";
      case 10: return "0000000000";

      default:
      {
        StringBuilder sb = new StringBuilder(len);
        // The remainder below ten is appended by the recursive call after the loop.
        final int len10 = len / 10;
        for (int i = 0; i < len10; i++)
          sb.append("0000000000"); 
        // ten zeroes

        sb.append(zeroes(len - (len10*10)));
        return sb.toString();
      }
      
    } // end of switch on length

  }

  //----------------------------------------------------------
  /**
   * Return an object array as a string, with nesting. Nested arrays
   * are processed recursively.
   * @param arr the array to be printed
   * @param spaces true to include blanks between elements
   */
  public static String arrayToString(Object arr, boolean spaces)
  {
    // Array.get boxes primitive elements, so int[] and other primitive arrays work too. Nested
    // arrays are flattened with no brackets: {{1,2},{3}} gives "1,2,3". A null gives "null".
    if (arr == null || ! arr.getClass().isArray())
      return String.valueOf(arr);
      
    StringBuffer sb = new StringBuffer();
    final int len = Array.getLength(arr);
    for (int i = 0; i < len; i++)
    {
      if (i > 0)
      {
        sb.append(',');
        if (spaces)
          sb.append(' ');
      }
      
      sb.append(arrayToString(Array.get(arr, i), spaces));

    }
    
    return sb.toString();

  }

  //----------------------------------------------------------
  /**
   * Return a string padded with spaces to a given length. If the
   * given string is already longer than the specified length, return the given string.
   */
  public static String padded(String s, int paddedLen)
  {
    // A null or empty string gives all spaces. padded("ab",5) is "ab   ".
    final int slen = s == null ? 0 : s.length();
    if (slen == 0)
      return spaces(paddedLen);
    if (slen >= paddedLen)
      return s;
      
    return s + spaces(paddedLen - slen);
  }

  //----------------------------------------------------------
  /**
   * Return an object array as a string, with nesting. Nested arrays
   * are processed recursively and enclosed in brackets.
   * @param arr the array
   */
  public static String arrayToString(Object arr)
  {
    if (arr == null || ! arr.getClass().isArray())
      return String.valueOf(arr);
      
    StringBuilder sb = new StringBuilder("[");
    final int len = Array.getLength(arr);
    for (int i = 0; i < len; i++)
    {
      if (i > 0)
        sb.append(',');
      
      // The recursion brackets every nested level, so {{1,2},{3}} gives "[[1,2],[3]]".
      sb.append(arrayToString(Array.get(arr, i)));

    }
    
    sb.append(']');
    return sb.toString();

  }

  //----------------------------------------------------------
  /**
   * Break the given string up into lines by newlines, and return the lines.
   */
  public static List<String> breakStringByCr(String s)
  {
    if (s == null)
      return null;
    
    ArrayList<String> list = new ArrayList<String>();
    int len = s == null ? 0 : s.length();
    char ch;
    int p1;
    int i;
    p1 = 0;
    i = 0;
    for (; i < len; i++)
    {
      ch = s.charAt(i);
      // Splits on '\n' and also skips a '\r' that directly follows it. A '\r' that comes before
      // the '\n' stays at the end of its line.
      if (ch == '\n')
      {
        list.add(s.substring(p1, i));
        p1 = i+1;
        if (p1 < len && s.charAt(p1) == '\r')
          p1++;
      }
    }
    
    // Keeps trailing text that has no newline, but adds no empty line after a final newline.
    // "a\n\nb\n" gives ["a","","b"].
    if ((i - p1) > 0)
      list.add(s.substring(p1,i));
      
    return list;

  }

  //----------------------------------------------------------
  /**
   * Convert a byte array to a string, displaying non-printable characters as
   * hex ~nn.
   * @param buf buffer which may contain non-printable characters
   * @param offset offset in buffer to first byte to include
   * @param len length of data to put into string, -1 for all
   * @param maxCnt maximum count put into string (catches usually errors)
   */
  public static String clean(byte[] buf, int offset, int len, int maxCnt)
  {
    if (buf == null)
      return "";
    
    // Limit the output
    final int max = buf.length-offset;
    // A negative len means everything from offset to the end. maxCnt of 0 or less means no cap.
    if (len < 0 || len > max)
      len = max;
    if (maxCnt > 0 && len > maxCnt)
      len = maxCnt;

    StringBuilder sb = new StringBuilder();
    final int stopAt = offset+len;
    int b;
    for (int i=offset; i < stopAt; i++)
    {
      b = buf[i];
      // Bytes are signed, so 0x80..0xFF arrive here as negative values and always take the hex
      // branch.
      if (b >= ' ' && b <= '~')
        sb.append((char)b);
      else
      {
        sb.append("~");
        // Masking turns a negative byte into 0..255, so -1 prints as "ff" and not as a
        // sign-extended value.
        int val = b & 0xff;
        // Pads to two hex digits, so byte 10 prints as "~0a".
        if (val <= 15)
          sb.append('0');
        sb.append(Integer.toHexString(val));
      }
    }
    
    return sb.toString();

  }

  //----------------------------------------------------------
  /**
   * Convert a byte array to a string, displaying all on hex.
   * @param buf buffer which may contain non-printable characters
   * @param offset offset in buffer to first byte to include
   * @param len length of data to put into string, -1 for all
   * @param maxCnt maximum count put into string (catches usually errors)
   */
  public static String asHex(byte[] buf, int offset, int len, int maxCnt)
  {
    if (buf == null)
      return "";
    
    // Limit the output
    final int max = buf.length-offset;
    if (len < 0 || len > max)
      len = max;
    if (maxCnt > 0 && len > maxCnt)
      len = maxCnt;

    StringBuilder sb = new StringBuilder();
    final int stopAt = offset+len;
    int b;
    for (int i=offset; i < stopAt; i++)
    {
      b = buf[i];
      if (i > offset)
        sb.append(" ");
      int val = b & 0xff;
      if (val <= 15)
        sb.append('0');
      sb.append(Integer.toHexString(val));
    }
    
    return sb.toString();

  }

  //----------------------------------------------------------
  /**
   * Convert a byte array to a string, displaying non-ascii characters as '.'.
   * @param buf buffer which may contain non-printable characters
   * @param offset offset in buffer to first byte to include
   * @param maxCnt maximum count put into string (catches usually errors)
   */
  public static String clean2(
    final byte[] buf, final int offset, final int maxCnt)
  {
    if (buf == null)
      return "";
    
    // Limit the output
    int cnt = buf.length - offset;
    if (maxCnt > 0)
    {
      if (cnt > maxCnt)
        cnt = maxCnt;
    }

    // The text is decoded one char per byte. Each char position i is then checked
    // against the byte at offset+i.
    StringBuilder sb = new StringBuilder(new String(buf, offset, cnt, StandardCharsets.ISO_8859_1));
    cnt = sb.length();
    for (int i=0; i < cnt; i++)
      if (buf[offset+i] < ' ' || buf[offset+i] > '~')
        sb.setCharAt(i, '.');
    
    return sb.toString();

  }

  //----------------------------------------------------------
  /**
   * Convert a string array to a comma-separated line.
   * If string is null, return the empty string.
   */
  public static String convertToString(String[] sa)
  {
    // Joins with ", ", so {"a","b"} gives "a, b". A single element is returned as it is.
    return convertToString(sa, ',', true);
  }

  //----------------------------------------------------------
  /**
   * Convert a string array to a separated line.
   * If string is null, return the empty string.
   * @param sa array of the strings to be put together
   * @param sep the separator to put between the strings
   * @param addSpaces true to add blanks following a separator
   */
  public static String convertToString(final String[] sa, final char sep, final boolean addSpaces)
  {
    final int cnt = sa == null ? 0 : sa.length;
    switch (cnt)
    {
      case 0:
        return "";
      case 1:
        return sa[0];
    }
    
    StringBuilder sb = new StringBuilder(sa[0]);
    for (int i=1; i < cnt; i++)
    {
      sb.append(sep);
      if (addSpaces) sb.append(" ");
      sb.append(sa[i]);
    }
    
    return sb.toString();
  }

  //----------------------------------------------------------
  /**
   * Convert an iterator of strings to an equivalent comma-
   * separated string.
   * If iterator has no objects, return an empty string.
   * Since there are no way to access members of iterator twice,
   * concatenate separately, first call one iterator entry outside
   * of while loop to avoid adding the comma.
   * @param iter iterator
   * @return a string composed only of entries in the iterator as a
   * comma-separated list.
   */
  public static String convertToString(Iterator<String> iter)
  {
    // The iterator must be non-null. Entries are joined with ", ".
    if (!iter.hasNext()) return "";
    StringBuilder sb = new StringBuilder();
    if (iter.hasNext()) sb.append(iter.next());
    while (iter.hasNext())
      sb.append(", ").append(iter.next());
    return sb.toString();
  }

  //----------------------------------------------------------
  /**
   * Retrieve the next comma-separated string from a comma-separated list.
   * If string or field is null, return the empty string.
   * Fields are numbered starting with 1.
   * @param which the field number, starting from 1
   * @param s the comma-separated list of strings
   * @return the substring for the specified field
   */
  public static String getField(int which, String s)
  {
    int pos1 = 0;
    int pos2 = -1;
    try
    {
      for (int i=0; i < which; i++)
      {
        // Fields are 1-based. A field is taken only up to the comma that follows it. A null
        // string raises an exception that is caught, and "" is returned; a missing comma also
        // gives "". A which of 0 or less also gives "". For example getField(2,"a,b,c,") is "b".
        pos2 = s.indexOf(',', pos1);
        if (pos2 < 0)
          return "";
        if (i == (which-1))
          return s.substring(pos1, pos2);
        pos1 = pos2+1;
      }
    } catch (StringIndexOutOfBoundsException e) {
      ;
    } catch (NullPointerException e) {
      ;
    }
    return "";
  }

  //----------------------------------------------------------
  /**
   * Retrieve the index of a string within an array. If string is
   * null, or not found in given array, return -1.
   * @param s string to find in array
   * @param sa array to be searched
   * @param ignoreCase if true, ignore case during equivalency tests
   */
  public static int getIndexOf(String s, String [ ] sa, boolean ignoreCase)
  {
    if (sa == null)
      return -1;
    if (s == null)
      return -1;
    final int length = sa.length;
    if (ignoreCase)
    {
      for (int i=0; i < length; i++)
        if (sa[i].equalsIgnoreCase(s))
          return i;
    }
    else
    {
      for (int i=0; i < length; i++)
        if (sa[i].equals(s))
          return i;
    }
    return -1;
  }

  //----------------------------------------------------------
  /**
   * Remove all blanks from a string.
   * If the string is null, return null.
   */
  public static String removeBlanks(String s)
  {
    if (s == null || s.length() == 0)
      return s;
      
    int pos = -1;
    for (int i = 0; i < s.length() && pos < 0; i++)
      if (Character.isSpaceChar(s.charAt(i)) || s.charAt(i) == '\t')
        pos = i;
       
    if (pos < 0)
       return s; // no blanks
       
    StringBuilder sb = new StringBuilder();
    final int length = s.length();
    for (int i = 0; i < length; i++)
    {
      char ch = s.charAt(i);
      // Removes Unicode space separators and tabs. Newlines and other control whitespace are kept.
      if (Character.isSpaceChar(ch) || ch == '\t')
        continue;
      sb.append(ch);
    }
    
    return sb.toString();
  }

  //----------------------------------------------------------
  /**
   * Stringify byte array of data.
   * This comes in handy when debugging.
   * @param ba array of bytes
   */
  public static String stringIt(byte[] ba)
  {
    if (ba == null || ba.length == 0)
      return "";

    StringBuilder sb = new StringBuilder();
    for (int i = 0, length = ba.length; i < length; i++)
    {
      // Values print as unsigned decimal, so {1,-1} gives "1,255".
      sb.append((ba[i] & 0xff) + "");
      if (i != length - 1)
        sb.append(",");
    }

    return sb.toString();
  }

  //----------------------------------------------------------
  /**
   * Remove the extension from a file name and return the result.
   * If the extension is not found, return the string.
   */
  public static String stripExtension(String s)
  {
    if (s == null)
      return "";
    // Only the last extension is removed: "a.tar.gz" gives "a.tar" and ".cfg" gives "".
    int pos = s.lastIndexOf('.');
    if (pos >= 0)
      return s.substring(0, pos);
    return s;
  }

  //----------------------------------------------------------
  /**
   * Remove the extension and path from a file name and return the result.
   * If there is no extension, return the filename as-is.
   */
  public static String stripPathExt(String s)
  {
    if (s == null)
      return "";
      
    // Strip the path
    int pos = s.lastIndexOf('\\');
    if (pos < 0)
      pos = s.lastIndexOf('/');
    if (pos >= 0)
      s = s.substring(pos+1);
      
    // Strip the extension
    pos = s.lastIndexOf('.');
    if (pos >= 0)
      return s.substring(0, pos);
      
    return s;

  }

  //----------------------------------------------------------
  /**
   * Convert a list-type string to an array, at the specified separator
   * character. If empty string, return null.
   */
  public static String[] toArray(String s, char ch)
  {
    if (s == null || s.length() < 1)
      return null;

    int sepCnt = 0;
    for (int i = 0, length = s.length(); i < length; i++)
      if (s.charAt(i) == ch)
        sepCnt++;
        
    // Separators are counted first, so the array holds exactly sepCnt+1 entries. Empty fields are
    // kept: "a,,b" gives ["a","","b"] and "a," gives ["a",""].
    String[] sa = new String[sepCnt + 1];
    int cnt = 0;
    
    int newPos = -1;
    do
    {
      int curPos = newPos + 1;
      newPos = s.indexOf(ch, curPos);
      if (newPos >= 0)
        sa[cnt++] = s.substring(curPos, newPos);
      else
        sa[cnt++] = s.substring(curPos);
        
    } while (newPos >= 0);

    return sa;

  }

  //----------------------------------------------------------
  /**
   * Add prefixes to a comma-separated list of strings.
   * @param combined string array whose 0th element is a .csv
   * of source names, and 1st element is a .csv of prefixes to concatenate
   * to those strings.
   * @return the prefixes added to the names
   */
  public static String addPrefixesToCsv(String[] combined)
  {
    int clen = combined == null ? 0 : combined.length;
    if (clen == 0)
      return null;
    // With only the names element there is nothing to pair, so it is returned unchanged.
    if (clen == 1)
      return combined[0];
    String[] names = Csv.toArray(combined[0]);
    String[] prefixes = Csv.toArray(combined[1]);
    final int nLen = names.length;
    final int pLen = prefixes.length;
    // Entries are paired by position. Extra entries in the longer list are dropped.
    final int len = Math.min(nLen,pLen);
    StringBuilder sb = new StringBuilder();
    if (len > 0)
    {
      sb.append(prefixes[0]).append(names[0]);
    }
    for (int i = 1; i < len; i++)
      sb.append(',').append(prefixes[i]).append(names[i]);
    return sb.toString();
  }

  //----------------------------------------------------------
  /**
   * Add a specified prefix to a comma-separated list of strings.
   * @param src comma-separated list of source strings.
   * @param setPrefixTo the prefix to set for the names in the list
   * @return a comma-separated list of all strings in the source
   * string with the specified prefix concatenated to each
   */
  public static String addToCsv(String src, String setPrefixTo)
  {
    // A null prefix or a null list returns src unchanged.
    if (setPrefixTo == null)
      return src;
    if (src == null)
      return src;
    String[] sa = Csv.toArray(src);
    final int len = sa == null ? 0 : sa.length;
    if (len == 0)
      return "";
    for (int i = 0; i < len; i++)
    {
      sa[i] = setPrefixTo+sa[i];
    }
    return Csv.toCsv(sa);
  }

  //----------------------------------------------------------
  /**
   * Remove a prefix from a comma-separated list of strings.
   * @param src comma-separated list of source strings.
   * @param searchFor the prefix to search for in the strings.
   * Strings which do not have the prefix are left as is.
   * @return a comma-separated list of all strings in the source
   * string with the specified prefix removed from each
   */
  public static String removeFromCsv(String src, String searchFor)
  {
    if (searchFor == null)
      return src;
    if (src == null)
      return src;
    String[] sa = Csv.toArray(src);
    final int len = sa == null ? 0 : sa.length;
    if (len == 0)
      return "";
    final int startPos = searchFor.length();
    for (int i = 0; i < len; i++)
    {
      String s  = sa[i];
      // Only a leading occurrence of the prefix is removed. Entries without it are kept as they
      // are.
      if (s.startsWith(searchFor))
        sa[i] = s.substring(startPos);
    }
    return Csv.toCsv(sa);
  }

  //----------------------------------------------------------
  /**
   * Remove the prefixes from a .csv list of strings.
   * @param src the comma-separated list of strings, possibly
   * with prefixes which end with a '.'.
   * @return a String array whose 0th element is a .csv
   * of source names, and 1st element is a .csv of prefixes to concatenate
   * to those strings.
   */
  public static String[] removePrefixesFromCsv(String src)
  {
    String[] sa = Csv.toArray(src);
    final int len = sa == null ? 0 : sa.length;
    StringBuilder names = new StringBuilder();
    StringBuilder prefixes = new StringBuilder();
    for (int i = 0; i < len; i++)
    {
      String s = sa[i];
      // The prefix runs up to and including the last '.'. For entries "a.b.c" and "d", names
      // become "c,d" and prefixes "a.b.,".
      int pos = s.lastIndexOf('.');
      if (pos >= 0)
      {
        prefixes.append(s.substring(0, pos+1));
        if (s.length() >= pos+1)
          names.append(s.substring(pos+1));
      }
      else
        names.append(s);
      // Every entry adds a comma to both lists, even when its prefix is empty, so names and
      // prefixes stay aligned by position.
      if (i < len-1)
      {
        prefixes.append(',');
        names.append(',');
      }
    }
    return new String[] {names.toString(), prefixes.toString()};
  }
 
  //----------------------------------------------------------
  /**
   * Main routine, to test pattern finding.
   */
  public static void main(String [ ] args)
  {
    String[] data = 
    {
      "abcdefghijk",
      "abcdefghijk",
      "abcdefghijk",
      "abcdefghijk",
      "abcdefghijk",
      "abcdefghijk",
      "abcdefghijk",
      "abcdefghijk",
    };
    String[] pattern =
    {
      "cde",
      "cde",
      "cde",
      "cde",
      "ijk",
      "abc",
      "abcdefghijk",
      "mnop",
    };
    int []   startLoc =
    { 
      0,
      1,
      2,
      3, 
      0,
      0,
      0,
      0,
    };
    int []   expected = 
    { 
      2,
      2,
      2,
      -1,
      8,
      0,
      0,
      -1,
    };
    
    final int cnt = data.length;
    for (int i = 0; i < cnt; i++)
    {
      int loc = matchPattern(data[i], pattern[i], startLoc[i]);
      if (loc == expected[i])
          System.out.print("ok - ");

      else
          System.out.print(" X - ");

      System.out.println("Loc=" + loc + ", data=" + data[i] + ", pattern=" + pattern[i]);
    }
    
    System.out.println("Done");

  }

}
