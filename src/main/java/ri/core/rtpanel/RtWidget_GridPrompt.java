/*
 * Shows a prompt-style grid: a GpJTable over an RiTableModel in a scroll pane, driven by text
 * commands and reporting selections to the panel. parseSubMsg splits each command's value at
 * separator level 3 and loads titles or contents into the model, or adjusts selection, resize
 * mode, sorting and event muting on the table. The row and the column selection listeners both
 * turn a settled selection into a string of U+001E-separated fields (written RS below) and call
 * doSelectOn. doSelectOn forwards it unless _selHoldOff is set, and _selTimer clears that flag 20
 * ms after it starts. Sorting after a content load is off until an enablesort command turns it on.
 */
package ri.core.rtpanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ri.core.riri.RiriSep;
import ri.core.rtpanel.gridprompt.GpJTable;
import ri.core.tablemodel.RiTableModel;

public class RtWidget_GridPrompt extends RtWidget_ {

	/**
	 * Shared by the table, the listeners and parseSubMsg; holds the cell values as strings loaded
	 * by setcontents.
	 */
	private RiTableModel _tableModel = new RiTableModel(3);
	/**
	 * Starts false, so setcontents does not sort until "enablesort true" arrives.
	 */
	private boolean _enableSort = false;
	/**
	 * Raised by doSelectOn and lowered by _selTimer; while raised, every further selection string
	 * is discarded.
	 */
	private volatile boolean _selHoldOff = false;

	/**
	 * Stops itself on its first tick, 20 ms after start, reopening doSelectOn, so a click firing
	 * both listeners yields a single message.
	 */
	private Timer _selTimer = new Timer(20,
			new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					_selTimer.stop();
					_selHoldOff = false;
				} // end method
			}); // end Inner Class

	// ===========================================================================
	protected RtWidget_GridPrompt(RtPanel rtPanel) {
		super(rtPanel, "GridPane");

		GpJTable jtable = new GpJTable(_tableModel);

		// Registered so the listeners and parseSubMsg can fetch the table back with
		// getGuiComponent.
		setGuiComponent(jtable);
		_scrollPane = new JScrollPane(jtable);

		jtable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				GpJTable jtable = (GpJTable) getGuiComponent();
				// In cells mode, pressing while more than one column is selected collapses the
				// selection to the clicked cell.
				if (jtable._selMode.equals("cells")
						&& (jtable.getSelectedColumnCount() > 1)) {
					int row = jtable.rowAtPoint(e.getPoint());
					int column = jtable.columnAtPoint(e.getPoint());

					jtable.clearSelection();
					jtable.setRowSelectionInterval(row, row);
					jtable.setColumnSelectionInterval(column, column);
				} // end if
			} // end mousePressed
		}); // end MouseAdapter

		// Ask to be notified of selection changes.
		ListSelectionModel cellSelectionModel = jtable.getSelectionModel();
		// Single row selection makes getSelectedRow the only row reported.
		cellSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		cellSelectionModel.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				String selectedData = null;
				GpJTable jtable = (GpJTable) getGuiComponent();

				int[] selectedRow = jtable.getSelectedColumns();

				// Muted by the disableevent command and restored by enableevent.
				if (jtable._ignoreSelectionEvents)
					return;

				// Intermediate events of a drag are skipped; only the settled selection is
				// reported.
				if (!e.getValueIsAdjusting()) {
					StringBuilder sb = new StringBuilder();
					// Layout: RS, then "row" in row modes or the selected column index otherwise,
					// then RS plus every column value of the selected row; e.g. column 1 of row
					// (x,y) gives RS1RSxRSy.
					sb.append('\u001e');
					if (jtable._selMode.equals("rows")
							|| jtable._selMode.equals("row")) {
						if (jtable.getSelectedRow() == -1) {
							// No selection, skip all this.
						} else {
							sb.append("row");

							final int cnt = _tableModel.getColumnCount();
							for (int i = 0; i < cnt; i++) {
								sb.append('\u001e');
								sb.append(_tableModel.getValueAt(jtable
										.getSelectedRow(), i));
							} // end for
						} // end else

					} else {
						// No selection, skip all this.
						if (jtable.getSelectedColumn() == -1
								|| jtable.getSelectedRow() == -1) {
						} else {

							sb.append(jtable.getSelectedColumn());

							// Call to TableModel
							final int cnt = _tableModel.getColumnCount();
							for (int i = 0; i < cnt; i++) {
								sb.append('\u001e');
								sb.append(_tableModel.getValueAt(jtable
										.getSelectedRow(), i));
							} // end for
						} // end else

					} // end else cells

					// Sent even when nothing is selected, in which case the string is just RS.
					doSelectOn(sb.toString());
				} // end if
			}
		}); // end of selection listener

		// Catches column-only changes within the same row, which the row model does not report.
		jtable.getColumnModel().getSelectionModel()
				.addListSelectionListener(new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						String selectedData = null;
						GpJTable jtable = (GpJTable) getGuiComponent();

						int[] selectedRow = jtable.getSelectedColumns();

						if (jtable._ignoreSelectionEvents)
							return;

						if (!e.getValueIsAdjusting()) {
							StringBuilder sb = new StringBuilder();
							sb.append('\u001e');
							if (jtable._selMode.equals("rows")
									|| jtable._selMode.equals("row")) {
								if (jtable.getSelectedRow() == -1) {
									// No selection, skip all this.
								} else {
									sb.append("row");

									final int cnt = _tableModel.getColumnCount();
									for (int i = 0; i < cnt; i++) {
										sb.append('\u001e');
										sb.append(_tableModel.getValueAt(jtable
												.getSelectedRow(), i));
									} // end for
								} // end else

							} else {
								// No selection, skip all this.
								if (jtable.getSelectedColumn() == -1
										|| jtable.getSelectedRow() == -1) {
								} else {

									sb.append(jtable.getSelectedColumn());

									// Call to TableModel
									final int cnt = _tableModel.getColumnCount();
									for (int i = 0; i < cnt; i++) {
										sb.append('\u001e');
										sb.append(_tableModel.getValueAt(jtable
												.getSelectedRow(), i));
									} // end for
								} // end else

							} // end else

							doSelectOn(sb.toString());
						} // end if
					} // end valueChanged
				}); // end of Inner Class

	} // end Constructor

	// ===========================================================================
	@Override
	public Object getSelection() {
		GpJTable jtable = (GpJTable) getGuiComponent();

		int selRows[] = jtable.getSelectedRows();
		int selCols[] = jtable.getSelectedColumns();

		// Row modes list every selected row's full values after the mode word, with no marker
		// between rows.
		if (jtable._selMode.equals("rows") || jtable._selMode.equals("row")) {
			int cnt = (selRows == null) ? 0 : selRows.length;
			// An empty selection returns null.
			if (cnt == 0)
				return null;

			StringBuilder sb = new StringBuilder();

			int ccnt = _tableModel.getColumnCount();

			sb.append('\u001e');
			sb.append(jtable._selMode);

			for (int i = 0; i < cnt; i++) {
				for (int j = 0; j < ccnt; j++) {
					sb.append('\u001e');
					sb.append(_tableModel.getValueAt(selRows[i], j));
				} // end inner for
			} // end outer for

			return sb.toString();

		} else { // select modes of cells and columns
			// Other modes report the first selected column's index, then its value in each
			// selected row; e.g. rows 1 and 3 in column 2 give RS2RS(value at 1,2)RS(value at
			// 3,2).
			int cnt = (selCols == null) ? 0 : selCols.length;
			if (cnt == 0)
				return null;

			StringBuilder sb = new StringBuilder();

			sb.append('\u001e');
			sb.append(selCols[0]); // for either column or cells mode

			for (int i = 0; i < selRows.length; i++) {
				sb.append('\u001e');
				sb.append(_tableModel.getValueAt(selRows[i], selCols[0]));

			} // end for

			return sb.toString();

		} // end else
	} // end getSelection

	// ===========================================================================
	public void doSelectOn(String selected) {
		// The first call in a window forwards, and later calls are dropped until the timer tick
		// clears the flag.
		if (_selHoldOff)
			return;
		_selHoldOff = true;

		if (!_selTimer.isRunning())
			_selTimer.start();

		_rtPanel.emitSmForSelectionEvent(this, selected);

	} // end doSelectOn

	// ===========================================================================
	@Override
	protected boolean parseSubMsg(String cmd, String val) {
		// Strips a single trailing space from the value before any command compares or splits it.
		if (val != null && val.endsWith(" "))
			val = val.substring(0, val.length() - 1);

		if (cmd.equals("columntitles")) {
			String colNames[] = RiriSep.separateAtLevel(3, val);
			// Column count follows the number of titles before they are applied as names.
			_tableModel.setColumnCnt(colNames.length, false);
			_tableModel.setColumnNames(colNames, true);
			return true;

		} else if (cmd.equals("setselection")) {
			GpJTable jtable = (GpJTable) getGuiComponent();
			String[] rowcols = RiriSep.separateAtLevel(3, val);

			// Pairs of row and column indices are applied in order, and each changeSelection with
			// both flags false replaces the previous selection.
			for (int i = 0; i < rowcols.length; i++, i++) {
				jtable.changeSelection(Integer.parseInt(rowcols[i]), Integer
						.parseInt(rowcols[i + 1]), false, false);
			} // end for

			return true;

		} else if (cmd.equals("selectnames")) {
			GpJTable jtable = (GpJTable) getGuiComponent();
			// The first item is the row index; all items, that index included, are the names
			// matched against that row's cells from column 1 onward.
			String[] rowcols = RiriSep.separateAtLevel(3, val);

			// convert array of names to list
			List<String> list = Arrays.asList(rowcols);

			jtable.clearSelection();

			final int row = Integer.parseInt(rowcols[0]);
			for (int i = 1; i < _tableModel.getColumnCount(); i++) {
				Object o = _tableModel.getValueAt(row, i);

				if (list.contains(o)) {
					jtable.changeSelection(row, i,
							false, false);
				} // end if
			} // end for

			return true;

		} else if (cmd.equals("setcontents")) {
			GpJTable jtable = (GpJTable) getGuiComponent();
			// Contents replace the old ones entirely, and the selection is cleared before loading.
			_tableModel.clear(true);
			jtable.clearSelection();
			String[] entries = RiriSep.separateAtLevel(3, val);
			if (entries == null)
				entries = new String[0];

			final int colCnt = _tableModel.getColumnCount();
			int row = 0;
			int col = 0;

			// Entries go in row-major order and wrap after the last column; with 2 columns,
			// entries p, q, r land at (0,0), (0,1), (1,0).
			for (String entry : entries) {
				_tableModel.setValueAt(entry, row, col);

				if (col >= colCnt - 1) {
					row++;
					col = 0;
				} else
					col++;

			} // end for

			// One structure-change event after loading, then a sort only if enablesort turned it
			// on.
			_tableModel.fireStructureChanged();

			if (_enableSort) {
				jtable.sortOnCurrentlySelectedColumn();
			} // end if
			return true;

		} else if (cmd.equals("selectmode")) {

			GpJTable jtable = (GpJTable) getGuiComponent();
			// Later reads of _selMode in the listeners and in getSelection see this value.
			jtable.setSelectMode(val);

		} else if (cmd.equals("clear")) {
			GpJTable jtable = (GpJTable) getGuiComponent();
			_tableModel.clear(true);
			jtable.clearSelection();
			_tableModel.fireStructureChanged();

		} else if (cmd.equals("clearselection")) {
			GpJTable jtable = (GpJTable) getGuiComponent();
			jtable.clearSelection();
			// Clearing the selection also fires a structure change on the model.
			_tableModel.fireStructureChanged();

		} else if (cmd.equals("columnresize")) {
			// Recognised words map to JTable auto-resize modes, "fit" calls autoAdjustColumns, and
			// an unrecognised word is ignored.
			GpJTable jtable = (GpJTable) getGuiComponent();

			if (val.equals("off"))
				jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

			if (val.equals("last"))
				jtable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

			if (val.equals("sub"))
				jtable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

			if (val.equals("next"))
				jtable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);

			if (val.equals("fit"))
				jtable.autoAdjustColumns();

		} else if (cmd.equals("readonly")) {
			// Only "true" makes the table read-only.
			_tableModel.setTableIsEditable(!val.equals("true"));

		} else if (cmd.equals("enablesort")) {
			GpJTable jtable = (GpJTable) getGuiComponent();

			// "true" enables sorting and the header; "false" disables both; any other value only
			// turns sorting off.
			if (val.equals("true")) {
				jtable.getTableHeader().setEnabled(true);
				_enableSort = true;
			} else {
				if (val.equals("false"))
					jtable.getTableHeader().setEnabled(false);
				_enableSort = false;
			} // end else

		} else if (cmd.equals("enableevent")) {
			// Only the "select" event can be toggled; other values leave the flag unchanged.
			GpJTable jtable = (GpJTable) getGuiComponent();
			if (val.equals("select")) {
				jtable._ignoreSelectionEvents = false;
			} // end if

		} else if (cmd.equals("disableevent")) {
			GpJTable jtable = (GpJTable) getGuiComponent();
			if (val.equals("select")) {
				jtable._ignoreSelectionEvents = true;
			} // end if

		} else
			return super.parseSubMsg(cmd, val);

		// Commands handled above without their own return all report success.
		return true;

	} // end parseSubMsg

} // end class GridPrompt
