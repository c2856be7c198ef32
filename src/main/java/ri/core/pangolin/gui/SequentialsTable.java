/*
 * A table over a SequentialsTableModel that collects changers dragged in from changer buttons or
 * pasted from the clipboard. When it gains focus it makes itself the AutoPaster target. Each
 * appended row triggers a resize of every column, collapses one column to zero preferred width,
 * and fits the new row's height to its tallest cell.
 */
package ri.core.pangolin.gui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

import ri.core.cff.CffReflection;
import ri.core.panel.Emit;
import ri.core.panel.copypaste.AutoPaster;
import ri.core.panel.copypaste.PasteFromClipboard;
import ri.core.pangolin.model.RiChgr;
import ri.core.pangolin.model.SequentialsTableModel;
import ri.core.tablemodel.JTableUtils;

public class SequentialsTable 
	extends JTable
	implements PasteFromClipboard {
	
	/**
	 * Field initializers run after the superclass constructor, so getModel() already returns the
	 * SequentialsTableModel passed to super.
	 */
	private SequentialsTableModel _tableModel = (SequentialsTableModel) getModel();
	
	public SequentialsTable() {
		super(new SequentialsTableModel());
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setDefaultRenderer(Object.class, new StaticsCellRenderer());
		setShowHorizontalLines(true);
		setShowVerticalLines(true);
		
		// Gaining focus makes this table the AutoPaster target, so automatic pastes go to
		// whichever table the user focused last.
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				setSelfAsAutopasteTarget();
			}
		});		
	}

	public void setSelfAsAutopasteTarget() {
		AutoPaster.instance().setTarget(this);
	}

	
	/**
	 * Only ChgrButnBase_ components contribute a changer; other components, and buttons whose
	 * model is null, are ignored.
	 */
	public void addIt(Component co) {
		RiChgr chgr = null;
		if (co instanceof ChgrButnBase_) {
			chgr = ((ChgrButnBase_) co).getChangerModel();
		} 
		
		if (chgr != null) {
			addIt(chgr);
		}
	}
	
	public void addIt(RiChgr chgr) {
		if (chgr == null) return;
		// Every column is resized again on each addition because the new row may be wider than
		// earlier ones. Column 4 is then shrunk to preferred width 0, so the model needs at least
		// five columns or getColumn throws.
		int row = _tableModel.appendEntry(chgr);
		int colCnt = getColumnCount();
		for (int column = 0; column < colCnt; column++) {
			JTableUtils.autoResizeColumn_precise(this, column, 2,5);
		}
		TableColumnModel colModel = getColumnModel();
		colModel.getColumn(4).setPreferredWidth(0);	
		fixTheRowHeight(row, colCnt);
	}
	
	public SequentialsTableModel getTableModel() {
		return _tableModel;
	}
	
	/**
	 * Starts from the table's default row height so a row never gets shorter, then grows to the
	 * tallest prepared cell renderer; a default of 16 and a cell preferring 32 gives 32.
	 */
	private void fixTheRowHeight(int row, int colCnt) {
		int rowHeight = getRowHeight();
		for (int column = 0; column < colCnt; column++) { 
			Component comp = prepareRenderer(getCellRenderer(row, column), row, column);
			rowHeight = Math.max(rowHeight, comp.getPreferredSize().height);
		}
		setRowHeight( row, rowHeight );
	}
	
	
	/**
	 * Returns whatever the clipboard produced, even when it is not a RiChgr, in which case nothing
	 * is added. Any exception is logged and null is returned.
	 */
	public Object doPasteFromClipboard() {
		try {
			Object ob = CffReflection.createFromClipboard();
			if (ob instanceof RiChgr) {
				PanelStructdTestPane.handOn(this, (RiChgr) ob, true);
				addIt((RiChgr) ob);
			}
			return ob;
		} catch (Exception e) {
			Emit.out("Error pasting into Sequentials: " + e);
			return null;
		}	
	}
	

	
	/**
	 * The location is ignored; pasted rows are always appended at the end.
	 */
	public Object doPasteFromClipboard(Point loc) {
		return doPasteFromClipboard();
	}

	
	
	
	
}
