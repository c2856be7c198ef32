/*
 * Builds a JTable over a RiTableModel with the grid-prompt renderer and editor as defaults,
 * reorderable header columns and sorting on header clicks through RiColumnSortHeaderListener.
 * Creating it sorts once on model column 0, which requires the model to be a SortableTableModel.
 * Selection starts as multi-row, and setSelectMode and autoAdjustColumns later change the
 * selection behaviour and the column widths.
 */
package ri.core.rtpanel.gridprompt;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import ri.core.tablemodel.JTableUtils;
import ri.core.tablemodel.RiColumnSortHeaderListener;
import ri.core.tablemodel.RiTableModel;

public class GpJTable extends JTable
    {
    private RiColumnSortHeaderListener _headerListener = null;

    /**
     * Holds the mode last applied by setSelectMode: "cells", "row" or "rows".
     */
    public String _selMode           = "rows";
    public boolean _ignoreSelectionEvents = true;

    public GpJTable(RiTableModel tableModel)
        {
        super(tableModel);
        this.setFillsViewportHeight(true);

        GpTableCellRenderer cellRenderer = new GpTableCellRenderer(tableModel);
        cellRenderer.setFont(this.getFont());

        this.setDefaultRenderer(Object.class,cellRenderer);
        this.setDefaultEditor(Object.class, new GpTableCellEditor(tableModel));

        this.getTableHeader().setReorderingAllowed(true);

        this.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        this.setColumnSelectionAllowed(false);
        this.setRowSelectionAllowed(true);

        _headerListener = new RiColumnSortHeaderListener(this);
        _headerListener.sortColumn(0,0);
        }


    public void sortOnCurrentlySelectedColumn()
        {
        // Does nothing until a sort has been recorded. After that it sorts again on the last
        // column in the last direction.
        _headerListener.sortCurrentColumn();
        }


    public void setSelectMode(String mode)
        {
        // Mode strings other than these three are ignored.
        if (mode.equals("cells"))
            {
            this.setColumnSelectionAllowed(true);
            this.setRowSelectionAllowed(true);
            this._selMode = "cells";
            this.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            }

        if (mode.equals("row"))
            {
            this.setColumnSelectionAllowed(false);
            this.setRowSelectionAllowed(true);
            // "row" allows one row at a time, while "rows" and "cells" allow several separate
            // intervals.
            this._selMode = "row";
            this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            }

        if (mode.equals("rows"))
            {
            this.setColumnSelectionAllowed(false);
            this.setRowSelectionAllowed(true);
            this._selMode = "rows";
            this.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            }
        }

    // Resizes every column to fit its content; returns the summed width
    public int autoAdjustColumns()
        {
        int total  = 0;
        int resizeMode = this.getAutoResizeMode();
        // The current mode is saved so the caller's choice survives the temporary AUTO_RESIZE_OFF.
        this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        int colCnt = this.getColumnCount();
        for(int col=0; col<colCnt; col++)
            total += JTableUtils.autoResizeColumn(this,col,5,30);

        this.setAutoResizeMode(resizeMode);

        return total;
        }
    }
