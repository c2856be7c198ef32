package ri.core.tablemodel;

import javax.swing.table.TableModel;

/**
 * A table model that RiColumnSortHeaderListener can sort.
 */
public interface SortableTableModel extends TableModel {

    /**
     * Sorts the rows by the values in a model column.
     */
    void sortByColumn(int modelCol, boolean ascending);
}
