/*
 * Sorts a JTable when its header is clicked and uses one shared SortButtonRenderer on every header
 * to show the pressed column and the sort arrow. A click that passes the mouse-button and exact
 * click-count checks has its view column mapped to a model index. The model, cast to
 * SortableTableModel, then sorts by that index, reversing the direction the header arrow shows.
 * Before sorting, the values of each selected row are copied; afterwards each copy is found again,
 * so the same rows end up selected and the first one is scrolled into view. The last column and
 * direction are kept for sortCurrentColumn.
 */
package ri.core.tablemodel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RiColumnSortHeaderListener extends MouseAdapter
    {
    private SortButtonRenderer _sortColRenderer = new SortButtonRenderer();

    /**
     * Model column index of the last sort, or -1 before any sort.
     */
    private int _currentSortColumn = -1;
    private boolean _currentlyAscending = false;

    private JTable     _jtable = null;
    /**
     * Snapshot of the selected rows in view column order. It is rebuilt on each qualifying click
     * that has a selection and is read only during that same click.
     */
    private Object[][] _selRowsContent = null;

    private boolean _sortEnable = true;

    /**
     * Compared for equality, so with the default of 2 only a double-click sorts and single or
     * triple clicks are ignored.
     */
    private int  _sortClickCnt    = 2;
    private int  _whichMouseButton = MouseEvent.BUTTON1;
    private boolean _scrollIntoView = true;

    public RiColumnSortHeaderListener(JTable jtable)
        {
        _jtable = jtable;

        _jtable.getTableHeader().addMouseListener(this);

        TableColumnModel columnModel = _jtable.getColumnModel();
        int colCnt = _jtable.getModel().getColumnCount();

        for(int i=0; i<colCnt; i++)
            columnModel.getColumn(i).setHeaderRenderer(_sortColRenderer);
        }


    public void sortEnable(boolean b)
        {
        _sortEnable = b;
        }

    public void sortClickCount(int cnt)
        {
        _sortClickCnt = cnt;
        }


    public void setMouseSortButton(int whichMouseButton)
        {
        _whichMouseButton = whichMouseButton;
        }


    public void scrollIntoView(boolean b)
        {
        _scrollIntoView = b;
        }


    public void sortColumn(int col, int sortCol, boolean ascending)
        {
        _sortColRenderer.setPressedColumn(col);
        // The arrow is turned only when it does not already show this direction.
        int arrow = ascending ? SortButtonRenderer.UP : SortButtonRenderer.DOWN;
        // Calls setSelectedColumn repeatedly until the renderer reports the wanted arrow. A
        // negative col skips this header update, but the model is still sorted.
        while (col >= 0 && _sortColRenderer.getState(col) != arrow)
            _sortColRenderer.setSelectedColumn(col);
        JTableHeader header = _jtable.getTableHeader();
        header.repaint();
        // An open edit is stopped first, so its value is committed before the rows move.
        if (header.getTable().isEditing())
            header.getTable().getCellEditor().stopCellEditing();
        SortableTableModel tableModel = (SortableTableModel)header.getTable().getModel();
        tableModel.sortByColumn(sortCol, ascending);
        header.getTable().repaint();
        _currentSortColumn = sortCol;
        _currentlyAscending = ascending;
        }


    public void sortColumn(int col, int sortCol)
        {
        boolean ascending = false;
        // The direction reverses what the header shows: a DOWN arrow sorts ascending and an UP
        // arrow sorts descending. A column showing neither uses the renderer's preferred state and
        // sorts ascending only when that state is UP.
        switch (_sortColRenderer.getState(col))
            {
            case SortButtonRenderer.DOWN:  { ascending = true;  break; }
            case SortButtonRenderer.UP: { ascending = false; break; }
            default:
                ascending = _sortColRenderer.getPrefState() == SortButtonRenderer.UP;
                break;
            }
        this.sortColumn(col,sortCol,ascending);
        }

    public void sortCurrentColumn()
        {
        if (_currentSortColumn < 0)
            return;
        // The stored model index is used here both as the header column and as the model column.
        this.sortColumn(_currentSortColumn,_currentSortColumn,_currentlyAscending);
        }


    public void refreshHeaderRenderers()
        {
        int colCnt = _jtable.getModel().getColumnCount();

        TableColumnModel tableColumnModel = _jtable.getColumnModel();

        for (int col=0; col<colCnt; col++)
            {
            TableColumn column = tableColumnModel.getColumn(col);
            column.setHeaderRenderer(_sortColRenderer);
            }
        }


    @Override
    public void mouseClicked(MouseEvent e)
        {
        if (!_sortEnable)
            return;

        switch(_whichMouseButton)
            {
            case MouseEvent.BUTTON1: {  if (e.getButton() != MouseEvent.BUTTON1) return;  break; }
            case MouseEvent.BUTTON2: {  if (e.getButton() != MouseEvent.BUTTON2) return;  break; }
            case MouseEvent.BUTTON3: {  if (e.getButton() != MouseEvent.BUTTON3) return;  break; }
            default:                 {  if (e.getButton() != _whichMouseButton) return;  break; }
            }

        if (e.getClickCount() != _sortClickCnt)
            return;

        //
        // Collect selected row content
        //
        int[] selRows = _jtable.getSelectedRows();
        int   selRowCnt = (selRows == null) ? 0 : selRows.length;

        if (selRowCnt > 0)
            {
            _selRowsContent = new Object[selRowCnt][];
            for(int ndx=0; ndx<selRowCnt; ndx++)
                {
                // Values are read by view row and view column, and the later match reads the
                // sorted rows in the same order.
                int colCnt = _jtable.getColumnCount();
                _selRowsContent[ndx] = new Object[colCnt];

                for (int col=0; col<colCnt; col++)
                    _selRowsContent[ndx][col] = _jtable.getValueAt(selRows[ndx], col);
                }
            }

        //
        // Sort the table by clicked column
        //
        JTableHeader header = _jtable.getTableHeader();

        int theCol  = header.columnAtPoint(e.getPoint());
        int sortCol = header.getTable().convertColumnIndexToModel(theCol);

        this.sortColumn(theCol,sortCol);

        // Clears the pressed look that sortColumn set on the clicked header.
        _sortColRenderer.setPressedColumn(-1);
        header.repaint();

        if (selRowCnt == 0)
            return;

        //
        // Find row indexes in the sorted field that match the collected selected rows
        //
        int[] selNdxs = new int[selRowCnt];
        for(int ndx=0; ndx<selRowCnt; ndx++) selNdxs[ndx] = -1;

        int rowCnt = _jtable.getRowCount();
        int colCnt = _jtable.getColumnCount();
        // Rows are scanned from top to bottom, and each row goes to the first unmatched copy whose
        // values it equals in every column; the break stops one row from matching two copies.
        // Example: if the copies hold (3,"x") and (1,"y"), each is found at whatever row those
        // value pairs now occupy. A copy with no equal row keeps -1.
        for(int row=0; row<rowCnt; row++)
        for(int ndx=0; ndx<selRowCnt; ndx++)
            {
            if (selNdxs[ndx] != -1)
                continue;

            boolean isMatch = true;
            for (int col=0; col<colCnt; col++)
                {
                Object val = _jtable.getValueAt(row, col);
                Object selRowVal = _selRowsContent[ndx][col];

                // A null matches only a null; any other value is compared using the current cell
                // value's equals.
                if ((val == null && selRowVal != null) ||
                    (val != null && !val.equals(selRowVal)))
                    {
                    isMatch = false;
                    break;
                    }
                }

            if (isMatch)
                {
                selNdxs[ndx] = row;
                break;
                }
            }

        //
        // Now signal the selected rows
        //
        _jtable.getSelectionModel().addSelectionInterval(-1,-1);
        // Only copies that found a row are selected again, one single-row interval each.
        for(int ndx=0; ndx<selRowCnt; ndx++)
            if (selNdxs[ndx] >= 0)
                 _jtable.getSelectionModel().addSelectionInterval(selNdxs[ndx],selNdxs[ndx]);

        //
        // If _scrollIntoView was set to true,
        // then scroll the first matched selected row into view
        //
        if (_scrollIntoView)
            {
            // The row scrolled to is the first matched copy in the original selection order,
            // located by its column 0 cell rectangle.
            for(int ndx=0; ndx<selRowCnt; ndx++)
                if (selNdxs[ndx] >= 0)
                    {
                    _jtable.scrollRectToVisible(_jtable.getCellRect(selNdxs[ndx], 0, true));
                    break;
                    }
            }
        }
    }
