package ri.core.rtpanel;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ri.core.util.RiString;

/**
 * Shows RiString entries with their indent, font style and colour.
 */
public class RtList_CellRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof RiString) {
			RiString rs = (RiString) value;
			rs.setFontFor(this);
			// The selection colours stay readable: the item's colour is used only when unselected.
			if (!isSelected) {
				rs.setColorFor(this);
			}
		}
		return this;
	}
}
