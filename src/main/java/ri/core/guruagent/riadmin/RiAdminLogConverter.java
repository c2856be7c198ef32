/*
 * Turns test log objects stored in Guru into one CSV of test-execution events. compileDataFor is
 * called once per log object: it fetches the object by CID and reads its INFO, EVENTS and STATS
 * sections. From these it adds start, stop, open, close and summary rows to a shared entry list,
 * and records, per trace id, the exec name and the lot and sublot seen over time. toCsv is then
 * called to sort every collected row with OrderedMapTimeComparator and write the rows under a
 * header. State builds up across calls, and the sequence tracker is static, so every converter
 * instance shares it.
 */
package ri.core.guruagent.riadmin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import ri.core.cff.CffReader;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruMgr;
import ri.core.guru.QuerySingle;
import ri.core.guruagent.Logger;

public class RiAdminLogConverter
{
    private GuruMgr                _guru         = null;
    /**
     * Rows for the CSV from every object compiled so far; gatherEvents or gatherStats creates the
     * list on first use.
     */
    private ArrayList<OrderedMap>  _entries      = null;
    /**
     * Maps a trace id to its test exec name; compileData fills it and toCsv looks names up in it.
     */
    private HashMap<String,String> _idToTeName   = new HashMap<String,String>();
    /**
     * Per trace id, the lot and sublot with the time each was seen; toCsv asks for the values that
     * apply at each row's time.
     */
    private IdTable                _lotTable     = new IdTable();
    
    /**
     * Static, so every sequence number seen by any converter in the process goes into the same
     * tracker.
     */
    private static Seqnos          _seqnos       = new Seqnos();
    
    /**
     * Event names and stats types whose entries do not become CSV rows.
     */
    private HashSet<String>        _otherStatsEventNames = new HashSet<String>();
    private HashSet<String>        _otherStatsTypes      = new HashSet<String>();
    private HashSet<String>        _otherEventNames      = new HashSet<String>();
    
    /**
     * Handler entries from the STATS and EVENTS sections, kept apart from the CSV rows.
     */
    private ArrayList<OrderedMap>
                                   _handlerStatsEvents = new ArrayList<OrderedMap>();
    private ArrayList<OrderedMap>
                                   _handlerEvents      = new ArrayList<OrderedMap>();
    
    
	public RiAdminLogConverter( GuruMgr guru )
	{
		_guru = guru;
	}
	
	
	public void compileDataFor( KeyValMap kvm )
	{
		CffReader din = null;
		RiInfo     currentInfo = null;
		
		// Nothing is done without a Guru connection or an entry to read.
		if ( _guru == null )
		{
			return;
		}
		
		if ( kvm == null )
		{
			return;
		}
		
		String cidVal = kvm.getValFor( "ri.sys.Cid" );
		if ( cidVal == null )
		{
			log( 1, new StringBuilder().append("RiAdminLogConverter.toCsv(): No CID found for entry: [")
										.append(kvm.toStringAbbrev()).append("] Aborted.").toString() );
			return;
		}
		
		ArrayList<OrderedMap> currentEvents = null;
		
		try
		{
			// The whole object is fetched by its CID and parsed as a CFF stream.
			byte[] bytes = _guru.objRetrieve( new QuerySingle( cidVal ) );
			din = bytes == null ? null : new CffReader(new ByteArrayInputStream(bytes));
			if ( din == null )
			{
				log( 1, new StringBuilder().append("RiAdminLogConverter.toCsv(): No object found for entry: [")
											.append(kvm.toStringAbbrev()).append("] Aborted.").toString() );
				return;
			}
			
			int     sequenceNo  = 0;
			KeyValPair kvpSeqno    = null;
			KeyValPair kvpStatsTime = null;
			boolean done = false;
			// Sections are read in file order. Each INFO replaces the sequence and time pairs, so
			// EVENTS and STATS carry the values of the most recent INFO, or null if no INFO came
			// before them.
			while ( !done )
			{
				String item = din.getNextItem();
				if ( item == null )
				{
					done = true;
					continue;
				}
				
				if ( item.equalsIgnoreCase("INFO") )
				{
					currentInfo = new RiInfo( din );
					
					sequenceNo = currentInfo.getAsInt("SEQUENCE", 0);
					_seqnos.add( Integer.valueOf(sequenceNo) );
					kvpSeqno = new KeyValPair( "Sequence", new StringBuilder().append(sequenceNo).toString() );
					
					String stopTime = fetchStoptimeFrom( currentInfo );   // expected in Guru Date format
					long   tstamp = dateToTimestamp( stopTime );
					kvpStatsTime = new KeyValPair( "time", new StringBuilder().append(tstamp).toString() );
				}
				else if ( item.equalsIgnoreCase("EVENTS") )
				{
					// Only the last EVENTS section's list survives for compileData, but every
					// section's rows still go into _entries.
					currentEvents = gatherEvents( din, kvpSeqno );
				}
				else if ( item.equalsIgnoreCase("STATS") )
				{
					gatherStats( din, kvpSeqno, kvpStatsTime );
				}
			}
			
			//
			// We have everything in a single file...
			//   now, compile the data
			compileData( currentEvents );
		}
		catch ( IOException e )
		{
			log( 1, new StringBuilder().append("RiAdminLogConverter.toCsv(): Error creating a file reader for: [")
										.append(kvm.toStringAbbrev()).append("] Aborted. Exception=")
										.append(e).toString() );
			return;
		}
		finally
		{
		    // Close failures are absorbed by the empty catch, and so is the null reader left when
		    // nothing was fetched.
		    try { din.close(); } catch ( Exception e ) {}
		}
	}
	
	
    /**
     * Marks statistics rows as "summary" in the CSV's Action column.
     */
    private final KeyValPair KVP_ACTION_SUMMARY = new KeyValPair( "action", "summary" );
    
    
	/**
	 * Reads entries until the reader returns null at the end of the section, and returns only the
	 * Testexec rows kept from this section.
	 */
	private ArrayList<OrderedMap> gatherEvents( CffReader din, KeyValPair kvpSeqno )
	throws IOException
	{
		if ( _entries == null )
		{
			_entries = new ArrayList<OrderedMap>();
		}
		
		ArrayList<OrderedMap> currentEvents = new ArrayList<OrderedMap>();
		
		while ( true )
		{
			OrderedMap m = din.readMultiLineEntry(true);
			if ( m == null )
			{
				break;
			}
			String eventName = (String) m.get("name");
			// Non-Testexec entries are diverted: Handler entries go to _handlerEvents, and any
			// other name, null included, goes to _otherEventNames.
			if ( eventName == null || !eventName.equalsIgnoreCase("Testexec") )
			{
				if ( eventName != null && eventName.equalsIgnoreCase("Handler") )
				{
					_handlerEvents.add( m );
					continue;
				}
				_otherEventNames.add(eventName);
				continue;
			}
			String action = (String) m.get("action");
			if ( action == null )
			{
				action = "";
			}
			// Only these four actions become rows, each stamped with the sequence pair; other
			// Testexec actions are dropped.
			if ( action.equals("start") || action.equals("stop") || action.equals("open") || action.equals("close") )
			{
				m.put( kvpSeqno );
				_entries.add( m );
				currentEvents.add( m );
			}
		}
		
		return currentEvents;
	}
	
	
	private void gatherStats( CffReader din, KeyValPair kvpSeqno, KeyValPair kvpStatsTime )
	throws IOException
	{
		if ( _entries == null )
		{
			_entries = new ArrayList<OrderedMap>();
		}
		
		while ( true )
		{
			OrderedMap m = din.readMultiLineEntry(true);
			if ( m == null )
			{
				break;
			}
			// The first value of an entry names its type, and only Statistics entries are
			// considered.
			String type = m.getKeyValueAt(0);
			if ( type == null || !type.equalsIgnoreCase("Statistics") )
			{
				_otherStatsTypes.add(type);
				continue;
			}
			String eventName = (String) m.get("name");
			if ( eventName != null && eventName.equalsIgnoreCase("Testexec") )
			{
				// Testexec statistics become summary rows, carrying the sequence and the INFO stop
				// time as their "time".
				m.put( kvpSeqno );
				m.put( kvpStatsTime );
				m.put( KVP_ACTION_SUMMARY );
				_entries.add( m );
			}
			else if ( eventName != null && eventName.equalsIgnoreCase("Handler") )
			{
				_handlerStatsEvents.add( m );
			}
			else
			{
				_otherStatsEventNames.add(eventName);
				continue;
			}
				
		}
	}
	
	
	/**
	 * For each Testexec event that has an id, records the exec name, plus the lot and sublot with
	 * the event's time.
	 */
	private void compileData( ArrayList<OrderedMap> currentEvents )
	{
		Iterator<OrderedMap> iter = currentEvents == null ? null : currentEvents.iterator();
		while ( iter != null && iter.hasNext() )
		{
			OrderedMap m = iter.next();
			m = new OrderedMap( m, true );
			String eventName = (String) m.get("name");
			if ( eventName == null || !eventName.equalsIgnoreCase("Testexec") )
			{
				continue;
			}
			
			String hashId = (String) m.get("id");
			if ( hashId == null )
			{
				continue;
			}
			
			String teName = (String) m.get("exec");
			if ( teName == null )
			{
				// take it from the "name" field - if any
				m.remove("name");
				teName = (String) m.get("name");
			}
			if ( teName != null && teName.length() > 0 )
			{
			    _idToTeName.put( hashId, teName );
			}
			
			String lot = (String) m.get("lot");
			String sublot = (String) m.get("sublot");
			// Rows with neither a lot nor a sublot add nothing to the lot table; when only one is
			// present, the other is stored as "***".
			if ( ( lot == null || lot.length() <= 0 )  && ( sublot == null || sublot.length() <= 0 ) )
			{
				continue;
			}
			if ( lot == null )
			{
				lot = "***";
			}
			if ( sublot == null )
			{
				sublot = "***";
			}
			
			// A missing or unparsable time becomes 0.
			long t = toLong( (String) m.get("time") );
			_lotTable.put( hashId, lot, sublot, t );
		}
	}
	
	
	
	/**
	 * Writes a header, then one line per Testexec row; the rows are sorted first, so toCsv can be
	 * called after any number of compileDataFor calls.
	 */
	public String toCsv()
	{
		ArrayList<Integer> missing = _seqnos.getMissingValues();
		int seqmissing = missing.size();
		
		int seqmin = 0;
		int	seqmax = 0;
		int	seqlen = _seqnos.size();
		if ( seqlen > 0 )
		{
			seqmin = _seqnos.get(0).intValue();
			seqmax = _seqnos.get(seqlen-1).intValue();;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("Timestamp,seq. no.,Date,Time,Action,Units Tested,Duration(sec),trace id,TestExec,Lot,Sublot,Test Plan");
		
		if ( _entries != null )
		{
			// The sort is in place, so _entries keeps the new order for later calls.
			Collections.sort( _entries, OrderedMapTimeComparator.instance() );
		}
		
		Iterator<OrderedMap> iter = _entries == null ? null : _entries.iterator();
		while ( iter != null && iter.hasNext() )
		{
			OrderedMap m = iter.next();
			String eventName = (String) m.get("name");
			if ( eventName == null || !eventName.equalsIgnoreCase("Testexec") )
			{
				continue;
			}
			
			String hashId = (String) m.get("id");
			String teName = _idToTeName.get(hashId);
			
			long secSince1990 = toLong( (String) m.get("time") );
			String csvDateTime = tformat( secSince1990 );
			// tformat gives "date,time"; the fallbacks keep exactly two fields for the Date and
			// Time columns even without a comma.
			if ( csvDateTime == null )
			{
				csvDateTime = ",";
			}
			else if ( csvDateTime.indexOf(',') < 0 )
			{
				csvDateTime += ',';
			}
			
			sb.append("\n");
			// Row layout: raw seconds since 1990, sequence, date, time, cleaned action, count as
			// units tested, sum as duration, trace id and exec name; then what the lot table
			// returns for that id and time, then the plan. Null values leave an empty field.
			sb.append(secSince1990);
			sb.append(',');

			String s = (String) m.get("Sequence");
			if ( s != null )
			{
				sb.append(s);
			}
			sb.append(',');
			sb.append(csvDateTime);
			sb.append(',');
			s = (String) m.get("action");
			if ( s != null )
			{
				sb.append(clean(s));
			}
			sb.append(',');
			s = (String) m.get("count");
			if ( s != null )
			{
				sb.append(s);
			}
			sb.append(',');
			s = (String) m.get("sum");
			if ( s != null )
			{
				sb.append(s);
			}
			sb.append(',');
			sb.append(hashId);
			sb.append(',');
			if ( teName != null )
			{
				sb.append(teName);
			}
			sb.append(_lotTable.getAsCsv(hashId, toLong((String) m.get("time"))));;
			sb.append(',');
			// Test Plan
			s = (String) m.get("plan");
			if ( s != null )
			{
				sb.append(s);
			}
			
			// Remaining
			m = new OrderedMap( m, true );
			// Leftover keys, after dropping the first entry and every key already used or not
			// wanted, are appended as one final field in the map's string form.
			m.remove(0);
			m.remove("name");
			m.remove("name");
			m.remove("exec");
			m.remove("time");
			m.remove("action");
			m.remove("total");
			m.remove("duration");
			m.remove("plan");
			m.remove("passed");
			m.remove("lot");
			m.remove("sublot");
			m.remove("id");
			m.remove("Sequence");
			m.remove("id");
			m.remove("count");
			m.remove("sum");
			m.remove("sum2");
			m.remove("min");
			m.remove("max");
			m.remove("mean");
			m.remove("stddev");
			sb.append(',').append(m);
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Converts seconds since 1990 to "M/D/YYYY,H:MM:SS" in the default time zone; month, day and
	 * hour are not zero-padded. With a UTC default zone, 3661 gives "1/1/1990,1:01:01".
	 */
	private final String tformat( long timestamp )
	{
		long val = timestamp;
		val *= 1000;
		
		//
		// t: secs since Jan 01, 1990; vs. secs since Jan 01, 1970.
		//
		val += 631152000000L;
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(val);
	
		int yr   = cal.get(Calendar.YEAR);
	
		// calendar month starts with 0
		int mo   = cal.get(Calendar.MONTH) + 1;
		
		int date = cal.get(Calendar.DATE);
		int hr   = cal.get(Calendar.HOUR_OF_DAY);
		int min  = cal.get(Calendar.MINUTE);
		int sec  = cal.get(Calendar.SECOND);
		
		StringBuilder sb = new StringBuilder();
		sb.append( new StringBuilder().append(mo).append('/').append(date).append('/').append(yr).append(',').append(hr).append(':').toString() );
		if ( min < 10 )
		{
			sb.append('0');
		}
		sb.append( Integer.toString(min) );
		sb.append(':');
		if ( sec < 10 )
		{
			sb.append('0');
		}
		sb.append( Integer.toString(sec) );
		
		return sb.toString();
	}
	
	
	/**
	 * Returns the first value of the STOPDATE entry as text, or null when the info, the entry or
	 * the value is missing.
	 */
	private final String fetchStoptimeFrom( RiInfo info )
	{
		if ( info == null )
		{
			return null;
		}
		OrderedMap mp = info.get( "STOPDATE" );
		if ( mp == null )
		{
			return null;
		}
		Object ob = mp.getValueAt( 0 );
		if ( ob == null )
		{
			return null;
		}
		return ob.toString();
	}
	
	
	/**
	 * Parses "YYYY-MM-DD-hh.mm.ss." text, where each field counts only if its separator follows
	 * it. A bad year, month or day gives 0, while a bad hour, minute or second just leaves that
	 * field 0. The Calendar keeps the current milliseconds, but the final division by 1000 drops
	 * them. For example, "2001-02-03-04.05.06." sets month index 1, day 3 and 04:05:06.
	 */
	private final long dateToTimestamp( String guruFormatDateTimeString )
	{
		int yr   = 0;
		int mo   = 0;
		int date = 0;
		int hr   = 0;
		int min  = 0;
		int sec  = 0;
		
		int p;
		
		String s = guruFormatDateTimeString;
		if ( s == null )
		{
			return 0L;
		}
		
		p = s.indexOf('-');
		if ( p < 0 )
		{
			return 0L;
		}
	
		try {
		yr = Integer.parseInt( s.substring(0, p) );
		} catch ( Exception e ) { return 0L; }
		s  = s.substring(p+1);
		
		p = s.indexOf('-');
		if ( p >= 0 )
		{
			try {
			mo = Integer.parseInt( s.substring(0, p) ) - 1;
			} catch ( Exception e ) { return 0L; }
			s  = s.substring(p+1);
		}
		
		p = s.indexOf('-');
		if ( p >= 0 )
		{
			try {
			date = Integer.parseInt( s.substring(0, p) );
			} catch ( Exception e ) { return 0L; }
			s  = s.substring(p+1);
		}
		
		p = s.indexOf('.');
		if ( p >= 0 )
		{
			try {
			hr = Integer.parseInt( s.substring(0, p) );
			} catch ( Exception e ) { }
			s  = s.substring(p+1);
		}
		
		p = s.indexOf('.');
		if ( p >= 0 )
		{
			try {
			min = Integer.parseInt( s.substring(0, p) );
			} catch ( Exception e ) { }
			s  = s.substring(p+1);
		}
		
		p = s.indexOf('.');
		if ( p >= 0 )
		{
			try {
			sec = Integer.parseInt( s.substring(0, p) );
			} catch ( Exception e ) { }
			s  = s.substring(p+1);
		}
	
		Calendar cal = Calendar.getInstance();
		cal.set( yr, mo, date, hr, min, sec );
		
		long timeval = cal.getTimeInMillis();
		
		//
		// Daylight Saving offset
		//
		// The calendar already applies the zone's daylight-saving offset for this date.

		// Jan 1, 1990 (as opposed to Jan 1, 1970)
		timeval -= 631152000000L;
	
		// convert to seconds
		timeval /= 1000;
		
		return timeval;
	}
	
	
	/**
	 * Rearranges "YYYY-MM-DD-hh.mm.ss." text into "MM/DD/YYYY,hh:mm:ss" without parsing numbers.
	 * Time fields without a trailing dot default to "00", and a missing date separator gives null.
	 */
	private final String reformatTime( String guruFormatDateTimeString )
	{
		// "MM/DD/YYYY,hh:mm:ss"
		
		int p;
		String s = guruFormatDateTimeString;
		if ( s == null )
		{
			return null;
		}
	
		p = s.indexOf('-');
		if ( p < 0 )
		{
			return null;
		}
	
		String yr  = s.substring(0, p);
		s  = s.substring(p+1);
		
		p = s.indexOf('-');
		if ( p < 0 )
		{
			return null;
		}
	
		String mo  = s.substring(0, p);
		s  = s.substring(p+1);
		
		p = s.indexOf('-');
		if ( p < 0 )
		{
			return null;
		}
	
		String date  = s.substring(0, p);
		s  = s.substring(p+1);
		
		StringBuilder sb = new StringBuilder();
		sb.append(mo).append('/').append(date).append('/').append(yr).append('/');
		String hr = "00";
		String min = "00";
		String sec = "00";
		
		p = s.indexOf('.');
		if ( p >= 0 )
		{
			hr  = s.substring(0, p);
			s  = s.substring(p+1);
		}
		
		p = s.indexOf('.');
		if ( p >= 0 )
		{
			min  = s.substring(0, p);
			s  = s.substring(p+1);
		}
		
		p = s.indexOf('.');
		if ( p >= 0 )
		{
			sec  = s.substring(0, p);
			s  = s.substring(p+1);
		}
		
		return new StringBuilder()
						.append(mo)
						.append('/')
						.append(date)
						.append('/')
						.append(yr)
						.append(',')
						.append(hr)
						.append(':')
						.append(min)
						.append(':')
						.append(sec)
						.toString();
	}
	
	
	/**
	 * Missing or non-numeric text gives 0 instead of an exception.
	 */
	private long toLong( String s )
	{
		try {
		return Long.parseLong(s);
		} catch ( Exception e ) { return 0L; }
	}
	
	
	/**
	 * Removes every single quote, so "it's" becomes "its"; text without one is returned unchanged.
	 */
	private final String clean( String s )
	{
		if ( s == null )
		{
			return s;
		}
		
		// remove all single quote ( ' )s
		int p = s.indexOf('\'');
		if ( p < 0 )
		{
			return s;
		}
		
		StringBuilder sb = new StringBuilder(s);
		while (true)
		{
			p = sb.indexOf("'");
			if ( p < 0 )
			{
				break;
			}
			sb.deleteCharAt(p);
		}
		return sb.toString();
	}
	
	
	private void log( int level, String s )
	{
	    Logger.instance().out( level, s );
	}
	
}
