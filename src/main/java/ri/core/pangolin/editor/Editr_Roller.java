/*
 * Edits a number on a RollerDials control whose digit layout is worked out from the bounds and
 * step. Both the bounded constructor and initializeFrom go through makeRollerDials. It sizes the
 * dials and also stores min, max and step in fields, because the dials receive only digit counts
 * and a sign flag. toString and writeSelf write those stored values back in the order
 * initializeFrom reads them. The dials serve as both the displayed component and the value holder,
 * and startIt passes straight through to them.
 */
package ri.core.pangolin.editor;

import java.awt.Component;
import java.io.IOException;
import java.math.BigDecimal;

import ri.core.cff.CffWriter;
import ri.core.panel.Emit;

//===============================================================
public class Editr_Roller extends Editr_
//===============================================================
	{

	private RollerDials _dials = null;
	/**
	 * Kept only for writing out and copying. The no-arg constructor leaves them at 0, 100 and 1,
	 * whatever the default dials show.
	 */
	private double _min = 0, _max = 100, _step = 1;

	//--------------------------------
	public Editr_Roller()
	//--------------------------------
		{
		init(new RollerDials());
		}

	//---------------------------------------------------------------------
	public Editr_Roller(final double minVal, final double maxVal, final double stepVal)
	//---------------------------------------------------------------------
		{
		init(makeRollerDials(minVal, maxVal, stepVal));
		}

	//---------------------------------------------
	public void startIt()
	//---------------------------------------------
		{
		_dials.startIt();
		}

	//---------------------------------------------------
	private void init(final RollerDials fld)
	//---------------------------------------------------
		{
		_dials = fld;
		}

	//----------------------------------------
	private double log10(final double d)
	//----------------------------------------
		{
		return Math.log10(d);
		}

	//--------------------------------------------------------------------
	private RollerDials makeRollerDials(final double minVal, final double maxVal, final double stepVal)
	//--------------------------------------------------------------------
		{
		final boolean signed = (minVal < 0);
		// Integer digits come from the larger magnitude bound. For min -5 and max 250, maxMagnitude is 250,
		// log10 is 2.40, and adding 1 then truncating gives 3 digits, with signed true.
		final double maxMagnitude = Math.abs(Math.max(Math.abs(minVal), Math.abs(maxVal)));
		// Math.abs turns the negative log of a bound below 1 into a positive one: a largest
		// magnitude of 0.5 gives log10 -0.30, and 0.30 plus 1 truncates to 1 digit.
		final int intDigs = (int)(Math.abs(log10(maxMagnitude)) + 1.0);
		// Fraction digits follow the step's decimal places, so a step of 1 gives 0.
		final int fracDigs = Math.max(0, new BigDecimal(Double.toString(Math.abs(stepVal))).stripTrailingZeros().scale());
		// Stored here so that every path that builds dials also updates what toString writes.
		_min = minVal;
		_max = maxVal;
		_step = stepVal;
		return new RollerDials(intDigs, fracDigs, signed, -1);
		}

	//--------------------------------------------------------
	public void initializeFrom(final String[] params)
	//--------------------------------------------------------
		{
		if (params == null)
			return;

		double minVal = 0,			maxVal = 100,	stepVal = 1;
		// Reads by position only: params[0] is the tag, and params[1] to params[3] are min, max
		// and step.
		final int paramslength = params.length;
		try {
			// Each value is parsed in its own try, so one bad entry is logged and keeps its
			// default without affecting the others. The catch reads params[1] only after the
			// length check has passed. A null element makes Double.valueOf throw and is logged as
			// [null].
			if (paramslength > 1)
				minVal = Double.valueOf(params[1]).doubleValue();
			}
		catch (final Exception e)
			{ Emit.out(new StringBuilder("EditrRoller(min): Error converting [").append(params[1]).append("] to float:").append(e).toString()); }

		try {
			if (paramslength > 2)
				maxVal = Double.valueOf(params[2]).doubleValue();
			}
		catch (final Exception e)
			{ Emit.out(new StringBuilder("EditrRoller(max): Error converting [").append(params[2]).append("] to float:").append(e).toString()); }

		try {
			if (paramslength > 3)
				stepVal = Double.valueOf(params[3]).doubleValue();
			}
		catch (final Exception e)
			{ Emit.out(new StringBuilder("EditrRoller(step): Error converting [").append(params[3]).append("] to float:").append(e).toString()); }
		// Replaces the dials, so a component obtained earlier from getAwtComponent is not the one
		// set up here.
		init(makeRollerDials(minVal, maxVal, stepVal));
		}

	//-----------------------------------------------
	public void setInitialValue(final String s)
	//-----------------------------------------------
		{
		_dials.setValue(s);
		}

	//----------------------------------------------------
	public Component getAwtComponent()
	//----------------------------------------------------
		{
		return _dials;
		}
		
	//---------------------------------------------------
	public Editr_ getCopy()
	//---------------------------------------------------
		{
		// The copy shares the same dials object and takes over the stored bounds, so it writes out
		// identically.
		final Editr_Roller copy = new Editr_Roller();
		copy._dials = this._dials;
		copy._min = _min;
		copy._max = _max;
		copy._step = _step;
		return copy;
		}
		
	//----------------------------------------------------
	public RiGetSetValue getValueHolder()
	//----------------------------------------------------
		{
		return _dials;
		}

	//----------------------------------------------
	public void writeSelf(final CffWriter dout) throws IOException
	//----------------------------------------------
		{
		dout.putLine(toString());
		}

	//----------------------------------------------
	public String toString()
	//----------------------------------------------
		{
		// Writes the tag, then min, max and step in the order initializeFrom reads them, e.g.
		// RollerDials,-10.0,10.0,0.5.
		return new StringBuilder("RollerDials,").append(_min).append(',').append(_max).append(',').append(_step).toString();
		}

	}
