package ri.core.tablemodel;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts the row order of a RiTableModel (its getIndexes() array, view to storage row) by the
 * values of one column. The sort is stable, so equal values keep their previous order.
 */
public class TableColumnQuickSort {

    private RiTableModel _model;

    public TableColumnQuickSort(RiTableModel model) {
        _model = model;
    }

    public void sort(final int col, boolean ascending) {
        int[] indexes = _model.getIndexes();
        int n = indexes.length;
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = indexes[i];
        }

        Comparator<Integer> cmp = new Comparator<Integer>() {
            @Override
            public int compare(Integer r1, Integer r2) {
                return compareValues(valueAt(r1, col), valueAt(r2, col));
            }
        };
        Arrays.sort(order, ascending ? cmp : cmp.reversed());

        for (int i = 0; i < n; i++) {
            indexes[i] = order[i];
        }
    }

    /** Value of a storage row (not a view row), null when the row is shorter. */
    private Object valueAt(int storageRow, int col) {
        Object[] row = _model.getEntireRow(storageRow);
        return (row == null || col >= row.length) ? null : row[col];
    }

    /**
     * Nulls first, then numbers (and text that reads as a number) by value; then other values
     * of one Comparable class by compareTo, the rest by text ignoring case.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Double da = asNumber(a);
        Double db = asNumber(b);
        if (da != null || db != null) {
            return da == null ? 1 : (db == null ? -1 : Double.compare(da, db));
        }
        if (a instanceof String || b instanceof String) {
            return a.toString().compareToIgnoreCase(b.toString());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareToIgnoreCase(b.toString());
    }

    private static Double asNumber(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof String) {
            String s = ((String) o).trim();
            if (s.length() > 0 && (Character.isDigit(s.charAt(s.length() - 1)) || s.endsWith("."))) {
                try {
                    return Double.valueOf(s);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
