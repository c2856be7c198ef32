/*
 * Carries the index of a dragged table row as transfer data, so a drop handler can move that row
 * within the same table. It offers one flavor but accepts any flavor whose representation class is
 * the table model, so the handler's own differently named flavor still matches.
 */
package ri.core.pangolin.model.lockstep;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import ri.core.tablemodel.RiTableModel;

/**
 * This is a simple implementation of the Transferable class. A single DataFlavor is required for this
 */
class LockstepTransferable implements Transferable
{
    public static DataFlavor LOCKSTEP_FLAVOR = new DataFlavor(RiTableModel.class, "row");
    private DataFlavor[] flavors = { LOCKSTEP_FLAVOR };
    /**
     * Stays -1 when the table had no selected row, and the drop handler then moves nothing.
     */
    private Integer _selectedRow = -1;

    public LockstepTransferable(int selectedRow)
    {
        _selectedRow = selectedRow;
    }

    //---------------------------------------------------------------------------------------------
    // implementation of the Transferable interface
    //---------------------------------------------------------------------------------------------

    public synchronized DataFlavor[] getTransferDataFlavors()
    {
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        if (flavor.getRepresentationClass() == RiTableModel.class)
            return true;

        return false;
    }

    public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        if (!isDataFlavorSupported(flavor))
            throw new UnsupportedFlavorException(flavor);
        // The row index itself is the payload, and callers cast it to Integer.
        return _selectedRow;
    }
}
