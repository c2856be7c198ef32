/*
 * Declares a common way to read and write an editing control's value as a double, int or string.
 * RiValueField, the list boxes and GuiKbd_ implement it, and editors return it from
 * getValueHolder. Callers can then set and fetch values without knowing the control type.
 */
package ri.core.pangolin.editor;

public interface RiGetSetValue
	{
	//---------------------------------------------------
	public double getDoubleValue();
	//---------------------------------------------------
	
	//---------------------------------------------------
	public int getIntValue();
	//---------------------------------------------------
	
	//---------------------------------------------------
	public String getStringValue();
	//---------------------------------------------------

	//----------------------------------------------------------
	public void setValue(final double val);
	//----------------------------------------------------------
	
	//----------------------------------------------------------
	public void setValue(final int val);
	//----------------------------------------------------------

	//-------------------------------------------------------------
	public void setValue(final String val);
	//-------------------------------------------------------------

	} // end interface RiGetSetValue
