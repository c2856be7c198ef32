/*
 * Shows a Swing table in a scroll pane as a panel widget, fills and configures it from text
 * commands, and reports user selections back to the panel. parseSubMsg receives a command name and
 * a value, splits the value's items at separator level 3, and changes either the shared
 * GridDbTableModel or the GridJTable's selection, resize, sort and event settings. Selection
 * changes from both the row and the column selection models are built into a string of
 * U+001E-separated fields (written RS below) and passed to doSelectOn. doSelectOn forwards a
 * selection, then drops further ones until _selTimer clears _selHoldOff about 20 ms later.
 * getSelection builds a similar string whenever it is called.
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
import ri.core.rtpanel.gridpane.GridDbTableModel;
import ri.core.rtpanel.gridpane.GridJTable;

public class RtWidget_GridPane extends RtWidget_ {
	/**
	 * Holds the cell values shown by the table; parseSubMsg writes into it and both selection
	 * listeners read whole rows from it.
	 */
	private GridDbTableModel _tableModel = new GridDbTableModel(3);
	/**
	 * Set by doSelectOn when it forwards a selection and cleared by _selTimer; while true, every
	 * further selection string is dropped.
	 */
	private volatile boolean _selHoldOff = false;
	/**
	 * When true, setcontents re-sorts on the currently selected column after loading; the
	 * enablesort command sets it.
	 */
	private boolean _enableSort = true;

	/**
	 * Its first tick, 20 ms after start, stops it and reopens doSelectOn, so one click that fires
	 * both the row and the column listener produces only one message.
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
	protected RtWidget_GridPane(RtPanel rtPanel) {
		super(rtPanel, "GridPane");

		GridJTable jtable = new GridJTable(_tableModel);

		// Registered so the listeners and parseSubMsg can fetch the table back with
		// getGuiComponent; the scroll pane wraps it for display.
		setGuiComponent(jtable);
		_scrollPane = new JScrollPane(jtable);

		jtable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				GridJTable gridjtable = (GridJTable) getGuiComponent();
				// In cells mode, a press while more than one column is selected shrinks the
				// selection to the single cell under the pointer.
				if (gridjtable._selMode.equals("cells")
						&& (gridjtable.getSelectedColumnCount() > 1)) {
					int row = gridjtable.rowAtPoint(e.getPoint());
					int column = gridjtable.columnAtPoint(e.getPoint());

					gridjtable.clearSelection();
					gridjtable.setRowSelectionInterval(row, row);
					gridjtable.setColumnSelectionInterval(column, column);
				} //end if
			} // end mousePressed
		}); // end MouseAdapter

		// Ask to be notified of selection changes.
		ListSelectionModel cellSelectionModel = jtable.getSelectionModel();
		// Rows are single-select, so getSelectedRow names the one row whose values get reported.
		cellSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		cellSelectionModel.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				String selectedData = null;
				GridJTable gridjtable = (GridJTable) getGuiComponent();

				int[] selectedRow = gridjtable.getSelectedColumns();

				// The disableevent and enableevent commands set this flag to mute or restore
				// reporting.
				if (gridjtable._ignoreSelectionEvents)
					return;

				// Only the settled end of a drag or multi-step change is reported.
				if (!e.getValueIsAdjusting()) {
					StringBuilder sb = new StringBuilder();
					// Layout: RS, then "row" in row modes or the selected column index otherwise,
					// then RS plus each column value of the selected row; e.g. column 2 of row
					// (a,b,c) gives RS2RSaRSbRSc.
					sb.append('\u001e');
					if (gridjtable._selMode.equals("rows")
							|| gridjtable._selMode.equals("row")) {
						// With nothing selected, only the lone RS is sent.
						if (gridjtable.getSelectedRow() == -1) {
							// No selection, skip all this.
						} else {
							sb.append("row");

							final int cnt = _tableModel.getColumnCount();
							for (int i = 0; i < cnt; i++) {
								sb.append('\u001e');
								sb.append(_tableModel.getValueAt(
										gridjtable.getSelectedRow(), i));
							} // end for
						} // end else

					} else {
						// No selection, skip all this.
						if (gridjtable.getSelectedColumn() == -1
								|| gridjtable.getSelectedRow() == -1) {
						} else {

							sb.append(gridjtable.getSelectedColumn());

							// Call to TableModel
							final int cnt = _tableModel.getColumnCount();
							for (int i = 0; i < cnt; i++) {
								sb.append('\u001e');
								sb.append(_tableModel.getValueAt(
										gridjtable.getSelectedRow(), i));
							} // end for
						} // end else

					} // end else cells

					// Reached for every settled event, including the no-selection case that
					// carries just RS.
					doSelectOn(sb.toString());
				} // end if
			}
		}); // end of selection listener

		// The column model fires on its own when only the column changes within a row, so the same
		// message is built here too.
		jtable.getColumnModel().getSelectionModel()
				.addListSelectionListener(new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						String selectedData = null;
						GridJTable gridjtable = (GridJTable) getGuiComponent();

						int[] selectedRow = gridjtable.getSelectedColumns();

						if (gridjtable._ignoreSelectionEvents)
							return;

						if (!e.getValueIsAdjusting()) {
							StringBuilder sb = new StringBuilder();
							sb.append('\u001e');
							if (gridjtable._selMode.equals("rows")
									|| gridjtable._selMode.equals("row")) {
								if (gridjtable.getSelectedRow() == -1) {
									// No selection, skip all this.
								} else {
									sb.append("row");

									final int cnt = _tableModel.getColumnCount();
									for (int i = 0; i < cnt; i++) {
										sb.append('\u001e');
										sb.append(_tableModel
												.getValueAt(
														gridjtable.getSelectedRow(),
														i));
									} // end for
								} // end else

							} else {
								// No selection, skip all this.
								if (gridjtable.getSelectedColumn() == -1
										|| gridjtable.getSelectedRow() == -1) {
								} else {

									sb.append(gridjtable.getSelectedColumn());

									// Call to TableModel
									final int cnt = _tableModel.getColumnCount();
									for (int i = 0; i < cnt; i++) {
										sb.append('\u001e');
										sb.append(_tableModel
												.getValueAt(
														gridjtable.getSelectedRow(),
														i));
									} // end for
								} // end else

							} // end else

							doSelectOn(sb.toString());
						} // end if
					} // end valueChanged
				}); // end Inner Class

	} // end Constructor

	// ===========================================================================
	@Override
	public Object getSelection() {
		GridJTable jtable = (GridJTable) getGuiComponent();

		int selRows[] = jtable.getSelectedRows();
		int selCols[] = jtable.getSelectedColumns();

		// Row modes emit every selected row in full, one after another with no marker between
		// rows; e.g. rows 0 and 2 of a two-column table give RS rows RS a0 RS b0 RS a2 RS b2.
		if (jtable._selMode.equals("rows") || jtable._selMode.equals("row")) {
			int cnt = (selRows == null) ? 0 : selRows.length;
			// No selected rows yields null rather than an empty string.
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
			// Cells and columns modes use only the first selected column: its index, then its
			// value in each selected row.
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
		// Drops the call while an earlier selection's 20 ms window is still open, otherwise opens
		// the window before handing the string to the panel.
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
		// One trailing space is stripped before any command reads the value; e.g. "off " becomes
		// "off".
		if (val != null && val.endsWith(" "))
			val = val.substring(0, val.length() - 1);

		if (cmd.equals("columntitles")) {
			String colNames[] = RiriSep.separateAtLevel(3, val);

			// The model is resized to one column per title before the titles are applied.
			_tableModel.setColumnCnt(colNames.length, false);
			_tableModel.setColumnNames(colNames, true);

			return true;

		} else if (cmd.equals("setselection")) {

			String[] rowcols = RiriSep.separateAtLevel(3, val);

			// The value is a flat list of row, column pairs taken two at a time; changeSelection
			// with both flags false replaces the selection, so each pair overrides the one before.
			for (int i = 0; i < rowcols.length; i++, i++) {
				((GridJTable) getGuiComponent()).changeSelection(Integer
						.parseInt(rowcols[i]), Integer
						.parseInt(rowcols[i + 1]), false, false);

			} // end for

			return true;

		} else if (cmd.equals("selectnames")) {

			// The first item is the row index, and the whole array is the list of names compared
			// against that row's cells from column 1 onward.
			String[] rowcols = RiriSep.separateAtLevel(3, val);

			// convert array of names to list
			List<String> list = Arrays.asList(rowcols);

			((GridJTable) getGuiComponent()).clearSelection();

			final int row = Integer.parseInt(rowcols[0]);
			for (int i = 1; i < _tableModel.getColumnCount(); i++) {
				Object o = _tableModel.getValueAt(row, i);

				if (list.contains(o)) {
					((GridJTable) getGuiComponent()).changeSelection(row,
							i, false, false);
				} // end if

			} // end for

			return true;

		} else if (cmd.equals("setcontents")) {
			// Old values and selection are dropped before the new contents load.
			_tableModel.clear(true);
			((GridJTable) getGuiComponent()).clearSelection();
			
			String[] entries = RiriSep.separateAtLevel(3, val);
			if (entries == null)
				entries = new String[0];

			final int colCnt = _tableModel.getColumnCount();
			int row = 0;
			int col = 0;
			// Entries fill row by row, wrapping after the last column; with 3 columns, entries a
			// to e land at (0,0), (0,1), (0,2), (1,0), (1,1).
			for (String entry : entries) {
				_tableModel.setValueAt(entry, row, col);

				if (col >= colCnt - 1) {
					row++;
					col = 0;
				} else
					col++;

			} // end for

			// The structure change fires once after all values are in, so the optional sort sees
			// the new data.
			_tableModel.fireStructureChanged();

			if (_enableSort) {
				((GridJTable) getGuiComponent()).sortOnCurrentlySelectedColumn();
			} // end if
			return true;

		} else if (cmd.equals("selectmode")) {

			GridJTable jtable = (GridJTable) getGuiComponent();

			// The mode string set here is what the listeners and getSelection compare against
			// "rows", "row" and "cells".
			jtable.setSelectMode(val);

		} else if (cmd.equals("clear")) {
			GridJTable jtable = (GridJTable) getGuiComponent();
			_tableModel.clear(true);
			((GridJTable) getGuiComponent()).clearSelection();
			_tableModel.fireStructureChanged();

		} else if (cmd.equals("clearselection")) {
			GridJTable jtable = (GridJTable) getGuiComponent();
			((GridJTable) getGuiComponent()).clearSelection();
			// Fires a structure change even though only the selection was cleared.
			_tableModel.fireStructureChanged();

		} else if (cmd.equals("columnresize")) {
			// Each recognised word sets one JTable auto-resize mode and "fit" calls
			// autoAdjustColumns; any other word changes nothing but still reports success.
			GridJTable jtable = (GridJTable) getGuiComponent();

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
			// "true" makes the model read-only; any other value makes it editable.
			_tableModel.setTableIsEditable(!val.equals("true"));

		} else if (cmd.equals("enablesort")) {

			// Any value other than "true" turns sorting off, but only "false" also disables the
			// header.
			if (val.equals("true")) {
				((GridJTable) getGuiComponent()).getTableHeader()
						.setEnabled(true);
				_enableSort = true;

			} else {
				if (val.equals("false"))
					((GridJTable) getGuiComponent()).getTableHeader()
							.setEnabled(false);
				_enableSort = false;
			} // end else

		} else if (cmd.equals("enableevent")) {

			if (val.equals("select")) {
				((GridJTable) getGuiComponent())._ignoreSelectionEvents = false;
			} // end if

		} else if (cmd.equals("disableevent")) {
			if (val.equals("select")) {
				((GridJTable) getGuiComponent())._ignoreSelectionEvents = true;
			} // end if

		} else
			return super.parseSubMsg(cmd, val);

		// Every command handled above without an early return reports success.
		return true;

	} // end parseSubMsg

} // end class GridPane
