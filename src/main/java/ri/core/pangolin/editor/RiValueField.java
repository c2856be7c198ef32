/*
 * Wraps a JTextField so its text can be read and written as a number or a string. The numeric
 * getters parse the text directly. Every write ends in setText, which then selects the whole text
 * so the next typed input replaces it. Subclasses that override setText, such as RangeTextField,
 * therefore see every setValue.
 */
package ri.core.pangolin.editor;

import javax.swing.JTextField;
import javax.swing.text.Document;

//===============================================================
public class RiValueField extends JTextField implements RiGetSetValue
//===============================================================
	{

	public RiValueField()
		{
		super(" ");
		}

	public RiValueField(int cols)
		{
		super(cols);
		}

	public RiValueField(String text)
		{
		super(text);
		}

	public RiValueField(String text, int cols)
		{
		super(text, cols);
		}

	public RiValueField(Document doc, String text, int cols)
		{
		super(doc, text, cols);
		}

	//--------------------------------------------------
	public double getDoubleValue()
	//--------------------------------------------------
		{
		// Throws NumberFormatException when the text is not a number, including the single-space
		// default. parseDouble trims whitespace, so " 3" reads as 3.0.
		return Double.parseDouble(getText());
		}
	
	//--------------------------------------------------
	public int getIntValue()
	//--------------------------------------------------
		{
		// Unlike parseDouble, parseInt does not trim, so " 3" throws, and so does "3.0".
		return Integer.parseInt(getText());
		}
	
	//--------------------------------------------------
	public String getStringValue()
	//--------------------------------------------------
		{
		return getText();
		}
	
	/**
	 * Deletes the selected substring and returns the
	 * number of characters deleted (0 == no deletion)
	 */
	//----------------------------------
	public int removeSelectedText()
	//----------------------------------
		{
		// For a selection from 2 to 5, three characters are removed and 3 is returned; GuiKbd_
		// treats a result below 1 as nothing deleted.
		final int start = getSelectionStart();

		if (start < 0)
			return 0;

		final int end = getSelectionEnd();
		if (end <= start)
			return 0;

		replaceSelection("");

		return end - start;
		}

	//--------------------------------------------
	public void setText(String s)
	//--------------------------------------------
		{
		super.setText(s);
		try {
			// Selecting everything lets the next keystroke or keypad key overwrite the value
			// instead of adding to it.
			select(0, getDocument().getLength());
			}
		catch (final Exception e)
			{ }
		}

	//-----------------------------------------------------------
	public void setValue(final double val) //implements RiGetSetValue
	//-----------------------------------------------------------
		{
		// A double is written in Java's form, so 5 becomes "5.0", while the int overload gives
		// "5".
		setText(new StringBuilder().append(val).toString());
		}

	//------------------------------------------------------------
	public void setValue(final int val) //implements RiGetSetValue
	//------------------------------------------------------------
		{
		setText(new StringBuilder().append(val).toString());
		}

	//--------------------------------------------------------------
	public void setValue(final String s) //implements RiGetSetValue
	//--------------------------------------------------------------
		{
		setText(s);
		}

	}
