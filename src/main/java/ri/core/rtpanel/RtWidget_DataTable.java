package ri.core.rtpanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import ri.core.guru.sm.GuruSystemMessage;
import ri.core.panel.Emit;
import ri.core.riri.RiriSep;
import ri.core.rtpanel.datatable.DataTable;
import ri.core.rtpanel.datatable.DataTableException;

/**
 * A DataTable on the whiteboard. Commands:
 *   databasepath=<file> | database=<file name> | databasechannel=<ch> (file td_<ch>.sqlite)
 *   table=<name> (default narrow), visrowsname=<name>, viscolsname=<name>
 *   updatechannel=<ch>: "testplan+databaseChannel=<ch>+testevent=…" SMs on ch refresh the table
 *   subpane=X1Top|X2Left|Y: the pane that the following commands set (default Y):
 *     tuple, rule, function, find, sort, color, columntitles, columns, format (list), clear,
 *     display, alignx1, alignx2 (Y only)
 *   columnstodisplay=<n>, datascroll=true|false, queryversion=<n>
 *   savepath=<path>, saveattributes=<k=v~k=v>, csvscript=<script>, datasave[=csv~stdf~ritdb~file~guru]
 *   sqlquery=<sql>: answered by a select event whose value is "col1,col2…" followed by "~value"
 *     for every value of every row
 * The view is built once the create message is done; later commands rebuild it.
 */
public class RtWidget_DataTable extends RtWidget_ {

	private DataTable _dataTable = new DataTable();
	private int _paneType = DataTable.TYPE_Y;
	private boolean _viewScheduled = false;

	protected RtWidget_DataTable(RtPanel rtPanel) {
		super(rtPanel, "DataTable");
		_dataTable.setRtPanel(rtPanel);
		_dataTable.setParentWidget(DataTable.TYPE_XT, this);
		_dataTable.setParentWidget(DataTable.TYPE_XL, this);
		_dataTable.setParentWidget(DataTable.TYPE_Y, this);
		setGuiComponent(_dataTable);
	}

	@Override
	public Object getSelection() {
		return _dataTable.getSelected();
	}

	/**
	 * Builds the first view after the message being parsed is done. DataTable's setters rebuild it
	 * later on: a second rebuild of the same change would race the first one's rate-limited queries.
	 */
	private void scheduleView() {
		if (_viewScheduled) {
			return;
		}
		_viewScheduled = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_dataTable.createView();
			}
		});
	}

	private static int paneTypeFor(String val) {
		String v = val.trim();
		if (v.equalsIgnoreCase("X1Top") || v.equalsIgnoreCase("XT")) {
			return DataTable.TYPE_XT;
		}
		if (v.equalsIgnoreCase("X2Left") || v.equalsIgnoreCase("XL")) {
			return DataTable.TYPE_XL;
		}
		if (v.equalsIgnoreCase("Y")) {
			return DataTable.TYPE_Y;
		}
		return DataTable.TYPE_NONE;
	}

	@Override
	protected boolean parseSubMsg(String cmd, String val) {
		try {
			if (parseTableCmd(cmd, val)) {
				return true;
			}
		} catch (DataTableException e) {
			Emit.out("DataTable: " + e.getMessage());
			return true;
		}
		return super.parseSubMsg(cmd, val);
	}

	private boolean parseTableCmd(String cmd, String val) throws DataTableException {
		int type = _paneType;
		if (cmd.equals("subpane")) {
			int t = paneTypeFor(val);
			if (t == DataTable.TYPE_NONE) {
				throw new DataTableException("unknown subpane '" + val + "' (X1Top, X2Left or Y)");
			}
			_paneType = t;
			return true;
		}
		// the database and what is read of it
		if (cmd.equals("databasepath")) {
			_dataTable.setDatabasePath(val);
		} else if (cmd.equals("database")) {
			_dataTable.setDatabaseName(val);
		} else if (cmd.equals("databasechannel")) {
			_dataTable.setDatabaseChannel(val);
		} else if (cmd.equals("table")) {
			_dataTable.setTableName(val);
		} else if (cmd.equals("visrowsname")) {
			_dataTable.setVisRowsName(val);
		} else if (cmd.equals("viscolsname")) {
			_dataTable.setVisColsName(val);
		} else if (cmd.equals("updatechannel")) {
			setUpdateChannel(val, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					_dataTable.dataUpdated((GuruSystemMessage) e.getSource());
				}
			});
			return true;
		}
		// the Rlinda and display of the current pane
		else if (cmd.equals("tuple")) {
			_dataTable.setTuple(type, val);
		} else if (cmd.equals("rule")) {
			_dataTable.addRule(type, val);
		} else if (cmd.equals("function")) {
			_dataTable.addFunction(type, val);
		} else if (cmd.equals("find")) {
			_dataTable.setFindTuple(type, val);
		} else if (cmd.equals("sort")) {
			_dataTable.setSort(type, val);
		} else if (cmd.equals("color")) {
			_dataTable.setColor(type, val);
		} else if (cmd.equals("columntitles")) {
			_dataTable.setColumnTitles(type, val);
		} else if (cmd.equals("columns")) {
			_dataTable.setColumns(type, val);
		} else if (cmd.equals("format")) {
			_dataTable.setFormat(type, RiriSep.separateAtLevel(3, val));
		} else if (cmd.equals("clear")) {
			_dataTable.doRlindaClear(type, val);
		} else if (cmd.equals("display")) {
			_dataTable.setDisplay(type, val);
		} else if (cmd.equals("alignx1")) {
			_dataTable.setAlignX1(type, val);
		} else if (cmd.equals("alignx2")) {
			_dataTable.setAlignX2(type, val);
		}
		// the whole table
		else if (cmd.equals("columnstodisplay")) {
			_dataTable.setDisplayedColCnt(val);
		} else if (cmd.equals("datascroll")) {
			_dataTable.enableDatascroll(!val.equalsIgnoreCase("false"));
		} else if (cmd.equals("queryversion")) {
			_dataTable.setQueryVersion(val.trim());
		}
		// saving
		else if (cmd.equals("savepath")) {
			_dataTable.setDefaultSavePath(val);
			return true;
		} else if (cmd.equals("saveattributes")) {
			_dataTable.setSaveAttributes(val);
			return true;
		} else if (cmd.equals("csvscript")) {
			_dataTable.setCsvScript(val);
			return true;
		} else if (cmd.equals("datasave")) {
			final String modes = val.trim().length() == 0 ? "csv~stdf~ritdb~file~guru" : RiriSep.getVisualAsciiFromRiri(val).toLowerCase();
			// the dialog is modal: open it after this message is done
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_dataTable.datasave(modes.contains("csv"), modes.contains("stdf"), modes.contains("ritdb"), modes.contains("file"), modes.contains("guru"));
				}
			});
			return true;
		} else if (cmd.equals("sqlquery")) {
			StringBuilder values = new StringBuilder();
			String[] names = _dataTable.doSqlQuery(val, values);
			_rtPanel.emitSmForSelectionEvent(this, names == null ? "" : String.join(",", names) + values);
			return true;
		} else {
			return false;
		}
		scheduleView();
		return true;
	}
}
