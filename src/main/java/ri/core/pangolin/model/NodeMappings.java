/*
 * Sorts a list of top-level nodes into named buckets such as "MATH", "STATIC", "PREMEAS" and
 * "POSTMEAS", which are kept as this map's values. The constructor first fills two static lookup
 * tables and then runs each top node through a fixed order of checks. A sequential type anywhere
 * in the node's subtree wins first, then any measure or execute marker, then static markers, and
 * "MATH" is the fallback. Every check searches the node and then its descendants depth-first. The
 * tables are static and built only while null, so the SETTINGS flags read when they are built stay
 * in force until clearNodeMappings resets them.
 */
package ri.core.pangolin.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import ri.core.pangolin.SETTINGS;
import ri.core.ritdb.OmapRitdbNode;

public class NodeMappings extends HashMap<String, ArrayList<OmapRitdbNode>> {
	/**
	 * Maps a node's "type" string to a bucket name. Lookups are exact and case-sensitive, which is
	 * why several spellings of the same type are entered.
	 */
	private static HashMap<String, String> _whereItGoes = null; // type --> category (section/category)
	/**
	 * Exact spellings of the pre- and post-measurement types that getSeqCategoryFor recognises.
	 */
	private static HashSet<String> _sequentialTypes = null;
	
	public NodeMappings(ArrayList<OmapRitdbNode> topNodes) {
		
		// Must run before categorize, because getSeqCategoryFor uses _sequentialTypes without a
		// null check.
		initializeMappings(); 
		
		categorize(topNodes);
	}

	/**
	 * With the sequentials panel enabled, a top node whose child has type "postmeas" goes to
	 * "POSTMEAS" even if another child is a "measure". Without sequentials that entry maps to
	 * "MATH".
	 */
	private void categorize(ArrayList<OmapRitdbNode> topNodes) {
		if(topNodes == null)
			return;
		
		for(OmapRitdbNode topNode : topNodes) {
			String whereTo = null;
			
			String sequentialsCategory = getSeqCategoryFor(topNode);
			if(sequentialsCategory != null)
				whereTo = sequentialsCategory;
			
			if( (whereTo == null) && hasAMeasure(topNode) )
				whereTo = "MATH";
						
			if( (whereTo == null) && goesInStatics(topNode) )
				whereTo = "STATIC";
							
			// Because of this fallback, whereTo is never null when placeIt is called from here.
			if(whereTo == null)  // Everything else goes in Math
				whereTo = "MATH"; 
			
			whereTo = placeIt(topNode, whereTo);
		}	
	}
	
	/**
	 * Returns the bucket the node was added to, or null for "IGNORE". The IGNORE test runs before
	 * the ALL_IN_MATH_PANEL override, so ignored nodes stay unplaced even then. Bucket lists are
	 * created on first use, so a missing key means an empty bucket.
	 */
	private String placeIt(OmapRitdbNode topNode, String whereTo) {

		if(whereTo == null) {
			System.out.println("ERROR. Uncategorized location for: " + topNode);
			whereTo = "MATH";
		}
		
		if(whereTo.equals("IGNORE")) // Skipped categories are not placed anywhere
			return null;	
		
		if(SETTINGS.ALL_IN_MATH_PANEL)
			whereTo = "MATH";
			
		ArrayList<OmapRitdbNode> destList = get(whereTo);		
		if(destList == null) {
			destList = new ArrayList<OmapRitdbNode>();
			put(whereTo, destList);
		}
		destList.add(topNode);
		
		return whereTo;
	}
	
	/**
	 * Preorder search in which the node's own type is tested before its children, and the first
	 * child subtree with a match decides the result. A null type is not in the set, so the search
	 * moves on to the children.
	 */
	private String getSeqCategoryFor(OmapRitdbNode node) {
		if(node == null)
			return null;
		
		String type = node.getValueAsString("type");
		if(_sequentialTypes.contains(type))
			return _whereItGoes.get(type);
		
		List<OmapRitdbNode> kids = node.children();
		if(kids == null)
			return null;
		
		for(OmapRitdbNode kid : kids) {
			String seqType = getSeqCategoryFor(kid);
			if(seqType != null)
				return seqType;
		}
		return null;
	}
	
	/**
	 * Type checks here are case-insensitive and independent of _whereItGoes. A first value of
	 * "state" or "constant" in any letter case also counts.
	 */
	private boolean goesInStatics(OmapRitdbNode node) {
		if(node == null)
			return false;
		
		// First check current node, and if that doesn't say anything, then go to children...
		
		String type = node.getValueAsString("type");
		if(type != null) {
			
			if(type.equalsIgnoreCase("STATIC"))
				return true;
			
			if(type.equalsIgnoreCase("LOCKSTEP"))
				return true;
		}
		
		String item0 = node.getValueAtAsString(0);
		if(item0 != null) {
			
			if(item0.equalsIgnoreCase("STATE"))
				return true;
			
			if(item0.equalsIgnoreCase("CONSTANT"))
				return true;
		}
		
		List<OmapRitdbNode> kids = node.children();
		if(kids == null)
			return false;
		
		for(OmapRitdbNode kid : kids) 
			if(goesInStatics(kid)) 
				return true;
		
		return false;
	}
	
	/**
	 * Matches type "measure" or "execute", or a first value "measure", in any case, on the node or
	 * any descendant.
	 */
	private boolean hasAMeasure(OmapRitdbNode node) {
		if(node == null)
			return false;
				
		String type = node.getValueAsString("type");
		if(type != null) {
			
			if(type.equalsIgnoreCase("measure"))
				return true;
			
			if(type.equalsIgnoreCase("execute"))
				return true;
		}
		
		String firstItem = node.getValueAtAsString(0);
		if(firstItem != null)
			if(firstItem.equalsIgnoreCase("measure"))
				return true;
		
		List<OmapRitdbNode> kids = node.children();
		if(kids == null)
			return false;
		
		for(OmapRitdbNode kid : kids) 
			if(hasAMeasure(kid)) 
				return true;
		
		return false;
	}
	
	/**
	 * The next constructor call rebuilds both tables, picking up the current SETTINGS values.
	 */
	public static void clearNodeMappings () {
		_whereItGoes = null;
		_sequentialTypes = null;
	}

		
	private void initializeMappings() {
		
		if(_whereItGoes == null) {
			_whereItGoes = new HashMap<String,String>();
			
			// Static
			
			_whereItGoes.put(null,     null);
			_whereItGoes.put("",       null);
			_whereItGoes.put("state",  "STATIC");
			_whereItGoes.put("track",  "STATIC");
			_whereItGoes.put("list",   "STATIC");
			_whereItGoes.put("lockStep",   "STATIC");
			_whereItGoes.put("lockstep",   "STATIC");
			
			// Math
			
			_whereItGoes.put("group",      "MATH");
			_whereItGoes.put("save",       "MATH");
			_whereItGoes.put("constant",   "MATH");
			_whereItGoes.put("var",        "MATH");
			_whereItGoes.put("math",       "MATH");
			_whereItGoes.put("flag",       "MATH");
			_whereItGoes.put("cal",       "MATH");
			
			_whereItGoes.put("range",      "STATIC");
			_whereItGoes.put("compiler",   "STATIC");
			
			// Sequentials
			
			if(SETTINGS.USE_SEQUENTIALS_PANEL || SETTINGS.SEQUENTIALS_AS_TABLE) {
				_whereItGoes.put("preMeas",    "PREMEAS");
				_whereItGoes.put("premeas",    "PREMEAS");
				_whereItGoes.put("PREMEAS",    "PREMEAS");
				
				_whereItGoes.put("measure",    "MATH");
				_whereItGoes.put("MEASURE",    "MATH");
				_whereItGoes.put("execute",    "MATH");
				_whereItGoes.put("EXECUTE",    "MATH");
				
				_whereItGoes.put("postMeas",   "POSTMEAS");
				_whereItGoes.put("postmeas",   "POSTMEAS");
				_whereItGoes.put("POSTMEAS",   "POSTMEAS");
			} else {
				_whereItGoes.put("preMeas",    "MATH");
				_whereItGoes.put("premeas",    "MATH");
				_whereItGoes.put("PREMEAS",    "MATH");
				
				_whereItGoes.put("measure",    "MATH");
				_whereItGoes.put("MEASURE",    "MATH");
				_whereItGoes.put("execute",    "MATH");
				_whereItGoes.put("EXECUTE",    "MATH");
				
				_whereItGoes.put("postMeas",   "MATH");
				_whereItGoes.put("postmeas",   "MATH");
				_whereItGoes.put("POSTMEAS",   "MATH");
			}
		}	

		if(_sequentialTypes == null) {
			
			_sequentialTypes = new HashSet<String>();
			
			_sequentialTypes.add("preMeas");
			_sequentialTypes.add("premeas");
			_sequentialTypes.add("PREMEAS");
			
			_sequentialTypes.add("postMeas");
			_sequentialTypes.add("postmeas");
			_sequentialTypes.add("POSTMEAS");
		}
	}
}
