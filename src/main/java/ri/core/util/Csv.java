package ri.core.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ri.core.container.ByteBuffer;
import ri.core.container.KeyValPair;

// Utilities for splitting, joining, etc Comma-Separate Value (CSV) strings and CSV lists formatted strings
public class Csv
{
  private String       csvString         = null;
  private String[]     separatedList     = null;
	private static final String[] EMPTY_STRINGS = new String[0];
	private static final byte[]   EMPTY_BYTES   = new  byte[0];

	private boolean _recognizeEmbeddedQuotes = true;


  // Constructor: a list of strings
  public Csv(String[] strings)
  {
    separatedList = strings;
    csvString = null;
  }


  // Constructor: string "csv"
  public Csv(String s)
  {
    csvString = s;
    separatedList = null;
  }


  // Create a single string from a list of strings
  public static final String makeStringSepBy(String[] strings, char sepBy)
  {
    int len = (strings == null ? 0 : strings.length);
    switch(len)
    {
      case  0: { return ""; }
      case  1: { return strings[0]; }
      default:
        {
          StringBuilder builder = new StringBuilder(strings[0]);
          for (int i = 1; i < len; ++i)
          {
            builder.append(sepBy).append(strings[i]);
          }
          return builder.toString();
        }
    }
  }


  public static final String makeStringSepBy(List<?> list, char sepBy)
  {
    int len = (list == null ? 0 : list.size());

    switch (len)
    {
      case 0:
        {
          return "";
        }
      case 1:
        {
          Object ob = list.get(0);
          return (ob == null ? "" : ob.toString());
        }
      default:
        {
          Object ob = list.get(0);
          StringBuilder builder = new StringBuilder((ob == null ? "" : ob.toString()));
          for (int i = 1; i < len; i++)
          {
            ob = list.get(i);
            builder.append(sepBy).append(ob == null ? "" : ob.toString());
          }
          return builder.toString();
        }
    }
  }


  // Ensure "separatedList" is created from "csvString"
  public final String[] get()
  {
    if (separatedList == null)
    {
      separatedList = toArray(csvString);
    }
    return separatedList;
  }


  // Create csv string from all strings in "separatedList"
  public final String getCsv()
  {
    return getCsv(0);
  }


  // Create csv string from the indexed "startIndex" string for all subsequent strings in the "separatedList" collection
  public final String getCsv(int startIndex)
  {
    get(); // ensure separatedList is created

    if (separatedList == null)
    {
      return "";
    }
    int stopIndex = separatedList.length - 1;
    return makeCsv(separatedList, startIndex, stopIndex);
  }


  // Create csv string from the indexed "startIndex" string thru "stopIndex" string in the "separatedList" collection
  public final String getCsv(int startIndex, int stopIndex)
  {
    get(); // ensure separatedList is created

    if (separatedList == null)
    {
      return "";
    }
    int lastIndex = separatedList.length - 1;
    if (stopIndex > lastIndex)
    {
      stopIndex = lastIndex;
    }
    return makeCsv(separatedList, startIndex, stopIndex);
  }


  // Create a Csv string from strings between indexes "start" and "stop"
  private static final String makeCsv(String[] array, int startIndex, int stopIndex)
  {
    if (startIndex > stopIndex)
    {
      return "";
    }

    if ((array.length == 1) && (array[0] != null) && (array[0].indexOf(',') < 0))
    {
      return array[0];
    }

    StringBuilder builder = new StringBuilder();

    String s;
    for (int i = startIndex; i <= stopIndex; ++i)
    {
      s = array[i];
      if (s == null)
      {
        builder.append("");
      }
      else
      {
        if (s.indexOf(',') >= 0)
        {
          builder.append(new StringBuilder(String.valueOf('"')).append(s).append('"').toString());
        }
        else
        {
          builder.append(s);
        }
      }
      if (i != stopIndex)
      {
        builder.append(",");
      }
    }
    return builder.toString();
  }


  // Set "separatedList" to a list of strings
  public final void set(String[] strings)
  {
    csvString = null;
    separatedList = strings;
  }


  // Set "csvString" to a csv string
  public final void set(String s)
  {
    separatedList = null;
    csvString = s;
  }


  // Separate string "s" into fields delimited by commas
  public final static String[] toArray(String s)
  {
    return toArray(s, ',');
  }


	// Helper method to trim CSV array fields if required
	public final static String[] toArray(String s, char sepBy, boolean trimmed)
	{
		String[] array = toArray(s, sepBy);
		if (trimmed == false)
			return array;
		if (array == null)
		{
			return null;
		}
		for (int i = 0; i < array.length; i++)
		{
			array[i] = array[i].trim();
		}
		return array;
	}


  // Separate string "s" into strings separated by "sepBy" character
  public final static String[] toArray(String s, char sepBy)
  {
    if (s == null)
    {
      return EMPTY_STRINGS;
    }

    final int strLen = s.length();
    if (strLen == 0)
    {
      return EMPTY_STRINGS;
    }

    int fieldCnt = 0;
    char ch;
    boolean inQuotes = false;
    for (int i = 0; i < strLen; ++i)
    {
      ch = s.charAt(i);
      if (ch == '"')
      {
				inQuotes = !inQuotes;
      }
      else
			if ((inQuotes == false) && (ch == sepBy))
      {
        ++fieldCnt;
      }
    }
    ++fieldCnt;

    String[] outArray = new String[fieldCnt];
    StringBuilder builder;
    boolean loopDone, done;
    int currentLoc = 0;
    int whichString = 0;
		int i = 0;
    done = loopDone = false;
		inQuotes = false;

		do
    {
      builder = new StringBuilder();
      do
      {
        ch = s.charAt(i);
        if (ch == '"')
        {
					inQuotes = !inQuotes;
        }
        else
        if (inQuotes)
        {
          builder.append(ch);
        }
        else
        if (ch == sepBy)
        {
          loopDone = true;
        }
        else
        {
          builder.append(ch);
        }
        if (++i >= strLen)
        {
          loopDone = done = true;
        }
      }
			while(loopDone == false);
      loopDone = false;
      outArray[whichString++] = builder.toString();
    }
		while(done == false);

    if ((whichString < fieldCnt) && (outArray[whichString] == null))
    {
      outArray[whichString] = "";
    }
    return outArray;
  }


	// Parse the input string, ignoring valid quotes characters, returning a "strings per commas" array
	public final static String[] toArrayIgnoreQuotes(final String s, final char sepBy, final int offset)
	{
		int i, currentLoc, fieldCnt, strLen, whichString;
		char ch;
		boolean loopDone, done;
		StringBuilder builder;

		String[] outArray;
		currentLoc = offset;

		strLen = (s == null ? 0 : s.length());

		if (currentLoc < 0)
		{
			if (strLen < 1)
			{
				return EMPTY_STRINGS;
			}
			if (s.charAt(0) == sepBy)
			{
				currentLoc = 1;
			}
			else
			{
				currentLoc = 0;
			}
		}

		if ((strLen - currentLoc) <= 0)
		{
			return EMPTY_STRINGS;
		}

		fieldCnt = 0;
		for (i = currentLoc; i < strLen; ++i)
		{
			if (s.charAt(i) == sepBy)
			{
				++fieldCnt;
			}
		}
		++fieldCnt;

		outArray = new String[fieldCnt];

		whichString = 0;

		done = loopDone = false;

		i = currentLoc;
		do
		{
			builder = new StringBuilder();
			do
			{
				ch = s.charAt(i);
				if (ch == sepBy)
				{
					loopDone = true;
				}
				else
				{
					builder.append(ch);
				}
				if (++i >= strLen)
				{
					loopDone = done = true;
				}
			}
			while(loopDone == false);
			loopDone = false;
			outArray[whichString++] = builder.toString();
		}
		while(done == false);

		if ((whichString < fieldCnt) && (outArray[whichString] == null))
		{
			outArray[whichString] = "";
		}
		return outArray;
	}


	// Parse the input string, ignoring valid quotes characters, returning an array of strings separated by either separator
	public final static String[] toArrayIgnoreQuotes(final String s, final char sepBy1, final char sepBy2, final int offset)
	{
		int i, currentLoc, fieldCnt, strLen, whichString;
		char ch;
		boolean loopDone, done;
		StringBuilder builder;

		String[] outArray;
		currentLoc = offset;

		strLen = (s == null ? 0 : s.length());

		if (currentLoc < 0)
		{
			if (strLen < 1)
			{
				return EMPTY_STRINGS;
			}
			if (s.charAt(0) == sepBy1)
			{
				currentLoc = 1;
			}
			else
			if (s.charAt(0) == sepBy2)
			{
				currentLoc = 1;
			}
			else
			{
				currentLoc = 0;
			}
		}

		if ((strLen - currentLoc) <= 0)
		{
			return EMPTY_STRINGS;
		}

		fieldCnt = 0;
		for (i = currentLoc; i < strLen; ++i)
		{
			if (s.charAt(i) == sepBy1)
			{
				++fieldCnt;
			}
			else
			if (s.charAt(i) == sepBy2)
			{
				++fieldCnt;
			}
		}
		++fieldCnt;

		outArray = new String[fieldCnt];

		whichString = 0;

		done = loopDone = false;

		i = currentLoc;
		do
		{
			builder = new StringBuilder();
			do
			{
				ch = s.charAt(i);
				if (ch == sepBy1)
				{
					loopDone = true;
				}
				else
				if (ch == sepBy2)
				{
					loopDone = true;
				}
				else
				{
					builder.append(ch);
				}
				if (++i >= strLen)
				{
					loopDone = done = true;
				}
			}
			while(loopDone == false);
			loopDone = false;
			outArray[whichString++] = builder.toString();
		}
		while(done == false);

		if ((whichString < fieldCnt) && (outArray[whichString] == null))
		{
			outArray[whichString] = "";
		}
		return outArray;
	}


  // Separate string "s" into fields delimited by spaces, but keeping substrings enclosed in double- or single-quotes preserved
  public final static String[] toArrayOnSpaces(String s)
  {
    if (s == null)
    {
      return null;
    }
    s = s.trim();

    final int strLen = s.length();
    if (strLen == 0)
    {
      return null;
    }

		final char COMMA_SEP = ' ';

		char ch, prevCh;
		int fieldCnt = 0;
		boolean inQuotes = false;
		prevCh = '\u0000';
		for (int i = 0; i < strLen; ++i)
		{
			ch = s.charAt(i);
			if ((ch == '"') || (ch == '\''))
			{
				inQuotes = !inQuotes;
			}
			else
			if ((inQuotes) || (ch != COMMA_SEP) || (prevCh == COMMA_SEP))
			{
			}
			else
			{
				++fieldCnt;
			}
			prevCh = ch;
		}
		++fieldCnt;

		String[] outArray = new String[fieldCnt];
		StringBuilder builder;
		boolean loopDone, done;
		int currentLoc = 0;
		int whichString = 0;
		int i = 0;
		done = loopDone = false;
		inQuotes = false;
		prevCh = '\u0000';

		do
		{
			builder = new StringBuilder();
			do
			{
				ch = s.charAt(i);
				if ((ch == '"') || (ch == '\''))
				{
					inQuotes = !inQuotes;
				}
				else
				if (inQuotes)
				{
					builder.append(ch);
				}
				else
				if ((ch == COMMA_SEP) && (prevCh == COMMA_SEP))
				{
					// Don't store consecutive space characters in the input source string
				}
				else
				if (ch == COMMA_SEP)
				{
					loopDone = true;
				}
				else
				{
					builder.append(ch);
				}
				if (++i >= strLen)
				{
					loopDone = done = true;
				}
				prevCh = ch;
			}
			while(loopDone == false);
			loopDone = false;
			outArray[whichString++] = builder.toString();
		}
		while(done == false);

		return outArray;
  }


  // Separate string "s" into fields delimited using a separator character value
  public final static byte[][] toByteArray(String s, char sepBy)
  {
    int strLen = (s == null ? 0 : s.length());
    if (strLen == 0)
    {
      return null;
    }

    int fieldCnt = 0;
    final int strLenMinOne = strLen - 1;
    for (int i = 0; i < strLenMinOne; ++i)
    {
      if (s.charAt(i) == sepBy)
      {
        ++fieldCnt;
      }
    }
    if (s.charAt(strLenMinOne) == sepBy)
    {
      --strLen;
    }
    // No separators (ignoring a trailing one): the whole string is a single field
    if (fieldCnt == 0)
    {
      byte[][] outArray = new byte[1][strLen];
      for (int i = 0; i < strLen; ++i)
      {
        outArray[0][i] = (byte)s.charAt(i);
      }
      return outArray;
    }
    if (s.charAt(strLenMinOne) == sepBy)
    {
      s = s.substring(0, strLenMinOne);
      strLen = s.length();
      if (strLen == 0)
      {
        return new byte[1][0];
      }
    }

    ++fieldCnt;
    byte[][] outArray = new byte[fieldCnt][];
    ByteBuffer bb;
    boolean loopDone, done;
    char ch;
    int whichString = 0;
		int i = 0;
    done = loopDone = false;

    do
    {
      bb = new ByteBuffer();
      do
      {
        ch = s.charAt(i);
        if (ch == sepBy)
        {
          loopDone = true;
        }
        else
        {
          bb.append((byte)ch);
        }
        if (++i >= strLen)
        {
          loopDone = done = true;
        }
      }
      while(loopDone == false);
      loopDone = false;
      outArray[whichString++] = bb.toBytes();
    }
    while(done == false);

    if ((whichString < fieldCnt) && (outArray[whichString] == null))
    {
      outArray[whichString] = EMPTY_BYTES;
    }

    return outArray;
  }


  // Separate string "s" into fields delimited using a separator character value
  // Returns either a single byte[] or a byte[][] of fields
  public final static Object toByteArrayNEW(String s, char sepBy)
  {
    int strLen = (s == null ? 0 : s.length());
    if (strLen == 0)
    {
      return null;
    }

    int fieldCnt = 0;
    final int strLenMinOne = strLen - 1;
    for (int i = 0; i < strLenMinOne; ++i)
    {
      if (s.charAt(i) == sepBy)
      {
        ++fieldCnt;
      }
    }
    if (s.charAt(strLenMinOne) == sepBy)
    {
      --strLen;
    }


    if (fieldCnt == 0)
    {
      byte[] outArray = new byte[strLen];
      for (int i = 0; i < strLen; ++i)
      {
        outArray[i] = (byte)s.charAt(i);
      }
      return outArray;
    }


    if (s.charAt(strLenMinOne) == sepBy)
    {
      s = s.substring(0, strLenMinOne);
      strLen = s.length();
      if (strLen == 0)
      {
        return new byte[0];
      }
    }

    ++fieldCnt;
    byte[][] outArray = new byte[fieldCnt][];
    ByteBuffer bb;
    boolean loopDone, done;
    char ch;
    int whichString = 0;
		int i = 0;
    done = loopDone = false;

    do
    {
      bb = new ByteBuffer();
      do
      {
        ch = s.charAt(i);
        if (ch == sepBy)
        {
          loopDone = true;
        }
        else
        {
          bb.append((byte)ch);
        }
        if (++i >= strLen)
        {
          loopDone = done = true;
        }
      }
      while(loopDone == false);
      loopDone = false;
      outArray[whichString++] = bb.toBytes();
    }
    while(done == false);

    if ((whichString < fieldCnt) && (outArray[whichString] == null))
    {
      outArray[whichString] = EMPTY_BYTES;
    }

    return outArray;
  }


  // Scan the byte array "baIn" up to "len" bytes, finding fields separated by any byte in "sepBy"
  public final static byte[][] toByteArray(byte[] baIn, int len, byte[] sepBy)
  {
    if (baIn == null)
    {
      return null;
    }

    int baInLen = baIn.length;
    if (baInLen == 0)
    {
      return null;
    }

    if ((len >= 0) && (len < baInLen))
    {
      baInLen = len;
    }

    final int sepByLen = (sepBy == null ? 0 : sepBy.length);
    if (sepByLen == 0)
    {
      byte[][] outArray = new byte[1][];
      outArray[0] = baIn;
      return outArray;
    }


    // Count number of fields to found
    int fieldCnt = 0;
    for (int i = 0; i < baInLen; ++i)
    {
      for (int j = 0; j < sepByLen; ++j)
      {
        if (baIn[i] == sepBy[j])
        {
          ++fieldCnt;
        }
      }
    }
    ++fieldCnt;


    int currentLoc;
    int whichArray;
    boolean loopDone, done;
    int i, j;
    byte b;
    ByteBuffer bb;

    // Structure to hold the separated fields
    byte[][] outArray = new byte[fieldCnt][];

		currentLoc = 0;
    whichArray = 0;
    i = 0;
    done = loopDone = false;

    do
    {
      bb = new ByteBuffer();
      do
      {
        b = baIn[i];
        for (j = 0; j < sepByLen; ++j)
        {
          if (b == sepBy[j])
          {
            loopDone = true;
            break;
          }
        }
        if (!loopDone)
        {
          bb.append(b);
        }

        if (++i >= baInLen)
        {
          loopDone = done = true;
        }
      }
      while(loopDone == false);
      loopDone = false;
      outArray[whichArray++] = bb.toBytes();
    }
    while(done == false);

    if ((whichArray < fieldCnt) && (outArray[whichArray] == null))
    {
      outArray[whichArray] = EMPTY_BYTES;
    }

    return outArray;
  }


  // Scan the byte array "baIn" from "startNdx", finding fields separated by the byte "sepBy"
  public final static byte[][] toByteArray(byte[] baIn, byte sepBy, int startNdx)
  {
    int baInLen = (baIn == null ? 0 : baIn.length);
    if (baInLen == 0)
    {
      return null;
    }

    // Count number of fields to found
    int fieldCnt = 0;
		int sourceNdx = startNdx;
    for ( ; sourceNdx < baInLen; ++sourceNdx)
    {
      if (baIn[sourceNdx] == sepBy)
      {
        ++fieldCnt;
      }
    }

		// # of array entries == # of separators +1
    ++fieldCnt;


    // Structure to hold the separated fields
    byte[][] outArray = new byte[fieldCnt][];


    int currentLoc;
    int whichArray;
    boolean loopDone, done;
    byte b;
    ByteBuffer bb;

		currentLoc = 0;
    whichArray = 0;
    sourceNdx = startNdx;
    done = loopDone = false;

    do
    {
      bb = new ByteBuffer();
      do
      {
        b = baIn[sourceNdx];
        if (b == sepBy)
        {
          loopDone = true;
        }
        if (!loopDone)
        {
          bb.append(b);
        }

        if (++sourceNdx >= baInLen)
        {
          loopDone = done = true;
        }
      }
      while(loopDone == false);
      loopDone = false;

      // No need to check if we've hit the max # of array entries; all done
      outArray[whichArray++] = bb.toBytes();

    }
    while(done == false);

    if ((whichArray < fieldCnt) && (outArray[whichArray] == null))
    {
      outArray[whichArray] = EMPTY_BYTES;
    }

    return outArray;
  }


  // Convenience method
  public final static String[] toStringArray(byte[] baIn, byte[] sepBy)
  {
    return toStringArray(baIn, -1, sepBy);
  }


  // Scan the byte array "baIn" up to "len" bytes, finding fields separated by any byte in "sepBy"
  public final static String[] toStringArray(byte[] baIn, int len, byte[] sepBy)
  {
    if (len < 0)
    {
      len = baIn == null ? 0 : baIn.length;
    }
    byte[][] baa = toByteArray(baIn, len, sepBy);
    len = (baa == null ? 0 : baa.length);
    if (len == 0)
    {
      return null;
    }
    String[] array = new String[len];
    for (int i = 0; i < len; ++i)
    {
      array[i] = new String(baa[i]);
    }
    return array;
  }


  // Convenience method
  public final static byte[][] toByteArray(byte[] baIn, byte[] sepBy)
  {
    return toByteArray(baIn, -1, sepBy);
  }


  // Join strings in String array "Strings[]" with a comma between each string
  public final static String toCsv(String[] strings)
  {
    if (strings == null)
    {
      return "";
    }

    return makeCsv(strings, 0, strings.length - 1);
  }


  public final static String toCsv(Collection<?> col, String separators)
  {
    return toCsv(col, separators, 0);
  }


  public final static String toCsv(Collection<?> col)
  {
    return toCsv(col, null, 0);
  }


  private final static String toCsv(Collection<?> col, String separators, int level)
  {
    if (col == null)
    {
      return null;
    }

    int slen = (separators == null ? 0 : separators.length());
    if (separators == null)
    {
      separators = ",;|&";
    }

    boolean needsSeparator = false;

    Object n;
    StringBuilder builder = new StringBuilder();
    Iterator<?> iter = col.iterator();

    while (iter.hasNext())
    {
      n = iter.next();
      if (n instanceof Collection<?>)
      {
        if (needsSeparator)
        {
          builder.append(getSeparatorForLevel(separators, level));
        }
        else
        {
          needsSeparator = true;
        }
        builder.append(toCsv((Collection)n, separators, level+1));
      }
      else
      if (n == null)
      {
        continue;
      }
      else
      {
        if (needsSeparator)
        {
          builder.append(getSeparatorForLevel(separators, level));
        }
        else
        {
          needsSeparator = true;
        }
        builder.append(n.toString());
      }
    }

    return builder.toString();
  }


  private final static String getSeparatorForLevel(String separators, int level)
  {
    int len = (separators == null ? 0 : separators.length());
    if (level < len)
    {
      return Character.toString(separators.charAt(level));
    }
    else
    {
      return new StringBuilder(" {").append(level+1).append("} ").toString();
    }
  }


  // Join strings in String array "Strings[]"
  // with a comma between each string
  // starting at "startNdx" to end of array
  public final static String toCsv(String[] strings, int startIndex)
  {
    if (strings == null)
    {
      return "";
    }

    return makeCsv(strings, startIndex, strings.length - 1);
  }


  // Separate a comma-separated value (CSV) input string into an array of doubles
  public final static double[] toDoubleArray(String sInput)
  {
    String[] array = toArray(sInput);
    int len = (array == null ? 0 : array.length);
    double[] da = new double[len];
    for (int i = 0; i < len; ++i)
    {
      da[i] = (array[i] == null ? 0 : Double.parseDouble(array[i].trim()));
    }
    return da;
  }


  // Separate a comma-separated value (CSV) input string into an array of ints
  public final static int[] toIntArray(String sInput)
  {
    String[] array = toArray(sInput);
    int len = (array == null ? 0 : array.length);
    int[] ia = new int[len];
    for (int i = 0; i < len; ++i)
    {
      ia[i] = (array[i] == null ? 0 : Integer.parseInt(array[i].trim()));
    }
    return ia;
  }


  // Return just the value portion of each key/value entry in a CSV string
  public final static String[] toValArray(String s)
  {
    String[] array = toArray(s);
    if (array == null)
    {
      return null;
    }
    int len = array.length;
    KeyValPair[] kvp = new KeyValPair[len];
    for (int i = 0; i < len; ++i)
    {
      kvp[i] = new KeyValPair(array[i]);
    }
    for (int i = 0; i < len; ++i)
    {
      array[i] = kvp[i].getVal();
    }
    return array;
  }
  
  public static void main(String[] args)
  {
  	String data;
  	
  	data = "a,b,c,";
  	
  	String[] array = toArrayIgnoreQuotes(data, ',', 0);
  	for (String s : array)
  		System.out.println("["+s+"]");
  }
}
