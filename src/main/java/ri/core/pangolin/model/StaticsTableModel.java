package ri.core.pangolin.model;

import java.awt.Point;

import ri.core.pangolin.gui.PanelStatics;
import ri.core.tablemodel.RiTableModel;

/**
 * Read-only rows of the Statics table. The last two columns (changer, location) are hidden by the
 * table; the range column holds the state range linked to the row, if any.
 */
public class StaticsTableModel extends RiTableModel {
	public static final String[] COLUMN_NAMES =
		{"Owner", "Type", "Name", "Value", "Range", "Lockstep", "Changer", "Location"};

	private static final int COL_RANGE    = 4;
	private static final int COL_CHANGER  = 6;
	private static final int COL_LOCATION = 7;

	public StaticsTableModel() {
		super(COLUMN_NAMES.length);
		setColumnNames(COLUMN_NAMES, false);
		setTableIsEditable(false);
	}

	/**
	 * Appends one row for the changer and returns its index. A range changer is its own range;
	 * otherwise the owner panel is asked for the range linked by name or value.
	 */
	public int appendEntry(RiChgr chgr, PanelStatics owner) {
		RiChgr_StateRange range = null;
		if (chgr instanceof RiChgr_StateRange)
			range = (RiChgr_StateRange) chgr;
		else if (owner != null)
			range = owner.getRangeChgrFor(chgr.getTheName(), chgr.getParam("value"));

		int row = getRowCount();
		setValueAt(chgr.getParam("owner"), row, 0);
		setValueAt(chgr.getTypeName(), row, 1);
		setValueAt(chgr.getTheName(), row, 2);
		setValueAt(chgr.getTheValue(), row, 3);
		setValueAt(range, row, COL_RANGE);
		setValueAt(Boolean.valueOf(chgr.isLockstep()), row, 5);
		setValueAt(chgr, row, COL_CHANGER);
		setValueAt(chgr.getPangoLocation(), row, COL_LOCATION);
		fireAddedRows(row, row);
		return row;
	}

	public RiChgr getCachedChanger(int row) {
		Object ob = getValueAt(row, COL_CHANGER);
		return (ob instanceof RiChgr) ? (RiChgr) ob : null;
	}

	public RiChgr_StateRange getRangeEntry(int row) {
		Object ob = getValueAt(row, COL_RANGE);
		return (ob instanceof RiChgr_StateRange) ? (RiChgr_StateRange) ob : null;
	}

	/**
	 * Takes the range edited in the Range dialog. An existing range keeps its node and gets the
	 * new start/stop/size/step, so the testplan sees the edit; otherwise rc (or null) is stored.
	 */
	public void replaceRangeEntry(int row, RiChgr_StateRange rc) {
		RiChgr_StateRange prev = getRangeEntry(row);
		if (prev != null && rc != null) {
			for (String key : new String[] {"start", "stop", "size", "step"})
				prev.setParam(key, rc.getParam(key));
			rc = prev;
		}
		setValueAt(rc, row, COL_RANGE, true);
	}

	public boolean isLockstep(int row) {
		RiChgr chgr = getCachedChanger(row);
		return chgr != null && chgr.isLockstep();
	}

	public Point getLocationValueFor(Object[] rowData) {
		Object ob = (rowData == null || rowData.length <= COL_LOCATION) ? null : rowData[COL_LOCATION];
		return (ob instanceof Point) ? (Point) ob : new Point(0, 0);
	}
}
