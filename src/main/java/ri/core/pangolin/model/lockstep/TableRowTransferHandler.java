package ri.core.pangolin.model.lockstep;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import ri.core.tablemodel.RiTableModel;

/**
 * Moves rows within a table by drag and drop.
 */
@SuppressWarnings("serial")
public class TableRowTransferHandler extends TransferHandler
{
    // The DataFlavor contains a RiTableModel object. This is used when
    // getting the data into the incoming DropTarget component
    private final DataFlavor _localObjectFlavor = new DataFlavor(RiTableModel.class, "Lockstep transfer");

    private JTable _jtable = null;

    /**
     * Bound to one table. Drops are accepted only onto this same table.
     */
    public TableRowTransferHandler(JTable jtable)
    {
        _jtable = jtable;
    }

    // Creates the Transferable holding the selected row of the dragged table
    @Override
    protected Transferable createTransferable(JComponent dropSource)
    {
        // We are recreating the Lockstep table parameter to make sure it is the same table
        assert (dropSource == _jtable);
        // Only the first selected row moves; -1 when nothing is selected.
        JTable sourceTable = (JTable)dropSource;
        Integer selRow = sourceTable.getSelectedRow();
        return new LockstepTransferable(selRow);
    }

    // As each component is dragged INTO the Lockstep table, this routine checks to see if the import is allowed
    //  NOTE: If we ever want to support DnD from site tables or diagnose tables,
    //        we would need to check for the Drop origin (and it could be set to move, copy, or link (create))
    @Override
    public boolean canImport(TransferHandler.TransferSupport transferInfo)
    {
        // Requires a drop, not a paste, onto this handler's own table, with a flavor whose class
        // is RiTableModel.
        boolean isAllowed = (transferInfo.getComponent() == _jtable && transferInfo.isDrop() && transferInfo
                .isDataFlavorSupported(_localObjectFlavor));
        Cursor cursor = (isAllowed) ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop;
        // The cursor is updated on every check as drag feedback; exportDone restores it.
        _jtable.setCursor(cursor);
        return isAllowed;
    }

    // We only support this type of a drop (i.e. the components in this table can be rearranged but not dup'd)
    @Override
    public int getSourceActions(JComponent jtable)
    {
        // Rows can be rearranged but never duplicated.
        return TransferHandler.MOVE;
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport transferInfo)
    {
        JTable targetJTable = (JTable)transferInfo.getComponent();
        JTable.DropLocation dropLoc = (JTable.DropLocation)transferInfo.getDropLocation();
        // A drop index equal to the row count means append at the end.
        int max = targetJTable.getModel().getRowCount();
        // Can be -1 when dropped outside the rows; it is clamped to the end below.
        int dropIndex = dropLoc.getRow();

        // If it is past the end, make a note of that (will add to the end of the table)
        if (dropIndex < 0 || dropIndex > max)
            dropIndex = max;
        try
        {
            Transferable transferable = transferInfo.getTransferable();
            // Works because LockstepTransferable matches flavors by representation class only.
            Integer rowFrom = (Integer)transferable.getTransferData(_localObjectFlavor);

            // Nothing happens if no row was selected at drag start or the row is dropped on
            // itself; the drop is then reported as failed.
            if (rowFrom != -1 && rowFrom != dropIndex)
            {
                ((RiTableModel)targetJTable.getModel()).moveRow(rowFrom, dropIndex, true);

                // If we are moving rows around we would like to select the new row
                int selIndex = (rowFrom < dropIndex) ? dropIndex - 1 : dropIndex;
                targetJTable.getSelectionModel().setSelectionInterval(selIndex, selIndex);
                return true;
            }
        }
        catch (Exception e)
        {
            // Any failure is printed, and the drop reports failure. Examples: an unsupported
            // flavor, a model that is not an RiTableModel, or a failed cast.
            System.out.println("Unable to drop onto lockstep table because " + e);
            e.printStackTrace();
        }
        return false;
    }

    //---------------------------------------------------------------------------------------------
    // called to clean up the originating drag component.
    //---------------------------------------------------------------------------------------------

    @Override
    protected void exportDone(JComponent source, Transferable transferable, int action)
    {
        // Undoes the drag cursor set by canImport.
        source.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
}
