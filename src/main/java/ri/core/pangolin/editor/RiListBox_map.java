/*
 * Shows the keys of an OrderedMap in a JList and treats the mapped value of the selected row as
 * the control's value. Reads fetch that value through RiMapBasedListModel and parse it, returning
 * 0 or an empty string on failure. Writes replace the value stored for the selected key rather
 * than change which row is selected, and do nothing when no row is selected.
 * setSelectedKeyForValue goes the other way and selects the row whose value matches.
 */
package ri.core.pangolin.editor;

import javax.swing.JList;

import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;

//====================================================================
public class RiListBox_map extends JList implements RiGetSetValue
//====================================================================
	{
	private RiMapBasedListModel _model;

	public RiListBox_map(OrderedMap m)
	  {
	  super(new RiMapBasedListModel(m));
	  // Kept as the concrete type to reach the value lookups that ListModel lacks.
	  _model = (RiMapBasedListModel)getModel();
	  }

	//---------------------------------------------------
	public double getDoubleValue()
	//---------------------------------------------------
		{
		try {
			return Double.parseDouble(getStringValue());
			}
		catch (Exception e)
			{return 0;}
		}

	//---------------------------------------------------
	public int getIntValue()
	//---------------------------------------------------
		{
		try {
			return Integer.parseInt(getStringValue());
			}
		catch (Exception e)
			{return 0;}
		}

	//---------------------------------------------------
	public int getItemCount()
	//---------------------------------------------------
		{
		return _model.getSize();
		}

	//---------------------------------------------------
	public String getStringValue()
	//---------------------------------------------------
		{
		try {
			int ndx = getSelectedIndex();
			if (ndx < 0) return "";
			// The model's value at this index must be a KeyValPair; any other type fails the cast
			// and yields an empty string.
			KeyValPair kvp = (KeyValPair)_model.getValueFor(ndx);
			return kvp.getVal();
			}
		catch (Exception e)
			{return "";}
		}

	//---------------------------------------------------
	public void setSelectedKeyForValue(String value)
	//---------------------------------------------------
	  {
	  Object key = _model.getKeyForValue(value);
	  if (key==null) return;
	  // Selects the key and scrolls it into view; a value that is not found leaves the selection
	  // alone.
	  setSelectedValue(key,true);
	  }

	  
	//-----------------------------------------------------------
	public void setValue(final double val) //implements RiGetSetValue
	//-----------------------------------------------------------
		{
		int ndx = getSelectedIndex();
		if (ndx < 0) return;
		// The key at the row stays the same, so the displayed text does not change.
		_model.setValueFor(ndx,Double.toString(val));
		}

	//------------------------------------------------------------
	public void setValue(final int val) //implements RiGetSetValue
	//------------------------------------------------------------
		{
		int ndx = getSelectedIndex();
		if (ndx < 0) return;
		_model.setValueFor(ndx,Integer.toString(val));
		}

	//--------------------------------------------------------------
	public void setValue(final String s) //implements RiGetSetValue
	//--------------------------------------------------------------
		{
		if (s==null)
			return;
		int ndx = getSelectedIndex();
		if (ndx < 0) return;
		_model.setValueFor(ndx,s);
		}

	} //end RiListBox_map
