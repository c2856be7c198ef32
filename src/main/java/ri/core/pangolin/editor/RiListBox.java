/*
 * Lets a JList act as a value holder whose value is the selected item's text. Reads parse that
 * text and fall back to 0 or an empty string when nothing is selected or parsing fails. Writes
 * select a matching item rather than change the list's contents.
 */
package ri.core.pangolin.editor;

import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.JList;
import javax.swing.ListModel;

//====================================================================
public class RiListBox<E> extends JList implements RiGetSetValue
//====================================================================
	{
	public RiListBox()
		{
		super();
		}

	public RiListBox(Object[] items)
		{
		super(items);
		}

	/**
	 * The list holds a copy of the items taken at construction; later changes to the ArrayList are
	 * not seen.
	 */
	public RiListBox(ArrayList<E> items)
		{
		super(items.toArray());
		}

	//-----------------------------------------------
	public RiListBox(ComboBoxModel amodel)
	//-----------------------------------------------
		{super(amodel);}

	//---------------------------------------------------
	public double getDoubleValue()
	//---------------------------------------------------
		{
		try {
			// With no selection, getSelectedValue returns null, and the resulting exception is
			// caught like a parse failure.
			return Double.parseDouble(getSelectedValue().toString());
			}
		catch (Exception e)
			{return 0;}
		}

	//---------------------------------------------------
	public int getIntValue()
	//---------------------------------------------------
		{
		try {
			return Integer.parseInt(getSelectedValue().toString());
			}
		catch (Exception e)
			{return 0;}
		}

	//---------------------------------------------------
	public int getItemCount()
	//---------------------------------------------------
		{
		return getModel().getSize();
		}

	//---------------------------------------------------
	public String getStringValue()
	//---------------------------------------------------
		{
		try {
			return getSelectedValue().toString();
			}
		catch (Exception e)
			{return "";}
		}

	//-----------------------------------------------------------
	public void setValue(final double val) //implements RiGetSetValue
	//-----------------------------------------------------------
		{
		// Numbers are matched as text, so setValue(3) finds an item "3", but setValue(3.0) looks
		// for "3.0" and misses it.
		setValue(String.valueOf(val));
		}

	//------------------------------------------------------------
	public void setValue(final int val) //implements RiGetSetValue
	//------------------------------------------------------------
		{
		setValue(String.valueOf(val));
		}

	//--------------------------------------------------------------
	public void setValue(final String s) //implements RiGetSetValue
	//--------------------------------------------------------------
		{
		// Selects the first item whose text matches ignoring case, so "abc" selects "ABC". With no
		// match, or a null string, the selection is left as it was.
		if (s==null)
			return;
		final ListModel lmodel = getModel();
		final int cnt = lmodel.getSize();
		for (int i=0;i<cnt;i++)
			{
			final Object ob = lmodel.getElementAt(i);
			if ((ob != null) && s.equalsIgnoreCase(ob.toString()))
				{
				setSelectedIndex(i);
				return;
				}
			}
		}

	}
