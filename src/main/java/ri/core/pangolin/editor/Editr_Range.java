/*
 * Edits a number within bounds through a RangeTextField, which clamps any text written into it. An
 * editor is built either with explicit min, max and step or from a string array through
 * initializeFrom. writeSelf records the bounds as a comma-separated line whose field order matches
 * what initializeFrom reads by position. The field is both the AWT component shown and the value
 * holder, so reads and writes go straight to it.
 */
package ri.core.pangolin.editor;

import java.awt.Component;
import java.io.IOException;

import ri.core.cff.CffWriter;
import ri.core.container.OrderedMap;
import ri.core.panel.Emit;

//===============================================================
public class Editr_Range extends Editr_
//===============================================================
	{
	/**
	 * The one field behind both getAwtComponent and getValueHolder. initializeFrom replaces it, so
	 * a component fetched earlier keeps the old bounds.
	 */
	private RangeTextField _tfld = null;

	//--------------------------------
	public Editr_Range()
	//--------------------------------
		{
		init(new RangeTextField());
		}

	//--------------------------------------------------------------------
	public Editr_Range(final double minVal, final double maxVal, final double stepVal)
	//--------------------------------------------------------------------
		{
		final RangeTextField fld = new RangeTextField(minVal, maxVal, stepVal);
		init(fld);
		}

	//-----------------------------------------------
	private void init(final RangeTextField fld)
	//-----------------------------------------------
		{
		_tfld = fld;
		}

	//-----------------------------------------------
	public void setInitialValue(final String s)
	//-----------------------------------------------
		{
		_tfld.setText(s);
		}

	//----------------------------------------------------
	public Component getAwtComponent()
	//----------------------------------------------------
		{
		return _tfld;
		}
		
	//---------------------------------------------------
	public Editr_ getCopy()
	//---------------------------------------------------
		{
		// The copy holds this editor's own field object, not a new one, so both editors show and
		// change the same component.
		final Editr_Range copy = new Editr_Range();
		copy._tfld = this._tfld;
		return copy;
		}
		
	//----------------------------------------------------
	public RiGetSetValue getValueHolder()
	//----------------------------------------------------
		{
		return _tfld;
		}

	//--------------------------------------------------------
	public void initializeFrom(final String[] params)
	//--------------------------------------------------------
		{
		if (params == null)
			return;

		// The defaults 0, 100 and 1 stay in force for any value that is absent or fails to parse.
		double minVal = 0,			maxVal = 100,	stepVal = 1;
		final OrderedMap map = new OrderedMap(false, params);
		final int paramslength = (params == null) ? 0 : params.length;
		// A named "start" entry wins; otherwise params[1] is used, matching toString's output,
		// where position 0 holds the tag. With no "start" entry and only one element, s stays
		// null, parseDouble throws, the error is logged and min stays 0.
		String s = (String)map.get("start");
		if ((s == null) && (paramslength > 1))
			s = params[1];
		try { minVal = Double.parseDouble(s); } catch (final Exception e) { Emit.out(new StringBuilder("EditrRange(min): Error converting [").append(s).append("] to float:").append(e).toString()); }

		s = (String)map.get("stop");
		if ((s == null) && (paramslength > 2))
			s = params[2];
		try { maxVal = Double.parseDouble(s); } catch (final Exception e) { Emit.out(new StringBuilder("EditrRange(max): Error converting [").append(s).append("] to float:").append(e).toString()); }

		s = (String)map.get("step");
		if ((s == null) && (paramslength > 3))
			s = params[3];
		try { stepVal = Double.parseDouble(s); } catch (final Exception e) { Emit.out(new StringBuilder("EditrRange(step): Error converting [").append(s).append("] to float:").append(e).toString()); }
		// Built only after all three values are settled, because the bounds are fixed when the
		// field is constructed.
		_tfld = new RangeTextField(minVal, maxVal, stepVal);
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
		// Produces for example RangeTextField,0.0,100.0,1.0: the tag, then min, max and step at
		// positions 1 to 3.
		return new StringBuilder("RangeTextField,").append(_tfld.getMin()).append(',').append(_tfld.getMax()).append(',').append(_tfld.getStep()).toString();
		}

	}
