/*
 * Builds a numeric keypad on GuiKbd_: a 4x3 grid of digits in calculator order, with decimal
 * point, zero and sign change, plus an east column holding exponent and backspace. Each key sends
 * its label as its command, except sign change and backspace, which send chs and bksp.
 */
package ri.core.pangolin.editor;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

//============================================================================
public class GuiNumKbd2 extends GuiKbd_
//============================================================================
	{
	//-----------------------------------------------------------------------
	public GuiNumKbd2()
	//-----------------------------------------------------------------------
		{
		guiInit();
		}

	//-----------------------------------------------------------------------
	private void guiInit()
	//-----------------------------------------------------------------------
		{
		final JPanel pnlC = new JPanel(new GridLayout(4,3));
		final JPanel pnlE = new JPanel(new GridLayout(4,1));
		pnlC.setBorder(new EtchedBorder());
		pnlE.setBorder(new EtchedBorder());
		add(pnlC,BorderLayout.CENTER);
		add(pnlE,BorderLayout.EAST);

		// Adding an offset to '0' gives the digit character, so i = 7 gives the label "7". The
		// rows run 7-9, 4-6, 1-3 to fill the grid from the top down.
		for (int i=7; i<=9; i++)
			pnlC.add(new KbdButton(new StringBuilder().append((char)('0' + i)).toString(), dimMediumButn, butnsListnr));
		for (int i=4; i<=6; i++)
			pnlC.add(new KbdButton(new StringBuilder().append((char)('0' + i)).toString(), dimMediumButn, butnsListnr));
		for (int i=1; i<=3; i++)
			pnlC.add(new KbdButton(new StringBuilder().append((char)('0' + i)).toString(), dimMediumButn, butnsListnr));
		pnlC.add(new KbdButton(".",dimMediumButn, butnsListnr));
		pnlC.add(new KbdButton("0",dimMediumButn, butnsListnr));
		pnlC.add(new KbdButton("+/-",dimMediumButn, butnsListnr,"chs"));
		// The east grid has four rows but only two keys, so the lower two cells stay empty.
		pnlE.add(new KbdButton("E",dimMediumButn, butnsListnr));
		pnlE.add(new KbdButton("BkSp",dimMediumButn, butnsListnr,"bksp"));
		}

	//---------------------------------------------------
	public String toString()
	//---------------------------------------------------
		{
		return "Kbd2";
		}

	} // end class GuiNumKbd2
