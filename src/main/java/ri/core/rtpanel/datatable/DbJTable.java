package ri.core.rtpanel.datatable;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.IllegalFormatException;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import ri.core.tablemodel.JTableUtils;
import ri.core.util.RiAttributes;

/**
 * One of the DataTable's three tables. Cells are formatted and coloured by the model; a right
 * click opens the DataTable's menu for the labels (XL) or the data and headers (Y, XT).
 */
@SuppressWarnings("serial")
public class DbJTable extends JTable {

	private DbTableModel_ _model;

	public DbJTable(final DataTable parent, DbTableModel_ model, int autoResizeMode, final boolean leftLabels) {
		super(model);
		_model = model;
		setAutoResizeMode(autoResizeMode);
		setDefaultRenderer(Object.class, new CellRenderer());
		getTableHeader().setReorderingAllowed(false);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton(e)) {
					return;
				}
				if (leftLabels) {
					parent.mouseRtClick_XLtable(e);
				} else {
					parent.mouseRtClick_YTtables(e);
				}
			}
		});
	}

	/** Resizes every column to fit its content; returns the summed width. */
	public int autoAdjustColumns() {
		int total = 0;
		int resizeMode = getAutoResizeMode();
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		int colCnt = getColumnCount();
		for (int col = 0; col < colCnt; col++) {
			total += JTableUtils.autoResizeColumn(this, col, 5, 30);
		}
		setAutoResizeMode(resizeMode);
		return total;
	}

	/**
	 * A '%' format goes to String.format, any other to DecimalFormat. Text that is not a number,
	 * or a format that does not fit, shows the value as it is.
	 */
	static String format(String fmt, Object value) {
		if (value == null) {
			return "";
		}
		if (fmt == null || fmt.length() == 0) {
			return value.toString();
		}
		try {
			double d = (value instanceof Number) ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
			if (fmt.indexOf('%') >= 0) {
				try {
					return String.format(fmt, d);
				} catch (IllegalFormatException e) {
					return String.format(fmt, (long) d);
				}
			}
			return new DecimalFormat(fmt).format(d);
		} catch (Exception e) {
			return value.toString();
		}
	}

	private class CellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
			int modelCol = convertColumnIndexToModel(col);
			setForeground(null);
			setBackground(null);
			super.getTableCellRendererComponent(table, format(_model.getNumberFormatStringFor(row, modelCol), value), isSelected, hasFocus, row, col);
			setHorizontalAlignment(value instanceof Number ? JLabel.RIGHT : JLabel.LEFT);

			RiAttributes attr = _model.getRiAttributesFor(row, modelCol);
			if (attr != null) {
				Color fgnd = attr.fgnd();
				Color bgnd = attr.bgnd();
				if (isSelected) {
					// unset selection colours show the cell's colours swapped
					Color selFgnd = attr.selFgnd() != null ? attr.selFgnd() : bgnd;
					Color selBgnd = attr.selBgnd() != null ? attr.selBgnd() : fgnd;
					setForeground(selFgnd != null ? selFgnd : table.getSelectionForeground());
					setBackground(selBgnd != null ? selBgnd : table.getSelectionBackground());
				} else {
					setForeground(fgnd != null ? fgnd : table.getForeground());
					setBackground(bgnd != null ? bgnd : table.getBackground());
				}
			}
			return this;
		}
	}
}
