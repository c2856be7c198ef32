/*
 * Renders each list entry as its 1-based position, then ") ", then the value. The position is
 * padded with two spaces for each digit it has fewer than three. Double values go through a fixed
 * or scientific format, other objects through toString, and null shows as empty text.
 */
package ri.core.pangolin.gui;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class RangeListCellRenderer 
	extends JLabel
	implements ListCellRenderer {
	
	final static DecimalFormat fmtF = new DecimalFormat("0.00####");
	final static DecimalFormat fmtE = new DecimalFormat("0.###E0");
	final static DecimalFormat fmt3I = new DecimalFormat("0");
	final static double TOL = 1e-7;
	
	static final Border border = new LineBorder(Color.gray);

	public RangeListCellRenderer() {
		setOpaque(true);
	}
	
	public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus) {
		
		if (value == null) {
			String s = "";
		}
		String sVal = "";
		if (value instanceof Double) {
			double val = ((Double) value).doubleValue();
			double absVal = Math.abs(val);
			// Magnitudes from 0.001 to 10000, and values below TOL, use fixed notation with 2 to 6
			// decimals, e.g. 0.5 gives "0.50". Everything else is scientific, e.g. 12345.6 gives
			// "1.235E4" and 0.0005 gives "5E-4".
			if ( (absVal >= .001 && absVal <= 10000.0) || (absVal < TOL)) {
				sVal = fmtF.format(val);
			} else {
				sVal = fmtE.format(val);
		  }
		} else if (value != null) {
			sVal = value.toString();
		} 
		

		StringBuilder sb = new StringBuilder();
		int itemNo = index + 1;
		// Position 5 gets four leading spaces, 42 gets two, and 123 or more gets none.
		if (itemNo < 10) sb.append("  ");
		if (itemNo < 100) sb.append("  ");
		sb.append(fmt3I.format(index + 1));
		sb.append(") ");
		sb.append(sVal);
		setText(sb.toString());
				
		setEnabled(list.isEnabled());
		setFont(list.getFont());
		
		if (isSelected) {
			setForeground(list.getSelectionForeground());
			setBackground(list.getSelectionBackground());
		}
		else {
			setForeground(list.getForeground());
			setBackground(list.getBackground());
		}
		return this;
	}
	
}
