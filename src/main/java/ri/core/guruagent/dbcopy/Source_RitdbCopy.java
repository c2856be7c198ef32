/*
 * Copies RITdb data found in Guru to the destination. The inherited Source_ flow hands each match
 * to performSourceAction, where the RitdbSequencer assembles the pieces; the result is then sent,
 * and the source objects are tagged as copied. The sequencer is the state shared between assembly
 * and getSourceStreamData, which streams whatever was last assembled, so a send must follow a
 * successful assembly. Before any of that, cleanUpGuruResponseList drops Begin entries whose
 * PartOf group already has a datalog tagged as copied, and addInNeededKeys makes sure the PartOf
 * value that pruning reads is fetched.
 */
package ri.core.guruagent.dbcopy;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.container.KeyValMap;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guru.StreamAndByteArray;
import ri.core.guruagent.GuruAgentFunction;
import ri.core.guruagent.Source_;

public class Source_RitdbCopy
extends Source_
{

    /**
     * Holds the pieces assembled for the current match; getSourceStreamData reads them back when
     * the data is sent.
     */
    private RitdbSequencer _ritdbSeq = new RitdbSequencer();
	
	public Source_RitdbCopy( GuruAgentFunction parent, CffReader din )
	throws IOException
	{
		super(parent, din);
	}
	
	
	protected void startSourceActions()
	{

	}
	
	protected void performSourceAction( KeyValMap kvmEndFile ) throws GuruException
	{
	    // True lets assembly go ahead when some pieces of the set are absent, instead of failing
	    // the whole set.
	    boolean allowMissingEntries = true;
		boolean assembledOk = _ritdbSeq.assembleThePieces(getGuru(), kvmEndFile, this, allowMissingEntries);
		if ( assembledOk )
		{
		    boolean sentOk = true;
	    	// Cleared before each send so no extension change is applied to the assembled output.
	    	setDestChangeFileExt(null);
		    sentOk = sendOutTheData(kvmEndFile);
		    if ( sentOk )
		    {
		    	// Tagging happens only after a successful send, so a failed send leaves the
		    	// sources untagged and eligible on a later pass.
		    	tagSourceFilesAsSuccessfullyCopied(kvmEndFile);
		    }
		}
	}
	
	
	protected void finishSourceActions()
	{
		
	}
	
	protected StreamAndByteArray getSourceStreamData() throws IOException
	{
		byte[] guruAttributes = null;
		// The stream comes from the sequencer's most recent assembly, and no Guru attribute bytes
		// go with it.
		return new StreamAndByteArray(_ritdbSeq.getAsStream(), guruAttributes);
	}
	
	
	protected String getSourceDescription()
	{
		return "RitdbCopy";
	}
	
	
	protected KvqList cleanUpGuruResponseList( GuruMgr guru, KvqList matchingKeys, int matchOnNdx )
	{
		// filter out duplicate files first via standard mechanism
		matchingKeys = super.cleanUpGuruResponseList(guru, matchingKeys, matchOnNdx);
		int len = matchingKeys == null ? 0 : matchingKeys.size();
		if ( len == 0 )
		{
			return matchingKeys;			
		}
		String matchOnCriteria = getMatchOnCriteria(matchOnNdx);
		if ( matchOnCriteria == null )
		{
			return matchingKeys;			
		}
		// Pruning applies only to Begin-type searches; the criteria are lowered first, so the
		// check ignores case.
		if ( matchOnCriteria.toLowerCase().indexOf("ri.sys.type=begin") < 0 )
		{
			return matchingKeys;			
		}
		if ( _tagKeyCopied == null )
		{
			return matchingKeys;
		}
		
		//
		// Program will not get here, unless all of the following conditions are met:
		//   * Searching for ri.sys.Type=Begin ritdb files.
		//   * We are using a tag to indicate files already copied (e.g. Dest.Key.Copied=yes)
		//
		// In this last case, we will fetch and save all Datalog PartOfs that match the
		//    Dest.Key.Copied=yes tag.
		// If this list is non-empty, then some Datalogs for the following "match-on" PartOfs
		//   are already at the destination. These need to be pruned from the "matchingKeys" list.
		//
		Query query = new Query( matchOnCriteria, 0 );
		List listPartOf = null;
		String key = "ri.sys.PartOf";
		try
		{
			// Collects the PartOf value of every object matching the criteria; the loop below
			// checks each one for an already copied datalog.
			listPartOf = guru.keyValuesQuery_1Key(query, key);
			if ( listPartOf == null )
			{
				return matchingKeys;
			}			
		}
		catch ( Exception e )
		{
		    log( 1,
		         new StringBuilder()
		             .append("Error in querying Guru for duplicates: Guru=[")
		             .append(guru).append("], Query=[").append(query).append("], Key=[").append(key)
		             .append("], Error=").append(e).toString() );
		    return matchingKeys;
		}

		
		HashSet<String> pruneThisPartOf = new HashSet<String>();
		int lenPartOf = listPartOf.size();
		List<String> keys = Arrays.asList( "ri.sys.Cid" );
		for ( int i=0; i<lenPartOf; i++ )
		{
			String partOf = listPartOf.get(i) == null ? null : listPartOf.get(i).toString();
			query = new Query(new StringBuilder()
									.append("ri.sys.ObjClass=RITdb.datalog,ri.sys.PartOf=")
									.append(partOf).append(",").append(_tagKeyCopied).toString(), 0);
			try
			{
				KvqList pruneList = guru.keyValuesQuery(query, keys);
				if ( pruneList != null && pruneList.size() > 0 )
				{
					// One tagged datalog is enough to drop the whole PartOf group from the
					// results.
					pruneThisPartOf.add(partOf);
				}
			}
			catch ( GuruException e )
			{
			    // NO_MATCH only means nothing in that group has been copied yet, so it is not
			    // logged; on any failure the group stays in the list.
			    if ( e.getGuruErrorCode() != GuruException.NO_MATCH )
			    {
			        log(1, new StringBuilder()
			                    .append("Error in querying Guru for duplicates: Guru=[")
			                    .append(guru).append("], Query=[").append(query).append("], Keys=[")
			                    .append(keys).append("], Error=").append(e).toString() );
			    }
			}
			catch ( Exception e )
			{
				log(1, new StringBuilder()
							.append("Error in querying Guru for duplicates: Guru=[")
							.append(guru).append("], Query=[").append(query).append("], Keys=[")
							.append(keys).append("], Error=").append(e).toString() );
			}
		}
		
		//
		// at this point, we have a pruned set of files - return the pruned list.
		//
        KvqList cleanList = new KvqList();
        // Example: entries with PartOf A, A and B, where only A has a tagged datalog, leave just
        // the B entry.
        for ( int i=0; i<len; i++ )
        {
        	KeyValMap entry = matchingKeys.getMap(i);
        	String entryPartOf = entry.getValFor("ri.sys.PartOf");
        	if ( !pruneThisPartOf.contains(entryPartOf) )
        	{
        		cleanList.add( entry );
        	}
        }
        
        return cleanList;
	}
	
	
	protected void addInNeededKeys( List<String> keys )
	{
        if ( !keys.contains( "ri.sys.Type" ) )
        {
        	keys.add( "ri.sys.Type" );
        }
        // PartOf must be among the requested keys, because cleanUpGuruResponseList reads it from
        // each entry to decide what to prune.
        if ( !keys.contains( "ri.sys.PartOf" ) )
        {
        	keys.add( "ri.sys.PartOf" );
        }
        if ( !keys.contains( "ri.sys.SortOrder" ) )
        {
        	keys.add( "ri.sys.SortOrder" );
        }
	}
	
}
