/*
 * A table over a StaticsTableModel that collects changers from changer buttons or from the
 * clipboard. It passes its owning PanelStatics to the model with each appended entry. It makes
 * itself the AutoPaster target on focus gain. After each append it resizes all columns, collapses
 * two columns to zero preferred width and fits the new row's height.
 */
package ri.core.pangolin.gui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import ri.core.cff.CffReflection;
import ri.core.panel.Emit;
import ri.core.panel.copypaste.AutoPaster;
import ri.core.panel.copypaste.PasteFromClipboard;
import ri.core.pangolin.model.RiChgr;
import ri.core.pangolin.model.StaticsTableModel;
import ri.core.tablemodel.JTableUtils;

public class StaticsTable 
	extends JTable
	implements PasteFromClipboard {
	
	private PanelStatics _owner;
	/**
	 * Field initializers run after the superclass constructor, so this cast sees the
	 * StaticsTableModel passed to super.
	 */
	private StaticsTableModel _tableModel = (StaticsTableModel) getModel();
	
	public StaticsTable(PanelStatics owner) {
		super(new StaticsTableModel());
		_owner = owner;
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setDefaultRenderer(Object.class, new StaticsCellRenderer());
		setShowHorizontalLines(true);
		setShowVerticalLines(true);
		// Focus makes this table the AutoPaster target, so later automatic pastes land here.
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
	 * Components other than ChgrButnBase_, and buttons without a changer, add nothing.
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
		// The owner goes to the model with each entry. Columns 6 and 7 are shrunk to preferred
		// width 0 after the general resize, so the model needs at least eight columns or getColumn
		// throws.
		int row = _tableModel.appendEntry(chgr, _owner);
		int colCnt = getColumnCount();
		for (int column = 0; column < colCnt; column++) {
			JTableUtils.autoResizeColumn_precise(this, column, 2,5);
		}
		TableColumnModel colModel = getColumnModel();
		TableColumn col = colModel.getColumn(6);
		col.setPreferredWidth(0);
		TableColumn col7 = colModel.getColumn(7);
		col7.setPreferredWidth(0);
		fixTheRowHeight(row, colCnt);
	}
	
	public StaticsTableModel getTableModel() {
		return _tableModel;
	}

	
	/**
	 * Raises the new row to the tallest preferred renderer height but never below the table's
	 * default row height.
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
	 * Non-RiChgr clipboard objects are returned without being added; on any exception the error is
	 * logged and null is returned.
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
			Emit.out("Error pasting into Statics: " + e);
			return null;
		}	
	}

	/**
	 * The location is ignored; pasted entries are always appended.
	 */
	public Object doPasteFromClipboard(Point loc) {
		return doPasteFromClipboard();
	}
	
}
