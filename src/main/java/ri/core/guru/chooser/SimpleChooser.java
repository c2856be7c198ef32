/*
 * Modal picker that fills a read-only, sortable table from a Guru key-values query and returns the
 * chosen object's Cid. The constructor builds the table and filter controls, then calls
 * updateTableFromGuru. That method is run again whenever the scope checkbox or system combo fires,
 * and after setSystemIds. Each run clears the rows, queries under a temporarily set scope, then
 * keeps the rows whose system matches the combo. doAccept, the Cancel button and the window close
 * set _cancelled and _selected, which getSelected reads once the modal dialog is hidden.
 */
package ri.core.guru.chooser;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.util.Csv;

/**
 * Modal dialog listing the Guru objects that match the constraints, one column per display key.
 * The list can be narrowed to one system (by ri.sys.SystemID, else ri.sys.Owner) and to the local
 * scope. getSelected() gives "ri.sys.Cid=&lt;cid&gt;" of the chosen object, or null when cancelled.
 */
public class SimpleChooser extends JDialog {
	private static final long serialVersionUID = 1L;
	private static final String CID = "ri.sys.Cid";
	private static final String ALL = "-all-";

	private GuruMgr _guru;
	private String _constraints;
	private String[] _displayKeys;
	private boolean _cancelled = true;
	private String _selected = null;
	private DefaultTableModel _tableModel;
	private JTable _jtable;
	private JComboBox<String> _cboxSystemId = new JComboBox<String>(new String[] { ALL });
	private JCheckBox _chkLocalScope = new JCheckBox("Local Scope");

	/** prevDir is not used. */
	public SimpleChooser(GuruMgr g, Frame owner, String title, String prevDir, String constraints, String displayKeysCsv, boolean globalScope) {
		super(owner, title, true);
		_guru = g;
		// A null constraint becomes "ri.sys.Cid=", a bare-key term, so every object that has a Cid
		// is listed.
		_constraints = constraints == null ? CID + "=" : constraints;
		_displayKeys = Csv.toArray(displayKeysCsv);
		ArrayList<String> cols = new ArrayList<String>(Arrays.asList(_displayKeys));
		// The Cid goes in an extra last column, at model index _displayKeys.length, which is where
		// doAccept reads it back.
		cols.add(CID);
		_tableModel = new DefaultTableModel(cols.toArray(), 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int col) {
				// With no editable cells a double-click does not start an edit, so the mouse
				// listener can treat it as acceptance.
				return false;
			}
		};
		_jtable = new JTable(_tableModel);
		// Sorting by column header reorders only the view, which is why doAccept converts the
		// selected view row to a model row.
		_jtable.setAutoCreateRowSorter(true);
		_jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// globalScope false ticks the box, so the first query runs with SCOPE=LOCAL.
		_chkLocalScope.setSelected(!globalScope);

		JButton butnAccept = new JButton("OK");
		JButton butnCancel = new JButton("Cancel");
		butnAccept.addActionListener(e -> doAccept());
		butnCancel.addActionListener(e -> { _cancelled = true; setVisible(false); });
		_jtable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() >= 2) {
					doAccept();
				}
			}
		});
		_chkLocalScope.addActionListener(e -> updateTableFromGuru());
		_cboxSystemId.addActionListener(e -> updateTableFromGuru());

		JPanel filters = new JPanel(new GridLayout(1, 0));
		filters.add(new JLabel("Show only for system:"));
		filters.add(_cboxSystemId);
		filters.add(_chkLocalScope);
		JPanel buttons = new JPanel();
		buttons.add(butnAccept);
		buttons.add(butnCancel);
		JPanel south = new JPanel(new BorderLayout());
		south.add(filters, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(new JScrollPane(_jtable), BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				_cancelled = true;
			}
		});
		updateTableFromGuru();
		pack();
		setLocationRelativeTo(owner);
	}

	/** As above, on the default Guru. */
	public SimpleChooser(Frame owner, String title, String prevDir, String constraints, String displayKeysCsv, boolean globalScope) {
		this(GuruAccess.instance(), owner, title, prevDir, constraints, displayKeysCsv, globalScope);
	}

	/** The systems to choose from (the first is selected), then "-all-". */
	public void setSystemIds(ArrayList<String> ids) {
		// Example: ids [A, B] gives the items A, B, -all- with A selected; an empty list leaves
		// only -all-. The explicit refresh at the end makes the table follow the new selection.
		_cboxSystemId.removeAllItems();
		for(String id : ids) {
			_cboxSystemId.addItem(id);
		}
		_cboxSystemId.addItem(ALL);
		_cboxSystemId.setSelectedIndex(0);
		updateTableFromGuru();
	}

	public String getSelected() {
		return _cancelled ? null : _selected;
	}

	private void doAccept() {
		int row = _jtable.getSelectedRow();
		// With nothing selected the dialog stays open and any earlier choice is kept.
		if(row < 0) {
			return;
		}
		Object cid = _tableModel.getValueAt(_jtable.convertRowIndexToModel(row), _displayKeys.length);
		_selected = CID + "=" + cid;
		_cancelled = false;
		setVisible(false);
	}

	private void updateTableFromGuru() {
		_tableModel.setRowCount(0);
		if(_guru == null) {
			return;
		}
		List<String> keys = new ArrayList<String>(Arrays.asList(_displayKeys));
		keys.add(CID);
		// SystemID and Owner are fetched only for the system filter in systemOf and are not shown
		// as columns.
		keys.add("ri.sys.SystemID");
		keys.add("ri.sys.Owner");
		KvqList list;
		// The scope is changed on the shared GuruMgr only around the query, and the finally block
		// restores it even when the query throws.
		_guru.setGuruScope(_chkLocalScope.isSelected() ? "SCOPE=LOCAL" : "SCOPE=ALL");
		try {
			list = _guru.keyValuesQuery(new Query(_constraints, 0), keys);
		}
		catch(GuruException e) {
			// NO_MATCH is the normal empty result and is left silent; the table stays empty from
			// the setRowCount(0) above.
			if(e.getGuruErrorCode() != GuruException.NO_MATCH) {
				System.err.println("SimpleChooser: " + e.getMessage());
			}
			return;
		}
		finally {
			_guru.restoreGuruScope();
		}
		String sysId = (String) _cboxSystemId.getSelectedItem();
		for(KeyValMap kvm : list) {
			// A null or -all- selection keeps every row; otherwise a row whose SystemID and Owner
			// are both blank gets null from systemOf and is hidden.
			if(sysId != null && !sysId.equals(ALL) && !sysId.equals(systemOf(kvm))) {
				continue;
			}
			Object[] row = new Object[_displayKeys.length + 1];
			for(int j=0; j<_displayKeys.length; j++) {
				row[j] = kvm.getValFor(_displayKeys[j]);
			}
			row[_displayKeys.length] = kvm.getValFor(CID);
			_tableModel.addRow(row);
		}
		if(_tableModel.getRowCount() > 0) {
			// Preselecting the first row lets OK accept it without a click.
			_jtable.setRowSelectionInterval(0, 0);
		}
	}

	/** ri.sys.SystemID, else ri.sys.Owner; null when both are blank. */
	private static String systemOf(KeyValMap kvm) {
		String sid = kvm.getValFor("ri.sys.SystemID");
		if(sid != null && sid.trim().length() > 0) {
			return sid;
		}
		String owner = kvm.getValFor("ri.sys.Owner");
		return owner != null && owner.trim().length() > 0 ? owner : null;
	}
}
