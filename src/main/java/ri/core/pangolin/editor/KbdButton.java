/*
 * Creates keypad buttons with an optional preferred size and listener; each is skipped when null.
 * The second form sets an action command separate from the label, so the label "+/-" sends "chs".
 * Without it, Swing uses the label text as the command.
 */
package ri.core.pangolin.editor;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JButton;

//====================================================
public class KbdButton extends JButton
//====================================================
	{
	//--------------------------------------------------------------
	public KbdButton(final String text, final Dimension size,
		ActionListener listnr)
	//--------------------------------------------------------------
		{
		super(text);
		if (size != null)
			setPreferredSize(size);
		if (listnr != null)
			addActionListener(listnr);
		}

	//-------------------------------------------------------------------------
	public KbdButton(final String text, final Dimension size,
		final ActionListener listnr, final String actionCmd)
	//-------------------------------------------------------------------------
		{
		super(text);
		if (size != null)
			setPreferredSize(size);
		if (listnr != null)
			addActionListener(listnr);
		if (actionCmd != null)
			setActionCommand(actionCmd);
		}
	} // end class KbdButton
