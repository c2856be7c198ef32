package ri.core.guruagent.riadmin;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Sorted set of log sequence numbers: get(0) is the lowest, get(size()-1) the highest.
 */
public class Seqnos
{
	private ArrayList<Integer> _list = new ArrayList<Integer>();

	public Seqnos()
	{
	}


	public void add( Integer n )
	{
		int p = Collections.binarySearch( _list, n );
		if ( p < 0 )
		{
			_list.add( -p - 1, n );
		}
	}


	public int size()
	{
		return _list.size();
	}


	public Integer get( int i )
	{
		return _list.get(i);
	}


	/** The numbers between the lowest and the highest that were never added, ascending. */
	public ArrayList<Integer> getMissingValues()
	{
		ArrayList<Integer> missing = new ArrayList<Integer>();
		for ( int i=1; i<_list.size(); i++ )
		{
			for ( int n=_list.get(i-1)+1; n<_list.get(i); n++ )
			{
				missing.add( Integer.valueOf(n) );
			}
		}
		return missing;
	}
}
