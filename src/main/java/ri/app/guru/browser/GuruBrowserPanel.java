/*
 * Runs a key-value query against a Guru connection and shows five system keys of each match in a
 * read-only table, with the match count or an error in a status line. The constructor builds the
 * query field, Refresh button, table and status label. Enter in the field and the button share one
 * listener that calls refresh(), which also runs once at construction.
 */
package ri.app.guru.browser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.tablemodel.RiColumnSortHeaderListener;
import ri.core.tablemodel.RiTableModel;

/**
 * A table of the Guru objects that match a query (the chooser's query and columns), with a
 * Refresh button.
 */
public class GuruBrowserPanel extends JPanel {

	/**
	 * The table's column order; the same list is sent as the requested keys, so column j always
	 * holds the value of KEYS.get(j).
	 */
	private static final List<String> KEYS = Arrays.asList("ri.sys.Name", "ri.sys.Title", "ri.sys.ObjClass", "ri.sys.CreationDate", "ri.sys.Cid");

	private GuruMgr _guru;
	private JTextField _tfldQuery = new JTextField("ri.sys.Cid=", 30);
	private JLabel _status = new JLabel(" ");
	/**
	 * The column count comes from KEYS, so adding a key here adds a column.
	 */
	private RiTableModel _tableModel = new RiTableModel(KEYS.size());
	private JTable _jtable = new JTable(_tableModel);
	private RiColumnSortHeaderListener _headerListener;

	/** guru null: the default Guru connection at the time of each refresh. */
	public GuruBrowserPanel(GuruMgr guru) {
		super(new BorderLayout());
		_guru = guru;

		// Column titles are the key names themselves.
		_tableModel.setColumnNames(new ArrayList<String>(KEYS), false);
		_tableModel.setTableIsEditable(false);
		_jtable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		_headerListener = new RiColumnSortHeaderListener(_jtable);

		JButton butnRefresh = new JButton("Refresh");
		butnRefresh.setToolTipText("Lists the objects matching the query (k=v,k=v)");
		JPanel pnlN = new JPanel(new BorderLayout());
		pnlN.add(new JLabel("Query: "), BorderLayout.WEST);
		pnlN.add(_tfldQuery, BorderLayout.CENTER);
		pnlN.add(butnRefresh, BorderLayout.EAST);

		add(pnlN, BorderLayout.NORTH);
		add(new JScrollPane(_jtable), BorderLayout.CENTER);
		add(_status, BorderLayout.SOUTH);

		ActionListener refresh = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		};
		butnRefresh.addActionListener(refresh);
		_tfldQuery.addActionListener(refresh);

		// The first fill happens during construction, so the table shows results before any click.
		refresh();
	}

	private void refresh() {
		// Clearing first means each early return below leaves an empty table with only the status
		// message.
		_tableModel.clear(true);
		// A null _guru is resolved again on each refresh, so a default connection made later is
		// picked up.
		GuruMgr guru = _guru != null ? _guru : GuruAccess.instance();
		if (guru == null) {
			_status.setText("No Guru connection");
			return;
		}
		KvqList list = null;
		try {
			list = guru.keyValuesQuery(new Query(_tfldQuery.getText(), 0), new ArrayList<String>(KEYS));
		} catch (GuruException e) {
			// NO_MATCH is not treated as a failure: list stays null, cnt becomes 0 and the status
			// reads "0 object(s)".
			if (e.getGuruErrorCode() != GuruException.NO_MATCH) {
				_status.setText("Query failed: " + e.getMessage());
				return;
			}
		}
		int cnt = list == null ? 0 : list.size();
		for (int i = 0; i < cnt; i++) {
			KeyValMap kvm = list.getMap(i);
			for (int j = 0; j < KEYS.size(); j++) {
				// A key missing from a map gives a null cell.
				_tableModel.setValueAt(kvm.getValFor(KEYS.get(j)), i, j, false);
			}
		}
		// One structure event after all rows are set, then the sort header is redone for the new
		// structure.
		_tableModel.fireStructureChanged();
		_headerListener.refreshHeaderRenderers();
		_status.setText(cnt + " object(s)");
	}
}
