/*
 * Holds lines read from a CffReader feed in an ordered map, together with a name that defaults to
 * "CalData" and an owner of any type.
 */
package ri.core.pangolin.model;

import java.io.IOException;

import ri.core.cff.CffReader;
import ri.core.container.OrderedMap;

public class RiCalData {

	private String name= "CalData";
	private OrderedMap data= new OrderedMap();
	private Object owner;
	
	
	public RiCalData() {
		
	}
	
	public RiCalData(CffReader din) throws IOException {
		readSelf(din);
	}
	
	public void clear() { data.clear();}
	
	public String[] get(String key) {
		Object v= data.get(key);
		// A null or String[] value is returned as is, and any other value is wrapped in a
		// one-element array of its toString.
		if(v==null || v instanceof String[])
			return (String[]) v;
		return new String[] { v.toString() };
	}
	
	public String[] getData() {
		int len=data.size();
		String[] sa=new String[len];
		for(int i=0 ; i<len; i++) {
			Object value=data.getValueAt(i);
			if(value!=null)
				sa[i]=value.toString();
		}
		return sa;
	}
	
	
	public String getName() {return name;}
	
	public Object getOwner() { return owner; }

	public void readSelf(CffReader din) throws IOException {
		// Reads until the feed stops being ready or a null line marks the end.
		while(din.ready()) {
			String s=din.getNextLineAsString();
			if(s==null) return;
			
			data.add(s);
			
		}
	}
	
	public void setName(String s) { name = s; }
	
	public void setOwner(Object aOwner) { owner = aOwner; }
	
}
