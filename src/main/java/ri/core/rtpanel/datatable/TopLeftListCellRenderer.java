package ri.core.rtpanel.datatable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.UIManager;

/**
 * Draws the XT row names of the top-left list as table header cells: header colours, right
 * aligned, never shown as selected.
 */
@SuppressWarnings("serial")
public class TopLeftListCellRenderer extends DefaultListCellRenderer {

	private Font _font = null;

	public TopLeftListCellRenderer() {
		setHorizontalAlignment(JLabel.RIGHT);
	}

	@Override
	public void setFont(Font font) {
		_font = font;
		super.setFont(font);
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Font font = _font;
		super.getListCellRendererComponent(list, value, index, false, false);
		_font = font;
		// the list's font is set by super; the one given through setFont wins
		if (_font != null) {
			super.setFont(_font);
		}
		Color fg = UIManager.getColor("TableHeader.foreground");
		Color bg = UIManager.getColor("TableHeader.background");
		if (fg != null) {
			setForeground(fg);
		}
		if (bg != null) {
			setBackground(bg);
		}
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}
}
