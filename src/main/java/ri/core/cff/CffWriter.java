package ri.core.cff;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.util.RiHexString;
import ri.core.util.RiNumC;

/**
 * A class for emitting CFF files. Each line represents a data item in text and ends with a '13,10'
 * pair of characters.
 * <p>
 * A line beginning with a single ':' denotes a new 'Item' (a logically related set of data); a line
 * beginning with '::' denotes a 'pushdown' item. An item line may carry a comma followed by its
 * attributes.
 * <p>
 * A checksum of all written characters (CR and LF excluded) is kept. writeTheChecksum() appends a
 * ':CHECKSUM' item with the current sum, followed by filler characters chosen so that the total
 * checksum of the file comes out as a multiple of 256.
 * <p>
 * Any object implementing CffStreamOut can be written using 'sendCffStreamable()'.
 */
public class CffWriter extends BufferedWriter
{
  /**
   * Sum of every character written through any write path, the first line and item lines included.
   * CR and LF are left out, so the sum does not depend on line endings.
   */
  private int checksum = 0;      // sum of all written characters except CR and LF
  /**
   * One-shot flag. setPushdown() sets it, and every putItem call clears it.
   */
  private boolean _pushdown = false;

  //...........................................................................................
  public static void main(String[] args)
  {
    CffWriter dout = null;
    // The embedded CR and LF are written out but not counted in the checksum.
    final String temp = "a\n\rbcde\n";
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      dout = new CffWriter(baos);
      dout.write(temp);
      dout.close();

      byte[] ba = baos.toByteArray();
      FileWriter fw = new FileWriter("sampleOut.cff");
      fw.write(new String(ba));
      fw.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        // Closing again has no effect on an already closed Writer. The catch also absorbs any
        // failure here.
        dout.close();
      }
      catch (Exception e)
      {}
    }
    System.out.println("\nAll Done");
  } // end of main()
//...........................................................................................

  public CffWriter(Writer writer)
  {
    super(writer);
  }

  public CffWriter(OutputStream ostream)
  {
    super(new OutputStreamWriter(ostream));
  }

  public static CffWriter getCffWriterFor(StringWriter stringWriter)
  {
    return new CffWriter(stringWriter);
  }

  /** Uses obj.cffStreamOut() to 'stream' out an object to this CffWriter. */
  public void sendCffStreamable(Object ob) throws IOException
  {
    if (ob instanceof CffStreamOut)
    {
      CffStreamOut streamable = (CffStreamOut) ob;
      streamable.cffStreamOut(this);
    }
    else
    { // not cff streamable
      // Objects that are not streamable are rejected, null included, since null is never an
      // instance.
      throw new IOException("Object not cff streamable: " + ob);
    }
  }

  /** Writes the first Cff line with a freshly generated RiNumC stamp. **/
  public void writeFirstLine() throws IOException
  {
    writeFirstLine((String) null);
  }

  /** Writes the first Cff line with the current Guru time. **/
  public void writeFirstLine(GuruMgr guru) throws IOException
  {
    writeFirstLine(GuruHelper.getGuruTimeAsString36(guru));
  }

  /**
   * Writes the first Cff line with the given gurutime, or a freshly generated RiNumC stamp if it is
   * null or shorter than 6 characters.
   **/
  public void writeFirstLine(String guruTime36) throws IOException
  {
    // Null, empty and short values are all replaced by a fresh RiNumC stamp.
    if (guruTime36 == null || guruTime36.length() < 6)
    {
      guruTime36 = new RiNumC().toString();
    }
    putLine(guruTime36);
  }

  /////////////////////////////////////////////////////////////////////////////
  /*=========================================================================*
   * File writing methods
   *=========================================================================*/
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Writes entire 'text file'. Discards the first line if 'containsInitialTimestamp', inserts a new
   * initial timestamp, and ends with a fresh checksum in place of any existing ':CHECKSUM' item
   * (lines following that item are dropped).
   */
  public void writeFile(GuruMgr guru, String entire, boolean containsInitialTimestamp)
      throws IOException
  {
    BufferedReader din = new BufferedReader(new StringReader(entire));

    String s; // current line

    if (containsInitialTimestamp)
    { // then read/discard:
      // Dropped so that the file carries only the stamp written next.
      din.readLine(); // read and toss out
    } // end of if-then

    // emit trustworthy timestamp
    writeFirstLine(guru);

    boolean wroteTheChecksum = false;

    // A StringReader stays ready until closed, so the end of input is found by the null check
    // below.
    while (din.ready())
    {
      s = din.readLine();
      if (s == null) break;

      // Matches any line starting with ':checksum' in any case. The stored sum would be stale, so
      // a fresh one replaces it and every line after it is dropped.
      if (s.startsWith(":") && s.toLowerCase().startsWith(":checksum"))
      {
        writeTheChecksum();
        wroteTheChecksum = true;
        break; // we'll write the only check sum and then call it a day!
      } // end of if-then

      // readLine() strips \n, \r or \r\n, so every kept line is rewritten ending in CR LF.
      write(s);
      newLine();
    } // end of while

    // Either way, the file ends with exactly one checksum item.
    if (!wroteTheChecksum)
    { // then write the checksum at end of file
      writeTheChecksum();
    } // end of if-then

  } // end of writeFile()

  /**
   * Writes characters 'text' to 'pathname' as a CFF file (see writeFile()).
   */
  // //////////////////////////////////////////////////////////////////////////////
  public static void writeEntireFile(GuruMgr guru, //
      String pathname, // target filename
      String text, // characters to write
      boolean containsInitialTimestamp)// true, iff already timestamped
      throws IOException
  { //......................................................................//
    CffWriter cffWriter = null;
    try
    {
      // FileWriter encodes with the platform default charset.
      cffWriter = new CffWriter(new FileWriter(new File(pathname)));
      cffWriter.writeFile(guru, text, containsInitialTimestamp);
      // Flush errors reach the caller; only errors from close() are swallowed.
      cffWriter.flush();
    }
    finally
    {

      try
      {
        if (cffWriter != null) cffWriter.close();
      }
      catch (IOException ignored)
      {}
    }
  } // end of writeEntireFile()
  ///////////////////////////////////////////////////////////////////////////////////////////////

  public static final String remapChars(String s)
  {
    return CffReader.remapChars(s);
  }

  public static final String unmapChars(String s)
  {
    return CffReader.unmapChars(s);
  }

  //...........................................................................................
  /** Returns the bytes from Cff streaming out an object thru a CffWriter. */
  public static byte[] getBytesFrom(CffStreamOut cffs) throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    CffWriter dout = new CffWriter(baos);
    try
    {
      // close() must run before baos is read. Otherwise characters still buffered in the writers
      // would be missing.
      cffs.cffStreamOut(dout); // will write to dout, baos, and stick the bytes in a byte[]
    }
    finally
    {
      try
      {
        dout.close();
      }
      catch (Exception e)
      {}
    }
    // Encoded with the platform default charset, since the OutputStreamWriter is built without
    // one.
    return baos.toByteArray(); // the bytes written through dout
  } // end of getBytesFrom()
  //...........................................................................................

  public static String getStringFrom(CffStreamOut cffs) throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    CffWriter dout = new CffWriter(baos);
    try
    {
      cffs.cffStreamOut(dout); // will write to dout, baos, and stick the bytes in a byte[]
    }
    finally
    {
      try
      {
        dout.close();
      }
      catch (Exception e)
      {}
    }
    // Decoded with the platform default charset, the same one used to encode.
    return baos.toString(); // the bytes written through dout
  } // end of getStringFrom()

  /**
   * Returns the current Cff checksum (only counts supposedly characters and not the newline pairs
   * (CR+LF)).
   */
  public int getChecksum()
  {
    return checksum;
  }

  /**
   * Writes sum-makers. Sum-makers will make checksum a multiple of 256 mod. I.e., is used after a
   * call to :CHECKSUM to make the final checksum of the file come out as zero!
   */
  private void makeCheckSumZero() throws IOException
  {
    // Each of the five filler characters adds at least 48 ('0'), and 5*48 + 16 = 256. With r =
    // checksum % 256, tmp runs from 17 to 272 and the fillers add 512 - r in all. That leaves the
    // sum at a multiple of 256. For r = 0, tmp = 272 gives 'z','z','z','b','0' = 122*3 + 98 + 48 =
    // 512.
    int tmp = 256 - getChecksum() % 256 + 16;
    for (int i = 0; i < 5; i++)
    { // always five characters, each at least '0'
      // Each 'z' adds 48 + 74, so tmp drops by 74. Even 272 needs at most three of them before the
      // rest fits in one character.
      if (tmp > 74)
      {
        write('z'); // 122 -> 'z'
        tmp -= 74;
      }
      else if (tmp == 0)
      {
        write('0'); // 48 -> '0'
      }
      else
      {
        write((char) (48 + tmp)); // '1' thru 'z' - avoid sending control chars
        tmp = 0;
      }
    } // end of for loop
  } // end of makeCheckSumZero()

  // //////////////////////////////////////////////////////////////////////////////////////

  /**
   * Writes an item line of type 'type', as a pushdown item if pushdown was set.
   */
  public void putItem(String type) throws IOException
  { // put RiItem Line (type)
    // Uses, then clears, any pending pushdown.
    putItem(type, _pushdown);
  } // end of putItem()

  /**
   * Writes an item line of type 'type' with the attributes 'attribs', as a pushdown item if pushdown
   * was set.
   */
  // //////////////////////////////////////////////////////////////////////////////////////
  public void putItem(String type, // a type
      KeyValMap attribs) // the attributes
      throws IOException
  { // put RiItem Line (type + attribs)
    putItem(type, attribs, _pushdown);
  } // end of putItem()
  // //////////////////////////////////////////////////////////////////////////////////////

  public void emitItem(String itemName, List<?> contents) throws IOException
  {
    // contents must not be null. Null elements are skipped, and every other element gets its own
    // line.
    final int clen = contents.size();
    putItem(itemName);
    for (int i = 0; i < clen; i++)
    {
      Object ob = contents.get(i);
      if (ob != null)
      {
        write(ob.toString());
        newLine();
      }
    }
  }

  public void putItem(String type, boolean pushdown) throws IOException
  {
    putItem(type, null, pushdown);
  }

  // //////////////////////////////////////////////////////////////////////////////////////
  /**
   * Writes an item line ':type' (or '::type' if 'pushdown'), followed by ',' and the attributes if
   * there are any. Resets the pushdown flag afterwards.
   */
  public void putItem(String type, // a type, + attribs
      KeyValMap attribs, boolean pushdown) throws IOException
  {
    // The pushdown flag is cleared at the end even when it is passed in explicitly.
    if (pushdown)
    { // ':' = 58. A '::' means a 'pushdown' item
      write("::");
    } // end of if-then
    else
    {
      write(':');
    } // end of ifElse-then

    // A null type writes a bare ':' or '::' line.
    if (type != null)
    {
      write(type); // write out type
    } // end of if-then

    // An empty attribute map writes no comma.
    if (attribs != null && attribs.size() > 0)
    { // write comma + attributes
      write(",");
      write(attribs.toString());
    } // end of if-then

    // write line ending
    newLine();

    // set back to false:
    _pushdown = false;

  } // end of putItem()
  // //////////////////////////////////////////////////////////////////////////////////////

  /**
   * Writes the whole byte array in hex as a line of ascii text followed by the usual newline.
   */
  public void putLine(byte[] ba) throws IOException
  {
    write(RiHexString.toHex(ba));
    newLine();
  } // end of putLine()

  /**
   * Writes the array of strings 'sa' (using ',' as separator) as a line of ascii text followed by
   * the usual newline.
   */
  public void putLine(String[] sa) // put the string array as a CFF line
      throws IOException
  {
    // A null array writes nothing, not even a line ending. An empty array writes an empty line.
    if (sa == null) return;

    final int len = sa.length;
    if (len > 0)
    {
      write(sa[0]);
    } // end of if-then

    // Empty strings still get their separator, so empty fields keep their positions.
    for (int i = 1; i < len; i++)
    { // we can have pairs of empties
      write(',');
      write(sa[i]);
    } // end of for loop

    newLine();
  } // end of putLine()

  /** Writes the String 's' as a line of ascii text followed by the usual newline. */
  public void putLine(String s) throws IOException
  {
    write(s);
    newLine();
  } // end of putLine()

  /**
   * Writes the List of Objects (calls their .toString()) as a line of ascii text followed by the
   * usual newline, each on its own line.
   */
  public void putLine(final List<?> list) throws IOException
  {
    // A null or empty list writes nothing. Each non-null element gets its own line.
    int len = list == null ? 0 : list.size();
    for (int i = 0; i < len; i++)
    {
      Object ob = list.get(i);
      if (ob != null)
      {
        write(ob.toString());
        newLine();
      }
    }
  }

  public void setPushdown()
  {
    _pushdown = true;
  }

  public void setPushdown(boolean b)
  {
    _pushdown = b;
  }

  /////////////////////////////////////////////////////////////////////////////
  /*=========================================================================*
   * Starting Writer methods
   *=========================================================================*/
  /////////////////////////////////////////////////////////////////////////////

  /** Inserts a 13 followed by a 10 in the output stream and leaves the stream ready for next data. */
  @Override
  public void newLine() throws IOException
  {
    // write CRLF out
    write(13);
    // Every line ends in CR LF whatever the platform separator. Both go through write(int), which
    // leaves them out of the checksum.
    write(10);
  }

  /*=========================================================================*
   * Overridden write methods
   *=========================================================================*/
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Writes a character to the stream and adds it to the checksum unless it is a CR or LF.
   */
  @Override
  public void write(int c) throws IOException
  {
    // BufferedWriter.write(int) does not call back into the overridden methods, so each character
    // is counted once.
    super.write(c);
    if (c != 10 && c != 13)
    { // not count the CRLF pairs
      checksum += c;
    } // end of if-then
  } // end of write(int c)

  /** Writes a String to the character stream. */
  @Override
  public void write(String s, int off, int len) throws IOException
  {
    char[] cbuf;
    cbuf = s.toCharArray();
    // Only the characters in off..off+len are summed, matching what is passed on.
    for (int i = off; i < off + len; i++)
    {
      char c = cbuf[i];
      if (c != 10 && c != 13)
      { // not count the CRLF pairs
        checksum += c;
      } // end of if-then
    } // end of for loop
    // Goes straight to the char[] write of BufferedWriter, because calling this.write would count
    // the characters twice. Writer.write(String) routes here, so plain write(String) calls are
    // counted too.
    super.write(cbuf, off, len);
  } // end of write(s)

  /** Writes a char array to the character stream. */
  @Override
  public void write(char[] cbuf, int off, int len) throws IOException
  {
    for (int i = off; i < off + len; i++)
    {
      char c = cbuf[i];
      if (c != 10 && c != 13)
      { // not count the CRLF pairs
        checksum += c;
      } // end of if-then
    } // end of for loop
    super.write(cbuf, off, len);
  } // end of write(cbuf)

  public void writeTheChecksum() throws IOException
  {
    putLine(":CHECKSUM");
    // The digits of this line are counted before makeCheckSumZero() reads the sum, so the fillers
    // balance them as well.
    putLine(getChecksum() + ""); // line with the current checksum
    makeCheckSumZero(); // TO END WITH AN ACCURATE CHECKSUM!
    // Ends the filler line without changing the sum.
    newLine();
  }
} // end of class
