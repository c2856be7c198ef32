/*
 * Shows, in a non-modal dialog, a read-only copy of the StaticsTableModel rows marked lockstep, or
 * of every row when SETTINGS.TREAT_ALL_AS_LOCKSTEP is set. The dialog keeps its own RiTableModel,
 * and updateFromParent rebuilds it from the parent on demand. The table supports row drag and drop
 * through TableRowTransferHandler. Closing only hides the dialog, so the same instance and its
 * rows stay available for the next show.
 */
package ri.core.pangolin.gui;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import ri.core.panel.PanelUtil;
import ri.core.pangolin.SETTINGS;
import ri.core.pangolin.model.StaticsTableModel;
import ri.core.pangolin.model.lockstep.TableRowTransferHandler;
import ri.core.tablemodel.RiTableModel;

public class LockstepDialog extends JDialog {

	private JTable _jtable;
	/**
	 * The column count of 5 is only a starting value; updateFromParent resets it to the parent's
	 * column count.
	 */
	private RiTableModel _tableModel = new RiTableModel(5);	// blank table, no rows contained
	private StaticsTableModel _parentTable = null;
	private Integer _dragRow = null;

	public LockstepDialog(JComponent parent, StaticsTableModel parentTable) {
		
		super(PanelUtil.getFrameFor(parent), "Lockstep edit", false);
		
		_parentTable = parentTable;
		
		// configure the (empty so far) table model
		_tableModel.setTableIsEditable(false);
		// This runs before the JTable is built, so the table creates its columns with these header
		// names.
		_tableModel.setColumnNames(StaticsTableModel.COLUMN_NAMES, false);
		
		_jtable = new JTable(_tableModel);

		guiInit();
	}

	private void guiInit() {
		
		_jtable.setDragEnabled(true);
		// Insert-row drop mode lets a drop land between two rows rather than onto one.
		_jtable.setDropMode(DropMode.INSERT_ROWS);
		_jtable.setTransferHandler(new TableRowTransferHandler(_jtable));
		
		JPanel pnlS = new JPanel();
		JButton butnClose = new JButton("close");
		pnlS.add(butnClose);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(_jtable), BorderLayout.CENTER);
		getContentPane().add(pnlS, BorderLayout.SOUTH);

		butnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		
	}

	public void updateFromParent() {

		int rowCnt = _parentTable.getRowCount();
		int colCnt = _parentTable.getColumnCount();
		
		// The model is cleared and resized before any cell is written, so rows from an earlier
		// call never mix with the new ones.
		_tableModel.clear(true);		// delete all rows to rebuild from parent table data
		_tableModel.setColumnCnt(colCnt, true);
		
		ArrayList<Object[]> lockstepList = new ArrayList<Object[]>();
		// Rows are taken in parent order: parent rows 0, 2 and 5 marked lockstep become dialog
		// rows 0, 1 and 2.
		for (int fromRow = 0; fromRow < rowCnt; fromRow++) {
			if (_parentTable.isLockstep(fromRow) ||
				SETTINGS.TREAT_ALL_AS_LOCKSTEP) {
				lockstepList.add(_parentTable.getEntireRow(fromRow));
			}
		}
		
		// dump the location of each lockstep row
		System.out.println("Lockstep sort:");
		for (Object[]rowData: lockstepList) {
			Point loc = _parentTable.getLocationValueFor(rowData);
			System.out.println("Loc = (" + loc.x + "," + loc.y + ")");
		}
		
		int toRow = 0;
		for (Object[]rowData: lockstepList) {
			
			for (int col = 0; col < colCnt; col++) {
				// Every column index up to colCnt - 1 is read, so each getEntireRow array must
				// hold at least colCnt values.
				_tableModel.setValueAt(rowData[col], toRow, col);
				
			}
			toRow++;
		}
		
		// One notification covers all copied rows; toRow now equals their count, so three lockstep
		// rows give fireAddedRows(0, 2).
		_tableModel.fireAddedRows(0, toRow - 1);
			
	}
}
