/*
 * Provides the shared base for on-screen keypads: a panel with a value field across the top, and a
 * listener that turns each button's action command into an edit of that field. Subclasses add
 * their buttons to the remaining BorderLayout regions and wire them to butnsListnr. The base
 * constructor runs first, so the field is already in place when they do. All reads and writes of
 * the value go to the field, which lets a keypad serve as an RiGetSetValue.
 */
package ri.core.pangolin.editor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import ri.core.panel.Emit;

public abstract class GuiKbd_ extends JPanel implements RiGetSetValue
	{
	//---------------------------------------------------------------
	private boolean _cancelled = true;
	/**
	 * Starts as a single space, from RiValueField's no-arg constructor.
	 */
	private RiValueField _tfld = new RiValueField();

	/**
	 * Preferred button sizes for subclasses; the medium and small sizes are equal.
	 */
	protected static Dimension dimLargeButn  = new Dimension(90, 50);
	protected static Dimension dimMediumButn = new Dimension(70, 50);
	protected static Dimension dimSmallButn  = new Dimension(70, 50);
	protected static Dimension dimSpaceBar   = new Dimension(300,50);

	/**
	 * Every keypad button shares this listener, so the command string alone decides the edit.
	 */
	protected ActionListener butnsListnr = new ActionListener()
		{
		//-----------------------------------------
		public void actionPerformed(final ActionEvent e)
		//-----------------------------------------
			{
			appendToDisplay(e.getActionCommand());
			}
		};

	//---------------------------------------------------
	public GuiKbd_()
	//---------------------------------------------------
		{
		componentsInit();
		}

	//---------------------------------------------------
	protected void appendToDisplay(String s)
	//---------------------------------------------------
		{
		// The commands "bksp" and "chs" are handled here. Any other command is inserted in place
		// of the current selection, so after setValue's select-all the first key starts a new
		// entry.
		if (s.equals("bksp"))
			{
			// A selection is deleted first; a single character goes only when nothing was
			// selected.
			if (_tfld.removeSelectedText() < 1)
				{
				// Removes the character before the caret. With the caret at 0 the last character
				// goes instead, so "123" with the caret at the start becomes "12". On an empty
				// field pos ends at -1 and nothing is removed.
				int pos = _tfld.getCaret().getDot() - 1;
				if (pos < 0)
					pos = _tfld.getDocument().getLength() - 1;
				try {
					if (pos >= 0)
						_tfld.getDocument().remove(pos, 1);
					}
				catch(final Exception e)
					{ Emit.out(new StringBuilder("ERROR in ").append(getClass().getName()).append(".appendToDisplay(): ").append(e).toString()); }
				}
			}
		else if (s.equals("chs"))
			{
			s = getStringValue();
			try {
				// Text with no decimal point or exponent is negated as an int, so "12" becomes
				// "-12" rather than "-12.0"; "1.5" takes the double route to "-1.5". Text that
				// fails to parse is left unchanged.
				if ((s.indexOf('.') < 0) && (s.indexOf('e') < 0) && (s.indexOf('E') < 0))
					setValue(-getIntValue());
				else
					setValue(-getDoubleValue());
				}
			catch (final Exception e)
				{ }
			}
		else
			_tfld.replaceSelection(s);
		}

	//--------------------------------------------------
	private void componentsInit()
	//---------------------------------------------------
		{
		// The field goes NORTH here; CENTER and EAST are left for the subclasses' key panels.
		setLayout(new BorderLayout());

		final JPanel pnlN = new JPanel(new BorderLayout());
		pnlN.add(_tfld, BorderLayout.CENTER);
		add(pnlN,BorderLayout.NORTH);
		}

	//---------------------------------------------------
	public double getDoubleValue()
	//---------------------------------------------------
		{
		return _tfld.getDoubleValue();
		}

	//---------------------------------------------------
	public int getIntValue()
	//---------------------------------------------------
		{
		return _tfld.getIntValue();
		}

	//---------------------------------------------------
	public String getStringValue()
	//---------------------------------------------------
		{
		return _tfld.getStringValue();
		}

	//--------------------------------------------------------
	public void setValue(final double val) //implements RiGetSetValue
	//--------------------------------------------------------
		{
		_tfld.setValue(val);
		}

	//---------------------------------------------------------
	public void setValue(final int val) //implements RiGetSetValue
	//---------------------------------------------------------
		{
		_tfld.setValue(val);
		}

	//-----------------------------------------------------------
	public void setValue(final String val) //implements RiGetSetValue
	//-----------------------------------------------------------
		{
		_tfld.setValue(val);
		}

	//-----------------------------------------------------------
	public abstract String toString();
	//-----------------------------------------------------------

	} // end class GuiKbd_
