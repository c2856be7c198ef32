package ri.core.guruagent.riadmin;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Which lot/sublot each test exec (by its hash id) ran from which time on.
 */
public class IdTable
{
	private static class Rec
	{
		long time;
		String lot, sublot;
	}

	private HashMap<String,ArrayList<Rec>> _table = new HashMap<String,ArrayList<Rec>>();

	public IdTable()
	{
	}


	public void put( String hashId, String lot, String sublot, long time )
	{
		ArrayList<Rec> list = _table.get(hashId);
		if ( list == null )
		{
			list = new ArrayList<Rec>();
			_table.put( hashId, list );
		}
		Rec r = new Rec();
		r.time = time;
		r.lot = lot;
		r.sublot = sublot;
		list.add( r );
	}


	/**
	 * ",lot,sublot" (leading comma included) of the latest record at or before time, else of the
	 * earliest record; ",," for an unknown id.
	 */
	public String getAsCsv( String hashId, long time )
	{
		ArrayList<Rec> list = _table.get(hashId);
		if ( list == null )
		{
			return ",,";
		}
		Rec best = null;
		Rec earliest = null;
		for ( Rec r : list )
		{
			if ( earliest == null || r.time < earliest.time )
			{
				earliest = r;
			}
			if ( r.time <= time && (best == null || r.time >= best.time) )
			{
				best = r;
			}
		}
		if ( best == null )
		{
			best = earliest;
		}
		return "," + best.lot + "," + best.sublot;
	}
}
