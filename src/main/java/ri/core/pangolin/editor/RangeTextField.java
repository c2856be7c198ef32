/*
 * Holds a number in a text field bounded by min and max, and clamps any text set into it. Every
 * setText passes through validateEntry first, including the ones RiValueField.setValue makes.
 */
package ri.core.pangolin.editor;

//====================================================================
public class RangeTextField extends RiValueField
//====================================================================
	{
	/**
	 * Fixed at construction; the no-arg form uses -1.0E37 to 1.0E37 with step 1.
	 */
	private double min,max,step;

	//-------------------------------------------------------
	public RangeTextField() 
	//-------------------------------------------------------
		{
		super("0.01");
		init(-1.0E37, 1.0E37, 1.0);
		}

	//-------------------------------------------------------
	public RangeTextField(double minVal, double maxVal, double stepVal)
	//-------------------------------------------------------
		{
		super(new StringBuilder().append(minVal).toString());
		init(minVal, maxVal, stepVal);
		}

	//-------------------------------------------------------
	public double getMax()
	//-------------------------------------------------------
		{
		return max;
		}

	//-------------------------------------------------------
	public double getMin()
	//-------------------------------------------------------
		{
		return min;
		}

	//-------------------------------------------------------
	public double getStep()
	//-------------------------------------------------------
		{
		return step;
		}

	//------------------------------------------------------------
	private void init(double minVal, double maxVal, double stepVal)
	//------------------------------------------------------------
		{
		min = minVal;
		max = maxVal;
		step = stepVal;
		// Sets the field's preferred width to about seven characters.
		setColumns(7);
		}

	//------------------------------------------------------------
	public void setText(String s)
	//------------------------------------------------------------
		{
		s = validateEntry(s);
		super.setText(s);
		}

	//------------------------------------------------------------
	public String validateEntry(String s)
	//------------------------------------------------------------
		{
		// With min 0 and max 10, "12" becomes "10.0" and "-3" becomes "0.0", while an in-range "5"
		// comes back as typed, not reformatted. Text that is not a number, or null, makes
		// Double.valueOf throw, so setText raises instead of setting.
		boolean changed = false;
		double d = Double.valueOf(s).doubleValue();
		if (d < min)
			{
			d = min;
			changed = true;
			}
		if (d > max)
			{
			d = max;
			changed = true;
			}
		if (step != 0) 
			{
			final double x = (d - min);
			final double d1 = x/step;
			}
		if (changed)
			s = new StringBuilder().append(d).toString();
		return s;
		}
	} // end class RangeTextField
