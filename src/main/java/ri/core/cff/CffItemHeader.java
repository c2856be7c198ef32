/*
 * Turns one header string into a name and an optional attribute map: the string is split as CSV,
 * the first element becomes the name and any further elements go to a KeyValMap. A null input
 * gives no header at all, which lets callers pass the null returned at end of input straight
 * through.
 */
package ri.core.cff;

import ri.core.container.KeyValMap;
import ri.core.util.Csv;

public class CffItemHeader {
//----------------------------------------------------------------------------------------------
		
	public static CffItemHeader makeFrom(String s) {
		if(s == null) {return null;}
		return new CffItemHeader(s);
	}

//----------------------------------------------------------------------------------------------
		
	private String _name;
	private KeyValMap _attribs = null;

//----------------------------------------------------------------------------------------------
		
	private CffItemHeader(String s) {
		String[] sa = Csv.toArray(s);
		int saLen = (sa == null) ? 0 : sa.length;
			 // An empty split gives name "" and null attributes. For "Item,a=1,b=2" the name is
			 // "Item" and KeyValMap gets the whole array with start index 1, so only the elements
			 // after the name are used.
			 if(saLen == 0) {_name = ""; _attribs = null;}
		else if(saLen == 1) {_name = sa[0]; _attribs = null;}
		else /* saLen > 1 */{_name = sa[0]; _attribs = new KeyValMap(sa, 1, false);}
	}

//----------------------------------------------------------------------------------------------
		
	public String getName() {return _name;}
	public KeyValMap getAttributes() {return _attribs;}

//----------------------------------------------------------------------------------------------
		
	@Override
	public String toString() {
		return _name + " [" + _attribs + "]";
	}

//----------------------------------------------------------------------------------------------
}
