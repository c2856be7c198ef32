package ri.core.guruagent.riadmin;

import java.util.Comparator;

import ri.core.container.OrderedMap;

/**
 * Orders log entries by their "time" value, then by "Sequence"; a missing or bad value counts as 0.
 */
public class OrderedMapTimeComparator implements Comparator<OrderedMap>
{
	private static final OrderedMapTimeComparator _instance = new OrderedMapTimeComparator();

	public static OrderedMapTimeComparator instance()
	{
		return _instance;
	}


	public int compare( OrderedMap a, OrderedMap b )
	{
		int c = Long.compare( toLong(a.get("time")), toLong(b.get("time")) );
		return (c != 0) ? c : Long.compare( toLong(a.get("Sequence")), toLong(b.get("Sequence")) );
	}


	private static long toLong( Object ob )
	{
		try { return Long.parseLong( ob.toString().trim() ); }
		catch ( Exception e ) { return 0L; }
	}
}
