package ri.core.pangolin.model;

import ri.core.tablemodel.RiTableModel;

/**
 * Read-only rows of the Sequentials table: owner, kind (node type), name, value and the changer
 * itself (hidden column).
 */
public class SequentialsTableModel extends RiTableModel {
	private static final String[] COLUMN_NAMES = {"Owner", "Kind", "Name", "Value", "Changer"};

	public SequentialsTableModel() {
		super(COLUMN_NAMES.length);
		setColumnNames(COLUMN_NAMES, false);
		setTableIsEditable(false);
	}

	/** Appends one row for the changer and returns its index. */
	public int appendEntry(RiChgr chgr) {
		int row = getRowCount();
		setValueAt(chgr.getParam("owner"), row, 0);
		setValueAt(chgr.getParam("type"), row, 1);
		setValueAt(chgr.getTheName(), row, 2);
		setValueAt(chgr.getTheValue(), row, 3);
		setValueAt(chgr, row, 4);
		fireAddedRows(row, row);
		return row;
	}
}
