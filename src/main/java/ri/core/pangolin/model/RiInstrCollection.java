/*
 * Holds a panel's title, class name, size and an ordered list of changers. Header fields are
 * filled from key/value lines by readSelf, which can run from the stream constructor or be called
 * directly. Buttons are appended one at a time by callers and later read by index or through an
 * iterator.
 */
package ri.core.pangolin.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import ri.core.cff.CffReader;
import ri.core.container.KeyValPair;
import ri.core.panel.Emit;

/**
 * A RiInstrCollection is a list of buttons.
 */
public class RiInstrCollection {

	// DATA MEMBERS ========================================================================================
	// =====================================================================================================
	private String _title;
	/**
	 * Defaults of 100 by 100 stay in place unless a SIZE entry parses.
	 */
	private int _wd = 100;
	private int _ht = 100;
	private String _smClassName;
	private ArrayList<RiChgr> _buttons = new ArrayList<RiChgr>(); // the buttons this panel dispenses

	// CONSTRUCTORS =======================================================================================
	// ====================================================================================================
	public RiInstrCollection() { }

	public RiInstrCollection(CffReader din) throws IOException {
		readSelf(din);
	}

	/**
	 * A null reader leaves every field untouched. Reading ends when the stream is no longer ready
	 * or yields no pair. Keys are matched case-sensitively, so "title" is reported as unrecognized
	 * rather than stored.
	 */
	public void readSelf(CffReader din) throws IOException {
		if ( din == null ) return;
		KeyValPair kvp;
		while ( din.ready() ) {
			kvp = din.getNextLineAsKeyValPair(true);
			// stop if there is no further content
			if ( kvp == null ) return;
			String key = kvp.getKey();
			String val = kvp.getVal();
			// Lines that produce no key are skipped silently instead of being reported.
			if ( key == null ) continue;
			if ( key.equals("CLASS") )	{
				_smClassName = val;
				continue;
			}
			if ( key.equals("TITLE") ) {
				_title = val;
				continue;
			}
			if ( key.equals("SIZE") ) {
				fillSizeFrom(val);
				continue;
			}
			// out of stuff to recognize!
			Emit.out("RiInstPanel got an unrecognized entry: [" + kvp + "]");
		}
	}
	
	public void setTitle(String s) { _title = s; }
	public String getTitle() { return _title; }
	
	/** Parses a size given as WIDTHxHEIGHT; malformed input leaves the size unchanged. */
	private void fillSizeFrom(String s) {
		try {
			// For "640x480", pos is 3, giving a width of 640 and a height of 480. Without an 'x',
			// pos is -1, so substring throws and the catch swallows it.
			int pos = s.indexOf('x');
			_wd = Integer.parseInt(s.substring(0, pos));
			_ht = Integer.parseInt(s.substring(pos+1));
		} catch (Exception e) {
		}
	}

	// MEMBER ACCESS ======================================================================================
	// ====================================================================================================

	public int getButnCnt() { return _buttons.size(); }
	
	/**
	 * Insertion order is kept, and it is the order used by getButn indexes and by iterator.
	 */
	public void addButton(RiChgr chgr) { _buttons.add(chgr); }
	
	/**
	 * An index outside 0 to getButnCnt()-1 throws from ArrayList.get.
	 */
	public RiChgr getButn(int which) { return _buttons.get(which); }
	
	public Iterator<RiChgr> iterator() { return _buttons.iterator(); }
	
}
