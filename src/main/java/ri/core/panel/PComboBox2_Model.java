package ri.core.panel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import ri.core.util.Csv;

/**
 * Persistent ComboBox
 *  - MutableComboBoxModel that provides persistence for ComboBox entries
 *  - persistence is based on Class-object/name association
 */
public class PComboBox2_Model implements MutableComboBoxModel 
{
	private Class<?> _clazz;
	private String _name;
	private int _maxEntries;
	private List<String> _entries = new ArrayList<String>();
	private String _default;
	
	private List<ListDataListener> _listeners;
	
	private String _selectedItem = null;  // will be set when the first item is added

	// ---------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------

	/**
	 * Contructor
	 * 
	 * @param clazz
	 * @param name
	 * @param maxEntries -1 = infinite
	 * @param presets
	 */
	public PComboBox2_Model(Class<?> clazz, String name, int maxEntries, String[] presets) 
	{
		_clazz = clazz;
		_name = name;
		_maxEntries = maxEntries;

		// Stored entries load first and presets are added after them only if absent, so the stored
		// order wins over the preset order.
		initFromPersistentStore();
		
		int len = (presets == null) ? 0 : presets.length;		
		for (int i=0; i<len; i++) 
			addItemIfDnExist(presets[i], false, false);			
		_default = len > 0 ? presets[0] : "";		
		
		updatePersistentStore();
		emitContentsChanged(0, getSize());
	}


	/**
	 * Constructor
	 * 
	 * @param clazz
	 * @param name
	 * @param maxEntries -1 = infinite
	 * @param csvPresets
	 */
	public PComboBox2_Model(Class<?> clazz, String name, int maxEntries, String csvPresets) 
	{
		this(clazz, name, maxEntries, Csv.toArray(csvPresets));
	}
	
	// -----------------------------------------------------------------------------
	// Modifying the model
	// -----------------------------------------------------------------------------
	
	/**
	 * Add an entry at the end of the list
	 * 
	 * @param ob
	 */
	@Override public void addElement(Object ob) 
	{
		addItem(ob, false, true);		
	}


	/**
	 * Add an entry at the location specified
	 * 
	 * @param ob
	 * @param index
	 * @param emitUpdate - Set true when used by MutableComboBoxModel
	 */
	public void addItem(Object ob, int index, boolean emitUpdate) 
	{
		if (ob == null) return;		
		String s = ob.toString();
		if (s.length() == 0) return;
		
		// ---- Add item ----
		_entries.remove(s);
		// The index counts positions after the old copy is removed and must be 0..size, or
		// ArrayList throws. Example: [a,b,c] with "c" at 0 gives [c,a,b].
		_entries.add(index, s);
		
		if (emitUpdate)
			emitContentsChanged(0, getSize());
		// Only the first entry becomes selected on its own; later additions leave the selection
		// unchanged.
		if (getSize() == 1 && _selectedItem == null)
			setSelectedItem(ob);
		
		// Trimming drops entries from the end, so an entry added at the end can be removed at once
		// when the list is full.
		boolean trimmed = trimAsNeeded();
		if (trimmed && emitUpdate)
			emitContentsChanged(0, getSize());		
	}
	

	/**
	 * Add an entry at the beginning or the end of the list
	 * 
	 * @param ob
	 * @param atBeginning
	 * @param emitUpdate - Set true when used by MutableComboBoxModel
	 */
	public void addItem(Object ob, boolean atBeginning, boolean emitUpdate) 
	{
		if (ob == null) return;		
		String s = ob.toString();
		if (s.length() == 0) return;
		
		// ---- Add item ----
		_entries.remove(s);
		if (atBeginning)
			_entries.add(0, s);
		else _entries.add(s);
		
		if (emitUpdate)
			emitContentsChanged(0, getSize());
		if (getSize() == 1 && _selectedItem == null)
			setSelectedItem(ob);
		
		boolean trimmed = trimAsNeeded();
		if (trimmed && emitUpdate)
			emitContentsChanged(0, getSize());		
	}

	
	/**
	 * Add an entry at the beginning or the end of the list, unless it is already present
	 * 
	 * @param ob
	 * @param atBeginning
	 * @param emitUpdate - Set true when used by MutableComboBoxModel
	 */
	public void addItemIfDnExist(Object ob, boolean atBeginning, boolean emitUpdate) 
	{
		if (ob == null) return;		
		String s = ob.toString();
		if (s.length() == 0) return;
		
		// This neither moves an existing entry nor changes the selection, so presets cannot
		// reorder what was loaded from the store.
		if (_entries.contains(s))
			return;
		
		// ---- Add item ----
		if (atBeginning) {
			_entries.add(0, s);
			if (emitUpdate)
				emitIntervalAdded(0, 0);
		}
		else {
			_entries.add(s);	// add to END of list			
			int loc = getSize()-1;
			if (emitUpdate)
				emitIntervalAdded(loc, loc);			
		}
		
		boolean trimmed = trimAsNeeded();
		if (trimmed && emitUpdate)
			emitContentsChanged(0, getSize());		
	}

	
	// -----------------------------------------------------------------------------
	// Dealing with listeners
	// -----------------------------------------------------------------------------
	
	@Override public void addListDataListener(ListDataListener l) 
	{
		if (_listeners == null)
			_listeners = new ArrayList<ListDataListener>();
		_listeners.add(l);
	}


	@Override public void removeListDataListener(ListDataListener l) 
	{
		if (_listeners == null) return;
		_listeners.remove(l);
	}

	
	public void emitContentsCompletelyChanged() 
	{
		emitContentsChanged(0, getSize());		
	}

	
	/**
	 * Notify the listeners that the contents changed starting at [ndx0] and ending at [ndx1]
	 * 
	 * @param ndx0
	 * @param ndx1
	 */
	private void emitContentsChanged(int ndx0, int ndx1) 
	{		
		if (_listeners == null) return;
		ListDataEvent lde = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, ndx0, ndx1);		
		int len = _listeners.size();
		for (int i=0; i<len; i++)
			_listeners.get(i).contentsChanged(lde);		
	}

	
	/** Reused for additions at index 0 to reduce garbage : */
	private final ListDataEvent listDataEvent_AddedAt0 = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, 0, 0);
	
	/**
	 * Notify the listeners that an item was added between [ndx0] and [ndx1]
	 * 
	 * @param ndx0
	 * @param ndx1
	 */
	private void emitIntervalAdded(int ndx0, int ndx1) 
	{		
		if (_listeners == null) return;
		ListDataEvent lde;
		if (ndx0 == 0 && ndx1 == 0)
			lde = listDataEvent_AddedAt0;
		else lde = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, ndx0, ndx1);		
		int len = _listeners.size();
		for (int i=0; i<len; i++)
			_listeners.get(i).intervalAdded(lde);		
	}	

	
	/**
	 * Notify the listeners that an item was removed between [ndx0] and [ndx1]
	 * 
	 * @param ndx0
	 * @param ndx1
	 */
	private void emitIntervalRemoved(int ndx0, int ndx1) 
	{		
		if (_listeners == null) return;
		ListDataEvent lde = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, ndx0, ndx1);		
		int len = _listeners.size();
		for (int i=0; i<len; i++)
			_listeners.get(i).intervalRemoved(lde);		
	}	

	
	// -----------------------------------------------------------------------------
	// Getting info from the model
	// -----------------------------------------------------------------------------
	
	@Override public String getElementAt(int ndx) 
	{
		try {
			return _entries.get(ndx);
		} catch (Exception e) {
			// An out-of-range index returns null instead of throwing; updatePersistentStore turns
			// null into "".
			return null;
		}
	}

	
	@Override public Object getSelectedItem() 
	{
		return _selectedItem;
	}

	
	@Override public int getSize() 
	{
		return _entries.size();
	}


	// -----------------------------------------------------------------------------
	// Removing elements from model
	// -----------------------------------------------------------------------------

	@Override public void insertElementAt(Object ob, int index) 
	{
		addItem(ob, index, true);		
	}
	
	/**
	 * Removes all elements
	 * 
	 * @param notify - set true if this is part of MutableComboBoxModel
	 */
	public void removeAllItems(boolean notify) 
	{
		int len = getSize();
		if (len == 0) return;
		
		for (int i=0; i<len; i++)
			_entries.remove(0);
	
		_selectedItem = null;
		if (notify)
			emitIntervalRemoved(0, len);
	}

	
	/**
	 * Remove the element
	 * 
	 * @param ob
	 */
	@Override public void removeElement(Object ob) 
	{
		removeItem(ob, true);		
	}

	@Override public void removeElementAt(int index) 
	{
		removeItem(index, true);		
	}
	
	/**
	 * Removes item at 'which' location
	 * 
	 * @param which
	 * @param notify - set true if this is part of MutableComboBoxModel
	 */
	public void removeItem(int which, boolean notify) 
	{
		int len = getSize();
		if (which >= len) return;
		
		_entries.remove(which);
	
		if (which == 0 && getSize() == 0)
			_selectedItem = null;
		else if (which == 0)
			setSelectedItem(getElementAt(0));
		else setSelectedItem(getElementAt(which - 1));
		
		if (notify)
			emitIntervalRemoved(which, which);
	}

	
	/**
	 * Removes item if present
	 * 
	 * @param ob
	 * @param notify - set true if this is part of MutableComboBoxModel
	 */
	public void removeItem(Object ob, boolean notify) 
	{		
		// List.remove(Object) uses equals on the stored Strings, so only a String with equal text
		// matches. An object whose toString matches removes nothing. The selection is not changed
		// here.
		_entries.remove(ob);
		
		if (notify)
			emitContentsChanged(0, getSize());
	}

	
	// -----------------------------------------------------------------------------
	// Stuff
	// -----------------------------------------------------------------------------
	
	@Override public void setSelectedItem(Object anItem) 
	{
		// A null selection is ignored, so the previous selection stays.
		if (anItem == null) return;
		// _selectedItem is set before addItem, so addItem's "first item" check cannot call back
		// into this method.
		_selectedItem = anItem.toString();	
		// Selecting moves the item to the front, notifies listeners and rewrites the store on
		// every call.
		addItem(_selectedItem, true, true);
		updatePersistentStore();
	}

	
	private boolean trimAsNeeded() 
	{
		// A negative limit means unlimited; a limit of 0 empties the list.
		if (_maxEntries < 0) return false;
		int currentSize = getSize();
		boolean trimmed = false;
		while (currentSize > _maxEntries) {
			_entries.remove(currentSize-1);
			trimmed = true;
			currentSize = getSize();
		}
		return trimmed;
	}


	private void initFromPersistentStore() 
	{
		// With no name nothing is loaded or saved, and the model stays in memory only.
		if (_name == null) return;
		if (_clazz == null) 
			_clazz = this.getClass();
		
		// Entries from the legacy file come before those from Preferences, because addItem moves
		// repeated entries to the end.
		checkForOldPersistenceFile(true);
		
		try {
			Preferences prefs = Preferences.userNodeForPackage(_clazz);
			String s = prefs.get(_name, _default);
			String[] sa = Csv.toArray(s);
			for (int i=0; i<sa.length; i++) {
				if (sa[i] == null)
					sa[i] = "";
				// addItem drops empty strings, so null and blank CSV fields never become entries.
				addItem(sa[i], false, false);
			}
		} catch (Exception e) {
			System.out.println("Error reading in combo box persistence info for("+_clazz.getName()+":"+_name+"): "+e);
			return;
		}			
	}


	/**
	 * Handle transfer from old persistence file scheme to new one.
	 * 
	 * @param deleteExisting - set true to delete any existing persistence file matching the
	 * pattern <_name>.persistentCbox
	 */
	private void checkForOldPersistenceFile(boolean deleteExisting) 
	{
		if (_name == null) return;
		
		BufferedReader in = null;
		File f = null;
		try {
			// The path is relative to the working directory.
			f = new File(_name+".persistentCbox");
			if (!f.exists()) return;
			
			in = new BufferedReader(new FileReader(f));
			while (in.ready()) {
				String s = in.readLine();
				if (s == null) break;
				addItem(s, false, false);
			}						
		} catch (FileNotFoundException e) {
			return;
		} catch (Exception e) {
			System.out.println("Error reading in combo box persistence info for ("+_name+"): "+e);
			return;
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) { }
			}
			// Once the File exists, deleteExisting removes it even if reading failed. The
			// constructor's later updatePersistentStore then writes what was read into
			// Preferences.
			if (f != null && deleteExisting) {				
				f.delete();
			}
		}
	}

	
	private void updatePersistentStore() 
	{
		if (_name == null) return;
		if (_clazz == null) 
			_clazz = this.getClass();
		
		List<String> list = new ArrayList<String>();
		int len = getSize();
		String[] sa = new String[len];
		for (int i=0; i<len; i++) {
			String s = getElementAt(i);
			if (s == null) s= "";
			sa[i] = s;
		}
			
		String csv = Csv.toCsv(sa);
		
		try {
			// The key is _name within the package node of _clazz. Two models with the same name in
			// one package share one stored list.
			Preferences prefs = Preferences.userNodeForPackage(_clazz);
			prefs.put(_name, csv);
		} catch (Exception e) {
			System.out.println("Error emitting combo box persistence info for("+_clazz.getName()+":"+_name+"): "+e);
			return;
		}			
	}	
}
