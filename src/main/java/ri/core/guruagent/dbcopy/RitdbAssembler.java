package ri.core.guruagent.dbcopy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ri.core.dbase.DbUtilitiesFromRtalk;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guru.QuerySingle;
import ri.core.guruagent.Logger;
import ri.core.guruagent.Source_;

//**************************************************************************************************************
//* RitdbAssembler:: assembles the database for a RITDB object
//**************************************************************************************************************
public class RitdbAssembler
{
	//***************************************************************
	//* Constructors / Setup / Initialize
	//***************************************************************
	public RitdbAssembler()
	{}
	
	//***************************************************************
	//* setup():: save the data source, query and expected pkt cnt
	//***************************************************************
	public void setup(GuruMgr guru, Query query, int pktCntExpected)
	{
		// Must be called before assemble(), which uses all three values.
		_guru = guru;
		_query = query;
		_pktCntExpected = pktCntExpected;
	}
	
	//***************************************************************
	//* log(level, msg)
	//***************************************************************
	private void log(int level, String s)
	{ Logger.instance().out(level,s); }
	
	//***************************************************************
	//* assemble():: assembles the pieces and re-builds the rtdb
	//* into the temporary assembly file.
	//* This method will throw either an IOException when unable to
	//* open the out file, or an SQLException when the rebuilding of
	//* the database fails midstream
	//***************************************************************
	public void assemble(Source_ source, boolean allowMissingEntries) throws GuruException,
																			IOException,
																			IncompleteRitdbException,
																			SQLException
	{
		//-- okey dokey! See if we can find a match
		RitdbSorter ritdbSorter = new RitdbSorter(_pktCntExpected);
		
		//-- holds the db file from guru
		KvqList kvqKeysList = _guru.keyValuesQuery(_query, _keysNeeded);
		_guru.keyValuesQuery_1Key(_query, "ri.sys.Cid");
		_guru.keyValuesQuery_1Key(_query, "ri.sys.SortOrder");
		
		//-- grab us the sort key - handy on reassembling the file later
		int len = (kvqKeysList == null ? 0 : kvqKeysList.size());
		// Each row lands in the slot given by its SortOrder. Rows with a null Cid or an unparsable
		// or non-positive SortOrder are dropped and show up as missing.
		for( int i=0; i < len; i++ )
			ritdbSorter.setRcvdPkt(kvqKeysList.get(i));
		
		//-- good time to check on completeness
		if( ritdbSorter.isRcvdAllPkts() == false )
		{
			// Gathered before the allowMissingEntries check so the missing pieces are logged
			// either way.
			String missing = ritdbSorter.getMissingPktsAsString();
			int cnt = ritdbSorter.getMissingPktCnt();
			boolean possibleRaceCondition = ritdbSorter.isOnlyMissingNextToLastItem();
			log(1, " *Missing " + cnt + " RITdb pieces: [" + missing + "]");
			
			//-- skip the missing stuff?
			if( allowMissingEntries == false )
				throw new IncompleteRitdbException(cnt, missing, possibleRaceCondition);
		}
		
		//-- get and dump 'em
		String[] cids = ritdbSorter.getCidList();
		int partsCnt = (cids == null ? 0 : cids.length);
		// When missing entries are allowed, cids keeps null slots for them. The merged result goes
		// to the relative TEMP_RITDB_ASSEMBLY_FILE, the same file getAsString and getAsStream
		// read.
		DbUtilitiesFromRtalk.mergeDatabases(	_guru,
												cids,
												"ritdb1",
												TEMP_RITDB_ASSEMBLY_FILE);
	}
	
	//***************************************************************
	//* fetchAndSave()
	//***************************************************************
	private void fetchAndSave(BufferedOutputStream dout, String cid) throws GuruException, IOException
	{
		//-- wrong
		if( cid == null )
		{
			log(1, "Error: fetchAndSave asked to fetch a Guru Object with No CID Value. Ignoring...");
			return; //-----------------------------------------------------------> Early Exit
		}
		
		//-- fire query and fetch
		Query query = new QuerySingle(cid);
		// Only element 1 of the response holds the piece's bytes. A shorter response, or a null
		// element 1, writes nothing.
		byte[][] response = _guru.guruRetrieve(query);
	
		//-- sanity check response
		if( response != null && response.length >= 2 && response[1] != null )
		{
			byte[] ritdbPart =  response[1];
			dout.write(ritdbPart);
		}
		else
			log(2, "Warning: Fetched [" + query + "] from Guru:  This object had no data. Ignoring...");
	}
	
	//***************************************************************
	//* getAsString()::
	//***************************************************************
	public String getAsString()
	{
		BufferedInputStream din = null;
		StringBuilder sb = new StringBuilder();
		try
		{
			//-- open and read in
			din = new BufferedInputStream(new FileInputStream(TEMP_RITDB_ASSEMBLY_FILE));
			// Each byte becomes one char with the same numeric value. Any error ends the read and
			// returns what was read so far, possibly "".
			while( din.available() > 0 )
				sb.append((char)din.read());
		}
		catch( Exception e )
		{ log(1, "Error: unable to read RITdb assembly file [" + TEMP_RITDB_ASSEMBLY_FILE + "]: " + e); }
		finally
		{
			//-- do some cleanup
			try
			{ din.close(); }
			catch( Exception e )
			{ /* ignore */ }			
		}
		
		//-- return what we have
		return sb.toString();
	}
	
	//***************************************************************
	//* getAsStream()::
	//***************************************************************
	public InputStream getAsStream() throws IOException
	{ return new BufferedInputStream(new FileInputStream(TEMP_RITDB_ASSEMBLY_FILE)); }
	
	//***************************************************************
	//* data
	//***************************************************************
	private GuruMgr _guru = null;
	private Query _query  = null;
	private int _pktCntExpected = 0;
	
	//***************************************************************
	//* The keys needed
	//***************************************************************
	private static final List<String> _keysNeeded = Arrays.asList("ri.sys.Cid", "ri.sys.SortOrder");
	
	/**
	 * A relative name, so it resolves against the process working directory.
	 */
	private static final String TEMP_RITDB_ASSEMBLY_FILE = "$$ritdbcopy.ritdb$$";
}
