package ri.core.tablemodel;

import java.awt.Component;
import java.awt.FontMetrics;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Column width helpers for JTables. Column numbers are view columns.
 */
public class JTableUtils {

    /**
     * Sets a column to the width of its header and the text of its cells (measured with the
     * table font) plus margin, at least minWidth.
     *
     * @return the width set.
     */
    public static int autoResizeColumn(JTable t, int col, int margin, int minWidth) {
        int width = headerWidth(t, col);
        FontMetrics fm = t.getFontMetrics(t.getFont());
        int modelCol = t.convertColumnIndexToModel(col);
        int rowCnt = t.getModel().getRowCount();
        for (int row = 0; row < rowCnt; row++) {
            Object val = t.getModel().getValueAt(row, modelCol);
            if (val != null) {
                width = Math.max(width, fm.stringWidth(val.toString()) + 2 * t.getIntercellSpacing().width + 2);
            }
        }
        return setWidth(t, col, Math.max(width + margin, minWidth));
    }

    /**
     * As autoResizeColumn, but asks each cell's renderer for its preferred width.
     *
     * @return the width set.
     */
    public static int autoResizeColumn_precise(JTable t, int col, int margin, int minWidth) {
        return setWidth(t, col, Math.max(calcMinColWidthFor(t, col) + margin, minWidth));
    }

    /**
     * Width the header and every cell of a column need, from their renderers.
     */
    public static int calcMinColWidthFor(JTable t, int col) {
        int width = headerWidth(t, col);
        int rowCnt = t.getRowCount();
        for (int row = 0; row < rowCnt; row++) {
            TableCellRenderer r = t.getCellRenderer(row, col);
            Component c = t.prepareRenderer(r, row, col);
            width = Math.max(width, c.getPreferredSize().width + t.getIntercellSpacing().width);
        }
        return width;
    }

    public static void setColumnWidth(JTable t, int col, int width) {
        setWidth(t, col, width);
    }

    private static int headerWidth(JTable t, int col) {
        TableColumn column = t.getColumnModel().getColumn(col);
        TableCellRenderer r = column.getHeaderRenderer();
        if (r == null && t.getTableHeader() != null) {
            r = t.getTableHeader().getDefaultRenderer();
        }
        if (r == null) {
            return 0;
        }
        Component c = r.getTableCellRendererComponent(t, column.getHeaderValue(), false, false, -1, col);
        return c.getPreferredSize().width;
    }

    private static int setWidth(JTable t, int col, int width) {
        TableColumn column = t.getColumnModel().getColumn(col);
        column.setPreferredWidth(width);
        column.setWidth(width);
        return width;
    }
}
