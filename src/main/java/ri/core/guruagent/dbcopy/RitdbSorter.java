package ri.core.guruagent.dbcopy;

import java.util.ArrayList;

import ri.core.container.KeyValMap;
import ri.core.guruagent.Logger;

//**************************************************************************************************************
//* RitdbSorter:: helps figure missing pieces when copying part of RITdb files
//**************************************************************************************************************
public class RitdbSorter
{
	//***************************************************************
	//* Constructors
	//***************************************************************
	RitdbSorter(int pktCntExpected)
	{
		//-- clear the array
		_cids.clear();
		
		//-- add in the holders
		for( int i=0; i < pktCntExpected; i++ )
			_cids.add(null);
	}
	
	//***************************************************************
	//* getExpectedPieceCnt():: returns the expected count
	//***************************************************************
	public int getExpectedPieceCnt()
	{ return _cids.size(); }
	
	//***************************************************************
	//* setRcvdPkt(which, cid)
	//***************************************************************
	public void setRcvdPkt(int which, String cid)
	{
		//-- verify
		if( which <= 0 )
		{
			// Positions are 1-based to match SortOrder. 0 and negatives are rejected rather than
			// stored.
			log(1, "Internal Error in RitdbSorter.setGotPkt: index out of bounds (1 is the minimum, got " + which );
			return; //-------------------------------------> Early Exit
		}
		
		//-- does our container need some growing?
		int loc = which-1;
		// A SortOrder beyond the expected count grows the list and so raises the expected count.
		// Expecting 3 and getting SortOrder 5 gives size 5, and slot 4 then reports as missing.
		while( _cids.size() <= loc )
			_cids.add(null);
		
		//-- finally!
		_cids.set(which-1, cid);
	}
	
	//***************************************************************
	//* setRcvdPkt(kvm):: registers the fact that we got this guy.
	//* The order comes from the Sort Order key value pair
	//***************************************************************
	public void setRcvdPkt(KeyValMap kvm)
	{
		//-- got anything'
		if( kvm == null )
			return; //----------------------------------> Early Exit
			
		//-- get our cid value
		String cid = kvm.getValFor("ri.sys.Cid");
		
		//-- stick if in. At what location is it?
		int ndx;
		// An unparsable SortOrder becomes 0, which the check below drops. A repeated SortOrder
		// overwrites the earlier CID.
		try
		{ ndx = Integer.parseInt(kvm.getValFor("ri.sys.SortOrder")); }
		catch( Exception e )
		{ ndx = 0; }
		
		//-- can we rock n roll?
		if( ndx > 0 && cid != null )
			setRcvdPkt(ndx, cid);
	}
	
	//***************************************************************
	//* log
	//***************************************************************
	private void log(int level, String s)
	{ Logger.instance().out(level, s); }
	
	//***************************************************************
	//* isRcvdAllPkts():: returns whether or not all of the packets
	//* were received
	//***************************************************************
	public boolean isRcvdAllPkts()
	{
		//-- all packets?
		int pktCntExpected = getExpectedPieceCnt();
		// The count is the current list size, which setRcvdPkt may have grown past the
		// constructor's value.
		for( int i=0; i < pktCntExpected; i++ )
			if( _cids.get(i) == null )
				return false; //-------------------> Early Exit
		
		return true;
	}
	
	//***************************************************************
	//* getCidList():: returns the list of cid values. It's sorted
	//* in the correct order for assembling the single rtdb file
	//* NOTE: This only really works when all of the pieces are
	//* here. Missing pieces are left null
	//***************************************************************
	public String[] getCidList()
	{
		//-- copy to an array
		int len = _cids.size();
		// A copy in SortOrder order. Changing it does not affect the sorter.
		String[] cidArray = new String[len];
		
		//-- preserve what order we have
		for( int i=0; i < len; i++ )
			cidArray[i] = _cids.get(i);
		
		return cidArray;
	}
	
	//***************************************************************
	//* getMissingPktCnt()
	//***************************************************************
	public int getMissingPktCnt()
	{
		//-- loop thru the expected list checking for nulls
		int missingCnt = 0;
		int pktCntExpected = getExpectedPieceCnt();
		for( int i=0; i < pktCntExpected; i++ )
			if( _cids.get(i) == null )
					++missingCnt;
		
		return missingCnt;
	}
	
	//***************************************************************
	//* getMissingPktsList()::
	//***************************************************************
	public int[] getMissingPktsList()
	{
		//-- how big an array do we need?
		int missingCnt = getMissingPktCnt();
		// Reports 1-based positions: null slots at indexes 1 and 3 give [2, 4].
		int[] missing = new int[missingCnt];
		
		//-- loop thru the expected list checking for nulls
		int j = 0;
		int pktCntExpected = getExpectedPieceCnt();
		for( int i=0; i < pktCntExpected; i++ )
		{
			if( _cids.get(i) == null )
				missing[j++] = i+1;
		}
			
		return missing;
	}
	
	//***************************************************************
	//* isOnlyMissingNextToLastItem():: returns true when the only
	//* item missing is the next to the last item in the list.
	//* This signals a possible race condition and the caller 
	//* should just finish copying what they can in the hopes that
	//* the condition is at resolution and that all the items
	//* are indead in the database
	//***************************************************************
	public boolean isOnlyMissingNextToLastItem()
	{
		// Example: expecting 5 with only piece 4 absent gives true. Pieces 4 and 5 both absent
		// gives false.
		int missingCnt = 0;
		int pktCntExpected = getExpectedPieceCnt();
		
		//-- no next to the last item, no dice
		if( pktCntExpected < 2 )
			return false; //-------------------> Early Exit
		
		//-- if the next to the last is filled, then no dice
		if( _cids.get(pktCntExpected-2) != null )
			return false; //-------------------> Early Exit
		
		//-- loop thru the expected list checking for nulls
		for( int i=0; i < pktCntExpected; i++ )
			if( _cids.get(i) == null )
					++missingCnt;

		//-- how many missing
		if( missingCnt == 1 )
			return true;
		return false;
	}
	
	//***************************************************************
	//* getMissingPktsAsString()::
	//***************************************************************
	public String getMissingPktsAsString()
	{
		//-- holds the missing values
		StringBuilder sb = new StringBuilder();
		
		//-- how many are missing?
		int[] missing = getMissingPktsList();
		int missingCnt = (missing == null ? 0 : missing.length);
		
		//-- loop
		for( int i=0; i < missingCnt; i++ )
		{
			sb.append(missing[i]);
			// Comma between values only, e.g. [2, 4] gives "2,4". No missing pieces gives "".
			if( i != missingCnt-1 )
				sb.append(',');
		}
		
		//-- return what we have
		return sb.toString();
	}
	
	//***************************************************************
	//* data
	//***************************************************************
	private ArrayList<String> _cids = new ArrayList<String>();
}
