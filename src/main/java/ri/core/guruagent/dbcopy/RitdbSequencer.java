package ri.core.guruagent.dbcopy;

import java.io.IOException;
import java.io.InputStream;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.guruagent.Logger;
import ri.core.guruagent.Source_;
import ri.core.pipe.PipeClientTimeoutException;

//**************************************************************************************************************
//* RitdbSequencer:: drives the RitdbAssembler for one RITdb 'end' file
//**************************************************************************************************************
public class RitdbSequencer
{
	//***************************************************************
	//* contructors
	//***************************************************************
	public RitdbSequencer()
	{ super(); }
	
	//***************************************************************
	//* assembleThePieces():: tells the assembler to get the pieces
	//* and stitch them back together into a single rtdb
	//***************************************************************
	public boolean assembleThePieces(	GuruMgr guru,
									    KeyValMap kvmEndFile,
									    Source_ source,
									    boolean allowMissingEntries) throws GuruException
	{
		//-- How Many Pieces are we looking for?
		int pktCntExpected = 0;
		
		//-- add on
		_itemCnt++;
		
		// With no end file the count stays 0. The missing PartOf then ends the call below.
		if( kvmEndFile == null )
			pktCntExpected = 0;
		else
		{
			// The end file's SortOrder is taken as the total piece count, e.g. "5" expects pieces
			// 1 to 5.
			pktCntExpected = calcNoOfPieces(kvmEndFile);
			log(3, "Item " + _itemCnt + ": Expecting " + pktCntExpected + " input RITdb files.");
		}
		
		//-- do we have more than one?
		if( pktCntExpected <= 0 )
			log(2, "Warning, RitdbSequencer Received a null 'end' file. Ignoring...");
		
		//-- prep the assembler for action
		String partOfId = (kvmEndFile == null ? null : kvmEndFile.getValFor("ri.sys.PartOf"));
		// Returns false before the assembler is set up, so its previous setup is left as it was.
		if( partOfId == null )
		{
			log(2, "RitdbCopy got an empty 'PartOf' value. Ignoring...");
			return false; //--------------------------------------------------------> Early Exit
		}
		
		//-- build our query
		Query query = new Query("ri.sys.PartOf" + '=' + partOfId, 0);
		
		//-- tell the assembler where to go and what to do
		_assembler.setup(guru, query, pktCntExpected);
		
		//-- assemble the pieces. If a timeout problem pops up, try again immediately
		boolean redo = false;
		// MAX_REDOS 2 allows three attempts in all. The third timeout is rethrown to the caller.
		int redoCntr = 0;
		int MAX_REDOS = 2;
		while( true )
		{
			redo = false;
			
			//-- try, try again
			try
			{
				// true is returned only when assembly completed, including the case where missing
				// entries were allowed.
				_assembler.assemble(source, allowMissingEntries);
				return true; //--------------> Early Exit
			}
			catch( GuruException e )
			{ 
				//-- retrying?
				Exception ex = e.getOriginalException();
				// Only a GuruException caused by a pipe timeout is retried. Any other Guru error
				// skips the file.
				if( ex != null && ex instanceof PipeClientTimeoutException )
				{
					if( ++redoCntr <= MAX_REDOS )
					{
						redo = true;
						log(2, "WARNING Guru Timeout. Re-trying: [" + query + "]");
					}
					else
						throw e;
				}
				else
				{
					//-- we done didn't do her
					log(1, "Guru Error assembling RITdb file for PartOf=" + partOfId + " [" + query + "]: " + e.getMessage() + ". File skipped");
					return false; //--------------------------------------------------------> Early Exit
				}
			}
			catch( IOException e )
			{ log(1, "File Error assembling RITdb file for PartOf=" + partOfId + "[" + query + "]: " + e.getMessage() + ". File skipped"); return false; }
			catch( IncompleteRitdbException e )
			{
				//-- do we have a possible here?
				if( e.isPossibleRaceCondition() )
					log(2, "Possible race condition on the next to the last RITdb entry for PartOf=" + partOfId + ". Skipping for now... [" + query + "]");
				else
				{
					log(1, "Missing " + e.missingCnt() + " input RITdb files (" + e.missing() + ") for PartOf=" + partOfId + ". Skipping for now... [" + query + "]");
				}
				
				// Incomplete sets are skipped in both cases, so a later call can try again once
				// the pieces arrive.
				return false; //--------------------------------------------------------> Early Exit
			}
			catch( Exception e )
			{
				log(1, "Warning: Problem assembling RITdb file (skipped) [" + query + "]: " + e.getMessage());
				System.out.println("RitdbSequencer:: Warning: Problem assembling RITdb file: [" + query + "]: " + e);
				System.out.println("--------------------------------------");
				e.printStackTrace();
				System.out.println("--------------------------------------\n");
				return false; //--------------------------------------------------------> Early Exit
			}
			
			//-- only a timeout retry gets here
			if( redo == false )
			{
				log(1, "Warning: Problem assembling RITdb file [" + query + "] <internal error>");
				return false; //--------------------------------------------------------> Early Exit
			}
		}
	}
	
	//***************************************************************
	//* getAsSream():: returns a stream to the file
	//***************************************************************
	public InputStream getAsStream() throws IOException
	{ return _assembler.getAsStream(); }
	
	//***************************************************************
	//* log
	//***************************************************************
	private void log(int level, String s)
	{ Logger.instance().out(level, s); }
	
	//***************************************************************
	//* calcNoOfPieces():: calculates the correct number of expected
	//* pieces from the data contained in the kvm file
	//***************************************************************
	private static int calcNoOfPieces(KeyValMap kvmEndFile)
	{
		//-- sanity check
		if( kvmEndFile == null )
			return 0; //-------------------> Early Exit
	
		//-- get the sort order from this file
		String s = kvmEndFile.getValFor("ri.sys.SortOrder");
		
		//-- parse out the sort order
		int cnt;
		// A missing or unparsable SortOrder counts as one piece, as does a value below 1.
		try
		{ cnt = Integer.parseInt(s); }
		catch( Exception e )
		{ cnt = 1; }
		
		//-- not negative....
		if( cnt < 1 )
			cnt = 1;
		
		return cnt;
	}
	
	//***************************************************************
	//* data
	//***************************************************************
	private RitdbAssembler _assembler = new RitdbAssembler();
	/**
	 * Counts every call, including those without an end file. It is used only in log text.
	 */
	private int _itemCnt = 0;
}
