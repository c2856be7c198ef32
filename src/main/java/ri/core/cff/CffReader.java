/*
 * Reads the line-based CFF text format on top of BufferedReader. Lines that start with ':' are
 * item headers and the lines between them are data. getNextItem scans forward to the next header,
 * and the getNextLine... and read... methods take data lines one at a time. Each of those marks
 * the stream first and calls reset when it meets the next header, so that header stays unread for
 * the following getNextItem. mark and reset also save and restore a running checksum of the
 * characters read and the pushdown flag, so both stay consistent when a line is pushed back.
 */
package ri.core.cff;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import ri.core.container.KeyValPair;
import ri.core.container.KeyValueList;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.util.Csv;
import ri.core.util.RiHexString;

public class CffReader extends BufferedReader {
//----------------------------------------------------------------------------------------------		
			
	private static final String[] STRINGA0 = new String[0];
	/**
	 * Shared pair built from "", returned by getNextLineAsKeyVals for a line that splits into no
	 * elements.
	 */
	private static final KeyValPair KVPA0 = new KeyValPair("");

//----------------------------------------------------------------------------------------------		
			
	private static final int BUFF_LEN = 20000;
	/**
	 * Running sum of the low byte of every character taken through readLine or the array read
	 * methods; for example, the line "AB" adds 65 + 66 = 131.
	 */
	private int checksum = 0;
	private int prevchecksum = 0;
	/**
	 * True when the last header found by getNextItem started with "::" rather than ':'.
	 */
	private boolean _pushdown = false;
	private boolean _prevPushdown = false;
	private boolean _traceMode = false;
	/**
	 * Set only by readPatternEntryLine and readVectorEntry, and read by callers through
	 * lastLineReadHadContinuationEnding.
	 */
	private boolean _lastLineReadHadContinuationEnding = false;

//----------------------------------------------------------------------------------------------		
			
	public CffReader(InputStream din) {
		// InputStreamReader without a charset decodes with the platform default charset.
		super(new InputStreamReader(din));
	}

//----------------------------------------------------------------------------------------------		
			
	public CffReader(Reader rdr) {
		super(rdr);
	}

//----------------------------------------------------------------------------------------------		
			
	public static CffReader createReader(GuruMgr guru, Query query)
													throws NullPointerException, GuruException {
		if(guru == null) {
			return null;
		}
		// Exceptions from objRetrieve pass to the caller, while a null result is reported as a
		// null reader.
		byte[] bytes = guru.objRetrieve(query);
		if(bytes == null)
		{
			return null;
		}
		return new CffReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
	}

//----------------------------------------------------------------------------------------------		
			
	public static CffReader getCffReaderFor(File file) {
		InputStream is = null;
		if(file.exists()) {
			try {
				// The whole file is read into memory at once, so the length is cast to int.
				int flen  = (int)file.length();
				is = new FileInputStream(file);
				byte[] bytes = new byte[flen];
				// A single read call may return fewer bytes than asked for; the reader is still
				// built from the full-length buffer, so any unread tail stays zero bytes.
				int cnt = is.read(bytes);
				if(cnt != flen) {
					System.out.println("Warning: read " + cnt + " bytes but expected " + flen);
				}
				return new CffReader(new ByteArrayInputStream(bytes));
			} catch(Exception e) {
			} finally {try{is.close();}catch(Exception e2){}}
		}
		return null;
	}

//----------------------------------------------------------------------------------------------		
			
    public static CffReader getCffReaderFor(String s) {
        if(s == null) {
            return null;
        } else {
            return new CffReader(new StringReader(s));
        }
    }

//----------------------------------------------------------------------------------------------		
			
	public int getChecksum() {return checksum;}

//----------------------------------------------------------------------------------------------		
			
	public CffItemHeader getNextItemAndAttributes() throws IOException {
		return CffItemHeader.makeFrom(getNextItem());
	}

//----------------------------------------------------------------------------------------------		
			
	public String getNextItem() throws IOException {
		// The mark is set before the loop so that a reset after this call returns to the point
		// before the header was read.
		mark(BUFF_LEN);
		String s = null;
		String nameAndAttribs = null;
		boolean done = false;
		// Cleared after mark has saved the previous value, so reset brings back the pushdown state
		// from before this call.
		_pushdown = false;
		do {
			s = readLine();
			if(s == null) {
				done = true;
			} else {
				int slen = s.length();
				// Data lines met while scanning are passed over; readLine has already skipped
				// empty lines.
				if(slen < 1 || s.charAt(0) != ':') {
					// no-op
				} else
				if(slen >= 2 && s.charAt(1) == ':') {
					
					// For "::Sub,x=1" the result is "Sub,x=1" with pushdown set; for ":Item" it is
					// "Item"; a lone ':' or "::" gives "".
					_pushdown = true;
					nameAndAttribs = (slen < 3) ? "" : s.substring(2);
					done = true;
				 } else {
					nameAndAttribs = (slen < 2) ? "" : s.substring(1);
					done = true;
				}
			}
			// Scanning also stops when nothing more is ready, and then the result stays null if no
			// header line was seen.
			if(!ready()) {
				done = true;
			}
		} while(!done);
		return nameAndAttribs;
	}

//----------------------------------------------------------------------------------------------		
			
	public String[] getNextLine() throws IOException {
		String s = getNextLineAsString();
		return getAsStringArray(s);
	}

//----------------------------------------------------------------------------------------------		
			
	public String[] getAsStringArray(String s) {
		if(s == null) {return null;}
		// An empty line gives the shared empty array rather than asking Csv to split it.
		if(s.length() < 1) {return STRINGA0;}
		String[] sa = Csv.toArray(s);
		if(sa == null) {return null;}
		return sa;
	}

//----------------------------------------------------------------------------------------------		
			
	public byte[] getNextLineAsBytes() throws IOException {
		mark(BUFF_LEN);
		String s = null;
		if (ready()) {
			s = readLine();
        }
		if(s == null) {
			return null;
		}
		// A header line is unread with reset so that getNextItem can find it; null therefore means
		// either end of input or end of the current item.
		if(s.length() > 0 && s.charAt(0) == ':') {
			reset();
			return null;
		}
		return RiHexString.toBytes(s);
	}

//----------------------------------------------------------------------------------------------		
			
	public KeyValPair getNextLineAsKeyValPair(boolean uppercaseTheKey) throws IOException {
		String s = getNextLineAsString();
		if(s == null) {
			return null;
		}
		return new KeyValPair(s, uppercaseTheKey);
	}

//----------------------------------------------------------------------------------------------		
			
	public KeyValPair[] getNextLineAsKeyValPairs(boolean uppercaseTheKeys)
													throws IOException {
		String s = getNextLineAsString();
		return convertToKeyValPairs(s, uppercaseTheKeys);
	}

//----------------------------------------------------------------------------------------------		
			
	public KeyValPair[] convertToKeyValPairs(String s, boolean uppercaseTheKeys) {
		if(s == null) {return null;}
		String[] sa = getAsStringArray(s);
		int cnt = (sa == null) ? 0 : sa.length;
		KeyValPair[] outA = new KeyValPair[cnt];
		for(int i = 0; i < cnt; i++) {
			outA[i] = new KeyValPair(sa[i], uppercaseTheKeys);
		}
		return outA;
	}

//----------------------------------------------------------------------------------------------		
			
	public Object getNextLineAsKeyVals(boolean uppercaseTheKeys) throws IOException {
		String[] sa = getNextLine();
		if(sa == null) {
			return null;
		}
		int cnt = sa.length;
		switch(cnt) {
			case 0:
				// The type of the result depends on the element count, so callers must test it
				// with instanceof.
				return KVPA0;
			case 1: {
				// A single element goes through the one-argument KeyValPair constructor, which is
				// not passed uppercaseTheKeys.
				return new KeyValPair(sa[0]);
			}
			default: {
				KeyValPair[] kvA = new KeyValPair[cnt];
				for(int i = 0; i < cnt; i++) {
					kvA[i] = new KeyValPair(sa[i], uppercaseTheKeys);
				}
				return kvA;
			}
		}
	}

//----------------------------------------------------------------------------------------------		
			
	public String getNextLineAsString() throws IOException {
		mark(BUFF_LEN);
		String s = null;
		if (ready()) {
			s = readLine();
        }
		if(s == null) {
			return null;
		}
		if(s.length() > 0 && s.charAt(0) == ':') {
			reset();
			return null;
		}
		return s;
	}

//----------------------------------------------------------------------------------------------		
			
	public boolean isPushdown() {return _pushdown;}

//----------------------------------------------------------------------------------------------		
			
	@Override
	public void mark(int readAheadLimit) throws IOException {
		// Snapshots are taken before delegating so reset can return checksum and pushdown to
		// exactly this point.
		prevchecksum = checksum;
		_prevPushdown = _pushdown;
		super.mark(readAheadLimit);
	}

//----------------------------------------------------------------------------------------------		
			
	@Override
	public int read(char cbuf[]) throws IOException {
		// This calls the superclass three-argument read directly rather than the override below,
		// so each character is added to the checksum once; at end of stream retVal is -1 and the
		// loop does not run.
		int retVal = super.read(cbuf, 0, cbuf.length);
		if(cbuf != null) {
			for (int i = 0; i < retVal; i++) {
	            checksum += (cbuf[i] & 0x0000ff);
	        }
		}
		return retVal;
		
	}

//----------------------------------------------------------------------------------------------		
			
	@Override
	public int read(char cbuf[], int off, int len) throws IOException {
		int retVal = super.read(cbuf, off, len);
		if(cbuf != null) {
			for(int i = off; i < off + retVal; i++) {
				// Only the slots filled in this call, from off to off + retVal - 1, are summed.
				checksum += (cbuf[i] & 0x0000ff);
	        }
		}
		return retVal;
		
	}

//----------------------------------------------------------------------------------------------		
			
	// Skips empty lines and adds the characters of the returned line to the checksum.
	@Override
	public String readLine() throws IOException {
		String s = null;
		int len = 0;
		// Empty lines are read and dropped until a non-empty line or end of input; at end of input
		// len is -1, so nothing is added to the checksum.
		do{
			s = super.readLine();
			
			if(s == null) {
				len = -1;
			} else {
				len = s.length();
			}
		} while(len == 0);
		for (int i = 0; i < len; i++) {
	            checksum += (s.charAt(i) & 0x0000ff);
	    }	
		return s;
	}

//----------------------------------------------------------------------------------------------		
			
	public String readLineCleanAndSimple() throws IOException {
		// Returns the raw next line, empty lines included, and bypasses the blank-line skipping
		// and the checksum code of the readLine override.
		return super.readLine();
	}

//----------------------------------------------------------------------------------------------		
			
	public String readToNextItem() throws IOException {
		boolean done = false;
		StringBuilder sb = new StringBuilder();
		char prevCh = (char)0;
		while(!done) {
			// Each character gets a fresh mark of 3, so reset steps back over only the ':' just
			// read.
			mark(3);
			if(!ready()) {
				done = true;
				continue;
			}
			int i = read();
			if(i < 0) {
				done = true;
				continue;
			}
			char ch = (char)i;
			// A ':' counts as the next item only right after a line break; prevCh starts as char
			// 0, so a ':' as the very first character is kept as data. For "abc\n:Next" the result
			// is "abc\n" and the stream is left at ":Next".
			if(ch == ':' && (prevCh == '\n' || prevCh == '\r')) {
				reset();
				done = true;
			} else {
				sb.append(ch);
			}
			prevCh = ch;
		}
		if(sb.length() == 0) {
			return null;
		}
		return sb.toString();
	}

//----------------------------------------------------------------------------------------------

	public static String remapChars(String s) {
        // Line feed, carriage return, comma and semicolon, which act as separators in this format,
        // are swapped for the control characters 14, 15, 11 and 12 so a value can pass through one
        // CSV field; for example, "a,b" becomes 'a', char 11, 'b'.
        final char delim1 = (char)0x0a;  // 10
        final char delim2 = (char)0x0d;  // 13
        final char delim3 = (char)0x2c;  // 44
        final char delim4 = (char)0x3b;  // 59
        final char sub1   = (char)0x0e;  // 14
        final char sub2   = (char)0x0f;  // 15
        final char sub3   = (char)0x0b;  // 11
        final char sub4   = (char)0x0c;  // 12

        // is this right? It makes CFF not human readable...
        
        int len = (s == null) ? 0 : s.length();

        boolean needingSubstitution = false;
        
        // A first pass looks for any character to replace, so a string without them is returned as
        // the same instance; a null string has length 0 and is returned as null.
        out:
        for(int i=0; i < len ; i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case delim1:
                case delim2:
                case delim3:
                case delim4:
                    needingSubstitution = true;
                    break out;
            }
        }

        // No character needing substitution at all? Return the string as is:
        if(!needingSubstitution) return s;

        // The second pass edits a copy in place at the same indexes, so the length never changes.
        StringBuilder sb = new StringBuilder(s);
        for(int i=0; i < len ; i++) {
            switch (sb.charAt(i)) {
                case delim1: sb.setCharAt(i, sub1); break;
                case delim2: sb.setCharAt(i, sub2); break;
                case delim3: sb.setCharAt(i, sub3); break;
                case delim4: sb.setCharAt(i, sub4); break;
                default:  // no substitution required
            }
        }
        return sb.toString();
    }

//----------------------------------------------------------------------------------------------

    public static String unmapChars(String s) {
        final char delim1 = (char)0x0a;  // 10  '\012' '\n'
        final char delim2 = (char)0x0d;  // 13  '\015' '\r'
        final char delim3 = (char)0x2c;  // 44  ','
        final char delim4 = (char)0x3b;  // 59  ';'
        final char sub1   = (char)0x0e;  // 14
        final char sub2   = (char)0x0f;  // 15
        final char sub3   = (char)0x0b;  // 11
        final char sub4   = (char)0x0c;  // 12

        // is this right? It makes CFF not human readable...
        
        int len = (s == null) ? 0 : s.length();

        // The inverse of remapChars; a round trip gives back the input only if it held none of the
        // characters 11, 12, 14 or 15 to begin with, since those come back as separators.
        boolean needingSubstitution = false;
        
        out:
        for(int i=0; i < len ; i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case sub1:
            case sub2:
            case sub3:
            case sub4:
                    needingSubstitution = true;
                    break out;
            }
        }

        // No substitute character at all? Return the string as is:
        if(!needingSubstitution) return s;

        StringBuilder sb = new StringBuilder(s);
        for(int i=0; i < len ; i++) {
            switch (sb.charAt(i)) {
            case sub1: sb.setCharAt(i, delim1); break;
            case sub2: sb.setCharAt(i, delim2); break;
            case sub3: sb.setCharAt(i, delim3); break;
            case sub4: sb.setCharAt(i, delim4); break;
            }
        }
        return sb.toString();
    }

//----------------------------------------------------------------------------------------------		
			
	public OrderedMap readMultiLineEntry() throws IOException {
		return readMultiLineEntry(false, null);
	}

//----------------------------------------------------------------------------------------------		
			
	public OrderedMap readMultiLineEntry(OrderedMap omap) throws IOException {
		return readMultiLineEntry(false, omap);
	}

//----------------------------------------------------------------------------------------------		
			
	public OrderedMap readMultiLineEntry(boolean allowDuplicateKeynames) throws IOException {
		return readMultiLineEntry(allowDuplicateKeynames, null);
	}

//----------------------------------------------------------------------------------------------		
			
	private OrderedMap readMultiLineEntry(boolean allowDuplicateKeynames, OrderedMap omap)
																				throws IOException {
		// Lines are gathered into one map until a line whose first element has no '=', a header
		// line or the end of input.
		boolean first_line = true;
		// Set when the first line starts with key=value, and then only that one line is read.
		boolean oneline_only = false;
		while(ready()) {	
			String[] sa = getNextLine();
			if(sa == null) {
				if(omap != null){omap.clearDirtyBit();}
				return omap;
			}
			int len = sa.length;
			for(int i = 0; i < len; i++) {
				String s = sa[i];
				int pos = (s==null) ? -1 : s.indexOf('=');
				
				KeyValPair kvp = (pos < 0) ? null : new KeyValPair(s, false);
				// After the first line, a line that starts without '=' belongs to the next entry;
				// reset goes back to the mark that getNextLineAsString set for this line, so only
				// this line is unread. For "Title", "a=1,b=2", "Other" the map holds Title, a=1
				// and b=2, and "Other" is left to be read next.
				if(!first_line && (i == 0) && (kvp == null)) {
					reset();
					if(omap != null){omap.clearDirtyBit();}
					return omap;
				}
				if(first_line) {
					first_line = false;
					if((i == 0) && (kvp != null)) {
						oneline_only = true;
					}
				}
				if(omap == null) {
					omap = new OrderedMap(allowDuplicateKeynames);
				}
				// Elements without '=', or with no key parsed, are stored as bare values with add;
				// the rest go in as key/value pairs with put.
				if((kvp == null) || (kvp.getKey() == null)) {
					if(s != null) {
						omap.add(s);
					}
				} else {
					omap.put(kvp);
				}
			}
			// Every return path clears the dirty bit, so a freshly read map starts out unchanged;
			// a map passed in by the caller is filled and returned, and null is returned if
			// nothing was read.
			if(oneline_only){
				if(omap != null){omap.clearDirtyBit();}
				return omap;
			}
		}
		if(omap != null){omap.clearDirtyBit();}
		return omap;
	}

//----------------------------------------------------------------------------------------------		
			
	public OrderedMap readAsOrderedMap(boolean uppercaseTheKeys) throws IOException {
		String[] sa = getNextLine();
		return toMap(sa, uppercaseTheKeys, false);
	}

//----------------------------------------------------------------------------------------------		
			
	public static OrderedMap toMap(String csv, boolean uppercaseTheKeys) {
		return toMap(Csv.toArray(csv), uppercaseTheKeys, false);
	}

//----------------------------------------------------------------------------------------------		
			
	private static OrderedMap toMap(
							String[] csvArray, boolean uppercaseTheKeys, boolean allowDuplicateKeys) {
		// Every element becomes a KeyValPair, even one without '='; duplicate keys are not allowed
		// on this path.
		if(csvArray == null) {
			return null;
		}
		int len = csvArray.length;
		OrderedMap omap = new OrderedMap(allowDuplicateKeys);
		for(int i = 0; i < len; i++) {
			omap.put(new KeyValPair(csvArray[i], uppercaseTheKeys));
		}
		omap.clearDirtyBit();
		return omap;
	}

//----------------------------------------------------------------------------------------------		
			
	public KeyValueList readPatternEntryLine() throws IOException {
		String s = getNextLineAsString();
		// The flag is worked out on the raw line before it is split, and a header or end of input
		// sets it to false.
		_lastLineReadHadContinuationEnding = hasContinuationLineEnding(s);
		String[] sa = getAsStringArray(s);
		if(sa == null) {
			return null;
		}
		int saLen = sa.length;
		KeyValueList list = new KeyValueList();
		for(int i = 0; i < saLen; i++) {
			s = sa[i];
			int pos = (s==null) ? -1 : s.indexOf('=');
			// Each element is split at its first '='. For "x=1,y=,z" the list holds (x, "1"), (y,
			// "") and (null, "z").
			if(pos < 0) {
				list.add(null, s);
			} else if(pos == (s.length() - 1)) {
				list.add(s.substring(0, pos), "");
			} else {
				list.add(s.substring(0, pos), s.substring(pos + 1));
			}
		}
		return list;
	}

//----------------------------------------------------------------------------------------------		
			
	public String readVectorEntry() throws IOException {
		// Uses readLine directly, without a mark or a test for ':', so a header line is returned
		// like any other line.
		String retS = readLine();
		_lastLineReadHadContinuationEnding = hasContinuationLineEnding(retS);
		return retS;
	}

//----------------------------------------------------------------------------------------------		
			
    public OrderedMap readContinuationTypeEntry(boolean allowDuplicateKeys) throws IOException {
        // Joined continuation lines are split and sorted into bare values and key/value pairs, as
        // readMultiLineEntry does; an empty array leaves the map null.
        String s = readLineWithContinues();
		String[] sa = getAsStringArray(s);
		if(sa == null) {
			return null;
		}
        int len = sa.length;
        OrderedMap omap = null;
        for(int i = 0; i < len; i++) {
        	s = sa[i];
			int pos = (s==null) ? -1 : s.indexOf('=');
            KeyValPair kvp = (pos < 0) ? null : new KeyValPair(s, false);
            if(omap == null) {
                omap = new OrderedMap(allowDuplicateKeys);
            }
            if((kvp == null) || (kvp.getKey() == null)) {
                if(s != null)  {
                    omap.add(s);
                }
            } else {
                omap.put(kvp);
            }
        }
		if(omap != null){omap.clearDirtyBit();}
        return omap;
    }

//----------------------------------------------------------------------------------------------		
			
    public boolean lastLineReadHadContinuationEnding() {
    	return _lastLineReadHadContinuationEnding;
    }
        
//----------------------------------------------------------------------------------------------

    private String readLineWithContinues() throws IOException {
        boolean done = false;
        StringBuilder sb = null;
        String s1 = null;
        do {
            String s = getNextLineAsString();
            if (s == null) {
                done = true;
            } else {
                // The first line is kept as a string, and a StringBuilder is made only once a
                // second line has to be appended.
                if (s1 == null) {
                	s1 = s;
                } else {
                    if (sb == null) {
                        sb = new StringBuilder(s1);
                    }
                    // Lines are joined with no separator added, so "a=1," followed by "b=2" gives
                    // "a=1,b=2".
                    sb.append(s);
                }
                // A header line or end of input also stops the join, because getNextLineAsString
                // then returns null.
                if (!hasContinuationLineEnding(s)) done=true;
            }
        } while (!done);
        if (sb == null) {
            return s1;
        } else {
            return sb.toString();
        }

    }

//----------------------------------------------------------------------------------------------		
			
    public static boolean hasContinuationLineEnding(String s) {
        if (s == null) {
            return false;
        }
        int pos = s.length() - 1;
        // Trailing whitespace is skipped and only the last visible character is tested; "a=1, \t"
        // gives true, while "" and "   " give false.
        while (pos >= 0) {
			char ch = s.charAt(pos);
			if(Character.isWhitespace(ch)) {
				pos--;
				continue;
			}
        	switch(ch)	{
		        case '=':
		        case ',':
		        case ';':	return true;

		        default:	return false;
        	}
        }
        return false;
    }
    
//----------------------------------------------------------------------------------------------
	
	@Override
	public void reset() throws IOException {
		// State is restored before the stream is moved back, matching the snapshot taken in mark.
		checksum = prevchecksum;
		_pushdown = _prevPushdown;
		super.reset();
		if(_traceMode){System.out.println("cff> [RESET]");}
	}
	
//----------------------------------------------------------------------------------------------	
	
	public void setTraceMode(boolean b) {
		_traceMode = b;
	}
	
//----------------------------------------------------------------------------------------------
}
