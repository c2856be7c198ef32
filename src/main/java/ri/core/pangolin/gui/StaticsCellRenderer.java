/*
 * A table cell renderer that shows each value's toString in a reused label. Colours, borders and
 * font are captured from the first table the renderer draws for. Selection colours are applied
 * first, and focus colours then override them for the focused cell.
 */
package ri.core.pangolin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class StaticsCellRenderer 
	extends JLabel
	implements TableCellRenderer {
	
	
    /**
     * These are static, so every instance shares the values from whichever instance ran
     * setupInitialValues last; _initialized is per instance, so each new renderer captures them
     * again on its first use.
     */
    private static Border _borderForNoFocus;
    private static Border _borderForHasFocus;
	private static Color _colrFocusCellFgnd;
	private static Color _colrFocusCellBgnd;
    private static Color _colrUnselFgnd;
    private static Color _colrUnselBgnd;
    private static Color _colrSelFgnd;
    private static Color _colrSelBgnd;

    private static Font _defaultFont;
   
    private boolean _initialized = false;
	
	public StaticsCellRenderer() {
		setLayout(new FlowLayout(FlowLayout.LEFT));
		setOpaque(true);
	}
	
	
	protected void setupInitialValues(JTable table) {
		setFont(table.getFont());
		setOpaque(true);

		_colrSelFgnd = table.getSelectionForeground();
		_colrSelBgnd = table.getSelectionBackground();
		_colrUnselFgnd = table.getForeground();
		_colrUnselBgnd = table.getBackground();		
        _borderForNoFocus = new EmptyBorder(1,2,1,2);
        // UIManager returns null for a key the current look and feel does not define.
        _borderForHasFocus = UIManager.getBorder("Table.focusCellHighlightBorder");
        _colrFocusCellFgnd = UIManager.getColor("Table.focusCellForeground");
        _colrFocusCellBgnd = UIManager.getColor("Table.focusCellBackground");
        // Read after setFont(table.getFont()), so this holds the table's font.
        _defaultFont = getFont();
 		_initialized = true;

	}
	
	public Component getTableCellRendererComponent(
						JTable table, Object value, 
                        boolean isSelected, boolean hasFocus, 
                        int row, int col) {
		if (!_initialized) setupInitialValues(table);
		// The font is reset on every call because this single label is reused for every cell.
		setFont(_defaultFont);
		

		String sVal = value == null ? "" : value.toString();
		setText(sVal);
		
		if (isSelected) {
			setForeground(_colrSelFgnd);
			setBackground(_colrSelBgnd);
		} else {
			setForeground(_colrUnselFgnd);
			setBackground(_colrUnselBgnd);
		}
		
		// A focused cell takes the focus colours and highlight border even when selected; other
		// cells get an empty border of 1 pixel at top and bottom and 2 at the sides.
		if (hasFocus) {
			setBorder(_borderForHasFocus);
			setForeground(_colrFocusCellFgnd);
			setBackground(_colrFocusCellBgnd);
		} else {
			setBorder(_borderForNoFocus);
		}
		
		return this;
	}
}
