/*
 * Tests header sorting through RiColumnSortHeaderListener on RiTableModel. A synthetic double
 * click on a header sorts the view. The tests check that rows stay whole, the selection follows
 * its row, edits and removals reach the right model row, and the arrow state of SortButtonRenderer
 * follows the direction. All the work runs inside invokeAndWait on the event thread.
 */
package ri.core.tablemodel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

class RiTableModelTest
{
    private static void doubleClickHeader(JTable table, int viewCol)
    {
        JTableHeader header = table.getTableHeader();
        // A point 5 px inside the column's header rect, at y 5, lands on that column's header.
        int x = header.getHeaderRect(viewCol).x + 5;
        // A click count of 2 makes this a double click; dispatching it directly means no window
        // has to be shown.
        header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, x, 5, 2, false, MouseEvent.BUTTON1));
    }

    private static String column0(JTable table)
    {
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row < table.getRowCount(); row++)
            sb.append(table.getValueAt(row, 0)).append(' ');
        return sb.toString().trim();
    }

    @Test
    void headerSortKeepsRowsSelectionAndEditsTheRightRow() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            RiTableModel model = new RiTableModel(2);
            model.setColumnNames("Name,Count", false);
            String[][] rows = { { "pear", "10" }, { "Apple", "9" }, { "fig", "100" } };
            for (int r = 0; r < rows.length; r++)
                for (int c = 0; c < 2; c++)
                    model.setValueAt(rows[r][c], r, c, true);
            JTable table = new JTable(model);
            new RiColumnSortHeaderListener(table);
            table.setRowSelectionInterval(0, 0);        // "pear"

            doubleClickHeader(table, 0);
            assertEquals("Apple fig pear", column0(table));
            assertEquals("10", table.getValueAt(2, 1));  // each row keeps its cells
            assertArrayEquals(new int[] { 2 }, table.getSelectedRows());

            table.setValueAt("11", 0, 1);               // view row 0 is "Apple"
            assertEquals("11", table.getValueAt(0, 1));
            // The edit reaches model row 1, where Apple was added, while pear's model row 0 keeps
            // 10.
            assertEquals("11", model.getEntireRow(1)[1]);
            assertEquals("10", model.getEntireRow(0)[1]);

            // Second double click: descending; numbers that are text sort by value.
            doubleClickHeader(table, 1);
            doubleClickHeader(table, 1);
            // The counts are now pear 10, Apple 11 and fig 100; by value, descending gives fig,
            // Apple, pear, whereas as text it would give Apple, fig, pear.
            assertEquals("fig Apple pear", column0(table));
        });
    }

    @Test
    void resortingTheCurrentColumnKeepsDirectionAndArrow() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            RiTableModel model = new RiTableModel(1);
            model.setColumnNames("Name", false);
            model.setValueAt("b", 0, 0);
            model.setValueAt("a", 1, 0);
            model.setValueAt(null, 2, 0);
            JTable table = new JTable(model);
            RiColumnSortHeaderListener listener = new RiColumnSortHeaderListener(table);
            SortButtonRenderer arrow = (SortButtonRenderer) table.getColumnModel().getColumn(0).getHeaderRenderer();

            doubleClickHeader(table, 0);
            // Ascending order puts the null cell first.
            assertEquals("null a b", column0(table));
            assertEquals(SortButtonRenderer.UP, arrow.getState(0));

            model.setValueAt("c", 0, 0);                // view row 0 was the null
            // Resorting keeps the current column and direction, so the arrow stays UP.
            listener.sortCurrentColumn();
            assertEquals("a b c", column0(table));
            assertEquals(SortButtonRenderer.UP, arrow.getState(0));

            // Double-clicking the column already sorted ascending flips it to descending.
            doubleClickHeader(table, 0);
            assertEquals("c b a", column0(table));
            assertEquals(SortButtonRenderer.DOWN, arrow.getState(0));
        });
    }

    @Test
    void removingARowAfterSortingKeepsTheOtherRows() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            RiTableModel model = new RiTableModel(1);
            model.setColumnNames("Name", false);
            model.setValueAt("pear", 0, 0);
            model.setValueAt("Apple", 1, 0);
            model.setValueAt("fig", 2, 0);
            JTable table = new JTable(model);
            new RiColumnSortHeaderListener(table);

            doubleClickHeader(table, 0);
            assertEquals("Apple fig pear", column0(table));
            // Index 0 is taken as a view row: Apple, at model row 1, is removed, and pear, at
            // model row 0, stays.
            model.removeRow(0, true);                   // view row 0 is "Apple"
            assertEquals("fig pear", column0(table));
        });
    }
}
