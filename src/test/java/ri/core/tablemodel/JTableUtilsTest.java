/*
 * Checks JTableUtils' column sizing on a two-column RiTableModel shown in a JTable, all on the
 * event thread. autoResizeColumn fits the widest cell text plus padding and honours a minimum, and
 * autoResizeColumn_precise adds its padding to calcMinColWidthFor.
 */
package ri.core.tablemodel;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class JTableUtilsTest
{
    @Test
    void autoResizeColumnFitsContent() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            RiTableModel model = new RiTableModel(2);
            model.setColumnNames(new String[] { "A", "" }, false);
            String longText = "a rather long cell text that needs room";
            model.setValueAt(longText, 0, 0);
            model.setValueAt("x", 1, 1);
            JTable table = new JTable(model);
            // With auto resize off, the JTable does not redistribute widths, so the preferred
            // width that was set stays as it is.
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            int textWidth = table.getFontMetrics(table.getFont()).stringWidth(longText);

            int w0 = JTableUtils.autoResizeColumn(table, 0, 5, 30);
            assertTrue(w0 >= textWidth + 5, w0 + " < " + textWidth);
            assertEquals(w0, table.getColumnModel().getColumn(0).getPreferredWidth());
            assertEquals(30, JTableUtils.autoResizeColumn(table, 1, 5, 30));   // minimum applies

            int min = JTableUtils.calcMinColWidthFor(table, 0);
            assertTrue(min >= textWidth);
            // The precise variant adds the padding argument of 2 exactly to the minimum width, and
            // a minimum of 0 does not apply.
            assertEquals(min + 2, JTableUtils.autoResizeColumn_precise(table, 0, 2, 0));
        });
    }
}
