package ri.core.tablemodel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import ri.core.util.Csv;

/**
 * General purpose table model that allows data of any type.
 *
 */
public class RiTableModel implements SortableTableModel {

    /**
     * Names to show in column headers.
     */
    private String[] _colNames = null;

    /**
     * Values for each column in each row.
     */
    private ArrayList<Object[]> _rows = new ArrayList<Object[]>();

    /**
     * Is entire table editable?
     */
    private boolean _tableIsEditable = true;

    /**
     * List of editable columns. If null, all columns are editable.
     */
    private int[] _editableColumns = null;

    /**
     * List of listeners for what's going on in the table.
     */
    @SuppressWarnings("rawtypes")
	private ArrayList<TableModelListener> _listeners = new ArrayList<TableModelListener>();

    /**
     * Number of columns.
     */
    private int _colCnt = 0;

    /**
     * Column classes.
     */
    @SuppressWarnings("rawtypes")
	private Class[] _colClasses;

    /**
     * Optional sort order indexes.
     */
    private int[] _indexes = null;

    /**
     * Creates table model with given number of columns.
     *
     * @param colCnt number of columns.
     */
    @SuppressWarnings("rawtypes")
	public RiTableModel(int colCnt) {
        // The column class array is sized to the column count, and every entry starts unset, which
        // getColumnClass reports as Object.class.
        _colCnt = colCnt;
        _colClasses = new Class[_colCnt];
    }

    /**
     * Sorts the rows by the values in a specified column.
     *
     * @param col index of column on which to sort.
     * @param ascending true for ascending, false for descending order.
     */
    public void sortByColumn(int col, boolean ascending) {
        // The whole table is refreshed after sorting because any displayed row may have moved.
        TableColumnQuickSort sorter = new TableColumnQuickSort(this);
        sorter.sort(col, ascending);
        fireUpdateAll();
    }

    /**
     * Gets array specifying row order.
     */
    public int[] getIndexes() {
        int n = getRowCount();
        // The cached order is reused only while its length still matches the row count. Any size
        // change rebuilds the identity order and drops a previous sort, e.g. 3 rows give {0, 1,
        // 2}.
        if (_indexes != null && _indexes.length == n) {
            return _indexes;
        }

        _indexes = new int[n];
        for (int i = 0; i < n; i++) {
            _indexes[i] = i;
        }

        return _indexes;
    }

    /**
     * Sets class for column.
     * This may be changed dynamically.
     *
     * @param colNdx index of column.
     * @param colClass class for the column.
     */
	public void setColumnClassFor(int colNdx, Class<?> colClass) {
        _colClasses[colNdx] = colClass;
    }

    /**
     * Gets class for column.
     *
     * @param colNdx index of column.
     */
    @SuppressWarnings("rawtypes")
	@Override
    public Class<?> getColumnClass(int colNdx) {
        // Indexes past the class array, or without a class set, report Object.class, so callers
        // never get null.
        int len = _colClasses == null ? 0 : _colClasses.length;
        if (colNdx >= len) {
            return Object.class;
        }

        Class returnVal = _colClasses[colNdx];
        if (returnVal == null) {
            return Object.class;
        }
        return returnVal;
    }

    /**
     * Sets whether entire table can be edited.
     */
    public void setTableIsEditable(boolean b) {
        _tableIsEditable = b;
    }

    /**
     * Clears all data from the table.
     *
     * @param fireUpdate true to update display, false otherwise.
     */
    public void clear(boolean fireUpdate) {
        int oldSz = _rows.size();
        _rows.clear();
        // A null order makes the next getIndexes rebuild the identity order.
        _indexes = null;
        // The DELETE event is sent only when rows existed, with an inclusive range, e.g. 5 rows
        // fire 0..4.
        if (fireUpdate && oldSz > 0) {
            fireRemovedRows(0, oldSz - 1);
        }
    }

    /**
     * Changes the number of columns, resizing existing rows.
     *
     * @param newColCnt total number of columns.
     * @param fireUpdate true to notify listeners of update.
     */
    public void setColumnCnt(int newColCnt, boolean fireUpdate) {                
        // An unchanged count returns at once with no event, even when fireUpdate is true.
        if (newColCnt == _colCnt) {
            return;
        }

        // Each row gets a new array of the new width. Shrinking drops cells past the new count,
        // and growing leaves new cells null, e.g. 3 to 5 keeps 0..2 with 3 and 4 null.
        int minCnt = Math.min(newColCnt, _colCnt);
        int rowCnt = _rows.size();
        for (int i = 0; i < rowCnt; i++) {
            Object[] oa = _rows.get(i);
            Object[] newOa = new Object[newColCnt];
            for (int j = 0; j < minCnt; j++) {
                newOa[j] = oa[j];
            }
            _rows.set(i, newOa);
        }

        // Names and classes only ever grow. After a shrink, the longer arrays stay and still
        // answer for the higher indexes.
        if (_colNames != null) {
            int currNamesCnt = _colNames.length;
            if (newColCnt > currNamesCnt) {
                String[] newColNames = new String[newColCnt];
                for (int j = 0; j < currNamesCnt; j++) {
                    newColNames[j] = _colNames[j];
                }
                _colNames = newColNames;
            }
        }

        if (_colClasses != null) {
            int currClassesCnt = _colClasses.length;
            @SuppressWarnings("rawtypes")
			Class[] newColClasses = null;
            if (newColCnt > currClassesCnt) {
                newColClasses = new Class[newColCnt];
                for (int j = 0; j < currClassesCnt; j++) {
                    newColClasses[j] = _colClasses[j];
                }
                _colClasses = newColClasses;
            }
        }

        // Updated after the rows are resized so that later new rows match the width.
        _colCnt = newColCnt;
        if (fireUpdate) {
            fireStructureChanged();
        }
    }

    /**
     * Sets column names for each column.
     *
     * @param csvColNames comma-separated values of column names.
     * @param fireUpdate true to notify listeners of update.
     */
    public void setColumnNames(String csvColNames, boolean fireUpdate) {
        // A null string clears the names, which makes every header blank.
        setColumnNames(csvColNames == null ? null : Csv.toArray(csvColNames), fireUpdate);
    }

    /**
     * Sets column names for each column.
     *
     * @param colNames names to set.
     * @param fireUpdate true to notify listeners of update.
     */
    public void setColumnNames(String[] colNames, boolean fireUpdate) {
        _colNames = colNames;
        if (fireUpdate) {
            fireHeaderChanged();
        }
    }

    /**
     * Sets column names for each column.
     *
     * @param cn names to use as column names.
     * @param fireUpdate true to notify listeners of update.
     */
    public void setColumnNames(List<?> cn, boolean fireUpdate) {
        if (cn != null) {
            // The names array always matches the column count. Extra list entries are ignored, and
            // missing or null ones show as the 1-based column number.
            _colNames = new String[_colCnt];
            Object colName;
            int len = Math.min(cn.size(), _colCnt);
            for (int i = 0; i < len; i++) {
                colName = cn.get(i);
                _colNames[i] = colName == null ? null : colName.toString();
            }
        }
        else {
            _colNames = null;
        }
        if (fireUpdate) {
            fireHeaderChanged();
        }
    }

    /**
     * Gets columns names for each column.
     *
     * @param col index of column.
     */
    @Override
    public String getColumnName(int col) {
        // Without names every header is blank. A single missing or null name shows as col + 1,
        // e.g. column 0 shows "1".
        if (_colNames == null) {
            return "";
        }
        int len = _colNames == null ? 0 : _colNames.length;
        if (col >= len) {
            return Integer.toString(col + 1);
        }
        String s = _colNames[col];
        return s == null ? Integer.toString(col + 1) : s;
    }

    /**
     * Removes row from model.
     *
     * @param rowNdx index of row to remove.
     * @param fireUpdate true to notify listeners of update.
     */
    public void removeRow(int rowNdx, boolean fireUpdate) {
        // rowNdx is a view index and is translated through _indexes when present. The event
        // reports the view index, and _indexes drops that entry and shifts higher storage
        // indexes down.
        int newRowNdx = rowNdx;
        if (_indexes != null) {
            newRowNdx = _indexes[rowNdx];
        }
        _rows.remove(newRowNdx);
        if (_indexes != null) {
            int[] newIndexes = new int[_indexes.length - 1];
            for (int i = 0, j = 0; i < _indexes.length; i++) {
                if (i != rowNdx) {
                    newIndexes[j++] = _indexes[i] > newRowNdx ? _indexes[i] - 1 : _indexes[i];
                }
            }
            _indexes = newIndexes;
        }
        if (fireUpdate) {
            fireRemovedRows(rowNdx, rowNdx);
        }
    }

    /**
     * Removes rows from end of list.
     *
     * @param cnt number of rows to remove.
     * @param fireUpdate true to notify listeners of update.
     */
    public void removeRowsFromEnd(int cnt, boolean fireUpdate) {
        // cnt is clamped to the row count, and rows go from the end backward, so rowNdx ends at
        // the first removed index. For example, 10 rows with cnt 3 remove 9, 8, 7 and fire 7..9.
        int rowNdx = getRowCount();
        if (cnt > rowNdx) {
            cnt = rowNdx;
        }
        for (int i = 0; i < cnt; i++) {
            _rows.remove(--rowNdx);
        }
        _indexes = null;
        if (fireUpdate) {
            fireRemovedRows(rowNdx, rowNdx + cnt - 1);
        }
    }

    /**
     * Adds row at given index.
     *
     * @param rowNdx index of row to add before.
     * @param fireUpdate true to notify listeners of update.
     */
    public void insertRow(int rowNdx, boolean fireUpdate) {
        // When an order exists, the row is stored at the end and the order gains an entry for it
        // at the view index.
        int newRowNdx = rowNdx;
        if (_indexes != null) {
            newRowNdx = _rows.size();
            int[] newIndexes = new int[_indexes.length + 1];
            for (int i = 0, j = 0; i < newIndexes.length; i++) {
                newIndexes[i] = i == rowNdx ? newRowNdx : _indexes[j++];
            }
            _indexes = newIndexes;
        }
        _rows.add(newRowNdx, new Object[_colCnt]);
        if (fireUpdate) {
            fireAddedRows(rowNdx, rowNdx);
        }
    }

    /**
     * Appends row to end of table.
     *
     * @param fireUpdate true to notify listeners of update.
     */
    public void appendRow(boolean fireUpdate) {
        int sz = _rows.size();
        _rows.add(new Object[_colCnt]);
        _indexes = null;
        if (fireUpdate) {
            fireAddedRows(sz, sz);
        }
    }

    /**
     * Appends rows to end of table.
     *
     * @param cnt number of rows to append.
     * @param fireUpdate true to notify listeners of update.
     */
    public void appendRows(int cnt, boolean fireUpdate) {
        int sz = _rows.size();
        for (int i = 0; i < cnt; i++) {
            _rows.add(new Object[_colCnt]);
        }
        _indexes = null;
        if (fireUpdate) {
            // The event range is sz..sz + cnt - 1, e.g. sz 4 and cnt 2 give 4..5.
            fireAddedRows(sz, sz + cnt - 1);
        }
    }

    /**
     * Ensures the model has at least a given number of rows.
     * The number of rows will be increased as necessary.
     *
     * @param neededCnt number of rows needed.
     */
    public void ensureRowCnt(int neededCnt) {
        int sz = _rows.size();
        // A zero or negative shortfall adds nothing. The cached order is still dropped, and no
        // event is sent.
        int cnt = neededCnt - sz;

        for (int i = 0; i < cnt; i++) {
            _rows.add(new Object[_colCnt]);
        }
        _indexes = null;
    }

    /**
     * Gets number of columns.
     */
    @Override
    public int getColumnCount() {
        return _colCnt;
    }

    /**
     * Gets number of rows.
     */
    @Override
    public int getRowCount() {
        return _rows.size();
    }

    /**
     * Gets an entire row.
     * The returned array is the one held by the model, not a copy.
     *
     * @param which row to get.
     * @return array of column data.
     */
    public Object[] getEntireRow(int which) {
        return _rows.get(which);
    }

    /**
     * Gets a copy of the list of rows in table.
     */
    public ArrayList<Object[]> getAllValues() {
        // The new list shares the row arrays, so cell edits through it reach the model, but adding
        // or removing list items does not.
        ArrayList<Object[]> theCopy = new ArrayList<Object[]>();
        for (Object[] row : _rows) {
            theCopy.add(row);
        }

        return theCopy;
    }

    /**
     * Sets entire table from an array of values.
     *
     * @param rows values to put in table.
     */
    public void setAllValuesFrom(ArrayList<Object[]> rows) {
        // clear sends DELETE for the old rows first. The given row arrays are then stored as they
        // are, and one full update follows. A null list leaves the table empty.
        clear(true);
        if (rows == null) {
            return;
        }

        for (Object[] row : rows) {
            _rows.add(row);
        }
        fireUpdateAll();
    }

    @Override
    public Object getValueAt(int rowNdx, int colNdx) {
        int rowCnt, oaLen;
        Object[] oa;

        rowCnt = _rows.size();
        // A view row index is mapped to a storage index before the range check. A row past the
        // end, a column past the row's length, or a null row array yields "" instead of throwing.
        if (_indexes != null) {
            rowNdx = _indexes[rowNdx];
        }
        if (rowNdx >= rowCnt) {
            return "";
        }
        oa = _rows.get(rowNdx);
        oaLen = oa == null ? 0 : oa.length;
        if (colNdx >= oaLen) {
            return "";
        }
        return oa[colNdx];
    }

    /**
     * Gets value at some coordinate as a string.
     *
     * @param rowNdx row.
     * @param colNdx column.
     * @return string representation of value or null.
     */
    public String getValueAtAsString(int rowNdx, int colNdx) {
        Object ob = getValueAt(rowNdx, colNdx);
        // A null cell yields null, not "".
        if (ob == null) {
            return null;
        }

        return ob.toString();
    }

    /**
     * Sets value in table.
     *
     * @param val value to set.
     * @param rowNdx row of value.
     * @param colNdx column of value.
     */
    @Override
    public void setValueAt(Object val, int rowNdx, int colNdx) {
        Object[] oa;

        // Columns at or past the count are ignored without notice.
        if (colNdx >= _colCnt) {
            return;
        }

        int newRowNdx = rowNdx;
        // Rows are appended without events until rowNdx exists, e.g. 2 rows and rowNdx 4 append 3
        // rows. appendRow also clears _indexes. A view row of a sorted table is translated to its
        // storage row.
        while (newRowNdx >= _rows.size()) {
            appendRow(false);
        }
        if (_indexes != null) {
            newRowNdx = _indexes[rowNdx];
        }
        oa = _rows.get(newRowNdx);
        oa[colNdx] = val;
    }

    /**
     * Sets value in table.
     * This may append new rows as necessary.
     *
     * @param val value to set.
     * @param rowNdx row of value.
     * @param colNdx column of value.
     * @param fireUpdate true to update table view after put.
     */
    public void setValueAt(Object val, int rowNdx, int colNdx, boolean fireUpdate) {
        int savSz, curSz;

        if (!fireUpdate) {
            setValueAt(val, rowNdx, colNdx);
            return;
        }

        // Comparing sizes before and after picks the event. Growth sends INSERT for the new rows
        // inclusive, e.g. 2 to 5 rows fires 2..4. Otherwise a single-cell update is sent.
        savSz = _rows.size();
        setValueAt(val, rowNdx, colNdx);
        curSz = _rows.size();
        if (curSz > savSz) {
            fireAddedRows(savSz, curSz - 1);
        }
        else {
            fireCellChanged(rowNdx, colNdx);
        }
    }

    /**
     * Moves row from one index to another.
     *
     * @param from origin row.
     * @param to destination row.
     * @param fireUpdate true to notify listeners of update.
     */
    public void moveRow(int from, int to, boolean fireUpdate) {
        if (from == to) {
            return;
        }

        try {
            Object[] row = _rows.get(from);
            // Moving forward inserts before removing, so the row lands at to - 1. For example,
            // [A,B,C,D] from 0 to 2 gives [B,A,C,D]. Moving backward lands at to, so from 3 to 1
            // gives [A,D,B,C].
            if (from < to) {
                _rows.add(to, row);
                _rows.remove(from);
            }
            else {
                _rows.remove(from);
                _rows.add(to, row);
            }
            if (fireUpdate) {
                fireRowsChanged(Math.min(from, to), Math.max(from, to));
            }
        }
        catch (Exception e) {
            System.out.println("Error updating row move: " + e);
        }
    }

    /**
     * Determines if cell in table is editable.
     *
     * @param row row to check.
     * @param col column to check.
     * @return true if cell can be edited.
     */
    @Override
    public boolean isCellEditable(int row, int col) {
        // The table-wide flag overrides the column list, and the row is not consulted.
        if (!_tableIsEditable) {
            return false;
        }
        if (_editableColumns == null) {
            return true;
        }
        int len = _editableColumns.length;
        for (int i = 0; i < len; i++) {
            if (col == _editableColumns[i]) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
	@Override
    public void addTableModelListener(@SuppressWarnings("rawtypes") TableModelListener l) {
        _listeners.add(l);
    }

    @Override
    public void removeTableModelListener(@SuppressWarnings("rawtypes") TableModelListener l) {
        _listeners.remove(l);
    }

    private void issueEvent(TableModelEvent tme) {
        TableModelListener tl;
        int cnt = _listeners.size();
        // The size is read once, and listeners are called in registration order on the calling
        // thread.
        for (int i = 0; i < cnt; i++) {
            tl = _listeners.get(i);
            tl.tableChanged(tme);
        }
    }

    public void fireUpdateAll() {
        // A source-only event tells listeners that all row data may have changed.
        issueEvent(new TableModelEvent(this));
    }

    public void fireStructureChanged() {
        // A HEADER_ROW event signals a structure change, so structure changes and header changes
        // send the same event.
        issueEvent(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
    }

    public void fireHeaderChanged() {
        issueEvent(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
    }

    private void fireCellChanged(int rowNdx, int colNdx) {
        issueEvent(new TableModelEvent(this, rowNdx, rowNdx, colNdx));
    }

    public void fireRowsChanged(int ndx1, int ndx2) {
        issueEvent(new TableModelEvent(this, ndx1, ndx2));
    }

    public void fireRemovedRows(int ndx1, int ndx2) {
        issueEvent(new TableModelEvent(this, ndx1, ndx2,
                TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
    }

    public void fireAddedRows(int ndx1, int ndx2) {
        issueEvent(new TableModelEvent(this, ndx1, ndx2,
                TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
    }
}
