/*
 * Shows database data as four linked panes: a top-left list of XT row names, the XT table above
 * the Y table, and the XL table to the left of Y sharing its rows, with two scroll bars that move
 * the models' first row and column index instead of a Swing viewport. Most setters change one of
 * the three DbTableModel_ instances and, once a first view exists, call createView, which reloads
 * every model cache on a background thread under the CoordinateDbaseUse lock and then rebuilds
 * columns, widths and scroll ranges on the Swing thread. Scrolling, resizing and data-update
 * messages go through updateFromDatabase, which refreshes model data without rebuilding columns
 * and drops requests while one is running. Row selections of XL and Y, column widths of XT and Y,
 * and the two vertical divider locations are mirrored, with guard flags that stop each echo. The
 * database file is resolved lazily from an explicit path, the panel's dbpath argument or the
 * database name, in that order.
 */
package ri.core.rtpanel.datatable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jfree.ui.FontChooserDialog;

import ri.core.container.OrderedMap;
import ri.core.container.RiListModel;
import ri.core.dbase.CoordinateDbaseUse;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.panel.ActionList;
import ri.core.panel.ActionListListener;
import ri.core.panel.Emit;
import ri.core.panel.PanelUtil;
import ri.core.riri.RiriSep;
import ri.core.rtpanel.RtPanel;
import ri.core.rtpanel.RtWidget_;
import ri.core.tablemodel.JTableUtils;

public class DataTable extends JPanel {

	 public static final boolean		DOING_INTERNAL_MENUS = false;

	 /**
	  * Selectors for the type-taking methods; TYPE_NONE maps to no table, so getGuiComponent
	  * returns null and getTableModel prints a message and returns null for it.
	  */
	 public static final int			TYPE_NONE				= 0;
	 public static final int			TYPE_XT					= 1;
	 public static final int			TYPE_XL					= 2;
	 public static final int			TYPE_Y					= 3;
	
	 private DbJTable					_jtableXT;
	 private DbJTable					_jtableXL;
	 private DbJTable					_jtableY;
	
	 private RowColModel				_rowColModel;
	 private DbTableModel_XT			_modelXT;
	 private DbTableModel_XL			_modelXL;
	 private DbTableModel_Y				_modelY;
	
	 /**
	  * Both bars start at value 99 in the range 1..100 with extent 1, that is at their end;
	  * updateScrollbar later replaces the range with counts taken from the database.
	  */
	 private JScrollBar					_scrollH					= new JScrollBar(JScrollBar.HORIZONTAL, 99, 1, 1, 1 + 99);
	 private JScrollBar					_scrollV					= new JScrollBar(JScrollBar.VERTICAL, 99, 1, 1, 1 + 99);
	 /**
	  * When false, the Y and XT models are pinned to first column index -1, the same index the
	  * horizontal bar gives when it sits at its end.
	  */
	 private boolean					_scrollH_enabled			= false;
	
	 /**
	  * Each flag is held both while a scroll event is handled and while updateScrollbar rewrites
	  * that bar's model, so adjustment events fired by the rewrite are dropped instead of starting
	  * another reload.
	  */
	 private AtomicBoolean				_changingScrollH			= new AtomicBoolean(false);
	 private AtomicBoolean				_changingScrollV			= new AtomicBoolean(false);
	 /**
	  * Held while one selection listener copies rows into the other table, so the event echoed
	  * back from that table is ignored.
	  */
	 private AtomicBoolean				_listSelectionLock			= new AtomicBoolean(false);
	 /**
	  * Set from the start of an updateFromDatabase request until its Swing-side scroll bar refresh
	  * ends; requests arriving in between are dropped, not queued.
	  */
	 private AtomicBoolean				_dbaseUpdating				= new AtomicBoolean();
	 private JSplitPane					_splitVL;
	 private JSplitPane					_splitHL;
	 private JSplitPane					_splitHC;
	 private JList						_pnlFTL;
	 private RiListModel<String>		_listModelFTL				= new RiListModel<String>();
	
	 private DatatableDebugModeDialog	_debugModeDialog			= null;
	
	 /**
	  * Set once the first createView reaches the Swing thread; before that the setters only store
	  * settings and do not rebuild the view.
	  */
	 private boolean					_gotInitialCreateView		= false;
	
	 /**
	  * _databasePath wins over the panel's dbpath argument and over _databaseName when
	  * getDatabaseFile builds _dbFile.
	  */
	 private String						_databasePath				= null;
	 private String						_databaseName				= null;
	 private String						_databaseChannel			= null;
	 private File						_dbFile						= null;
	 private ArrayList<String>			_databaseCmds				= new ArrayList<String>();

	 /**
	  * Guards the paired XT/Y column width listeners so a copied width does not bounce back to its
	  * source.
	  */
	 private AtomicBoolean				_adjustingColWidth			= new AtomicBoolean(false);

	/** time (millis) of last update of the Horizontal scrollbar */
	 private long						tScrollbarHResized			= 0;
	/** time (millis) of last update of the Vertical scrollbar */
	 private long						tScrollbarVResized			= 0;

	 private DatasaveDialog				_datasaveDialog				= null;

	 /**
	  * Wheel batching state per direction: a deadline of 0 means no batch is open, and the
	  * accumulator holds the amount not yet applied to the bar.
	  */
	 private long						_hWheelTime					= 0;
	 private long						_vWheelTime					= 0;
	 private int						_hWheelAccum				= 0;
	 private int						_vWheelAccum				= 0;
	
	 private RtPanel					_rtPanel					= null;
	 private Robot						_robot						= null;
	 private Point						_robotMouseLocSav			= null;
	 private static Random				_random						= new Random();
	
	 private int							_queryVersion				= 0;
	 private Font							_tableFont					= null;
	 
	 /**
	  * Kludge to switch back to preserving column width after back to back database updates. 
	  */
	 boolean _haveAlreadyAdjustedColumnWidths = false;
	

	 public DataTable() {
		 guiInit();
	 }

	 // ---------------------- guiInit ----------------------

	 private void guiInit() {
		
		 // _dbFile is still null here; getDatabaseFile passes the real file to the row/column
		 // model once a path is known.
		 _rowColModel	= new RowColModel(_dbFile);
		 _modelXT		= new DbTableModel_XT(this, _rowColModel);
		 _modelXL		= new DbTableModel_XL(this, _rowColModel);
		 _modelY		= new DbTableModel_Y(this, _rowColModel);

		 // XT and Y resize all columns together, while XL resizes only its last column.
		 _jtableXT		= new DbJTable(this, _modelXT, JTable.AUTO_RESIZE_ALL_COLUMNS, false);
		 _jtableXL		= new DbJTable(this, _modelXL, JTable.AUTO_RESIZE_LAST_COLUMN, true);
		 _jtableY		= new DbJTable(this, _modelY, JTable.AUTO_RESIZE_ALL_COLUMNS, false);
		
		 if (_tableFont != null) {
			 _jtableXL.setFont(_tableFont);
			 _jtableXT.setFont(_tableFont);
			 _jtableY.setFont(_tableFont);
		 }
		 
		 // ..... wheel scrolls vertically; with shift held it scrolls horizontally
		 class WheelListener implements MouseWheelListener {
			 /**
			  * Only unit scrolls count. The first notch opens a batch with a 10 ms deadline and
			  * adds its amount; the first notch after the deadline adds its own amount and applies
			  * the whole sum, so a single notch moves nothing until another one arrives.
			  */
			 public void mouseWheelMoved(MouseWheelEvent e) {
				 if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
					 long tnow = System.currentTimeMillis();
					 // getUnitsToScroll already includes the scroll amount, so with a scroll
					 // amount of 3 one notch gives 3 * 3 = 9.
					 int amt =  e.getScrollAmount() * e.getUnitsToScroll();
					 if (e.isShiftDown()) {
						 _hWheelAccum += amt;
						 if (_hWheelTime == 0) {
							 _hWheelTime = tnow + 10;
						} else if (tnow > _hWheelTime) {
							// Setting the value fires the bar's adjustment listener, which moves
							// the first column index of Y and XT and reloads them.
							_scrollH.setValue(_scrollH.getValue() + _hWheelAccum);
							_hWheelAccum = 0;
							_hWheelTime  = 0;
						}
					 } else {
						 _vWheelAccum += amt;
						 if (_vWheelTime == 0) {
							 _vWheelTime = tnow + 10;
						} else if (tnow > _vWheelTime) {
							// Setting the value fires the vertical adjustment listener, which
							// moves the first row index of Y and XL and reloads.
							_scrollV.setValue(_scrollV.getValue() + _vWheelAccum);
							_vWheelAccum = 0;
							_vWheelTime  = 0;
							}
						}
					}
				}
		 }
		 WheelListener wheelListener = new WheelListener();
		 // The same listener instance on all three tables, so wheel and shift-wheel over any of
		 // them scroll the shared bars.
		 _jtableY.addMouseWheelListener(wheelListener);
		 _jtableXL.addMouseWheelListener(wheelListener);
		 _jtableXT.addMouseWheelListener(wheelListener);

		 // The top-left list shows XT's row names, filled in createView, so each name sits beside
		 // its XT row.
		 _pnlFTL = new JList(_listModelFTL);
		 _pnlFTL.setCellRenderer(new TopLeftListCellRenderer());
		 if (_tableFont != null) {
			((TopLeftListCellRenderer) _pnlFTL.getCellRenderer()).setFont(_tableFont);
			}

		 // XT rows and columns cannot be selected; only XL and Y carry a selection.
		 _jtableXT.setRowSelectionAllowed(false);
		 _jtableXT.setColumnSelectionAllowed(false);

		 // ..... synchronous selection of rows in X and in Y
		 _jtableY.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			 // Copies Y's finished selection to XL; setting XL's selection fires XL's listener
			 // below, which finds _listSelectionLock held and returns.
			 public void valueChanged(ListSelectionEvent e) {
				 ListSelectionModel lsm = _jtableY.getSelectionModel();
				 if (lsm.getValueIsAdjusting()) {
					return;
					}
				 if (!_listSelectionLock.compareAndSet(false, true)) {
					 return;
					}
				 try {
					 ListSelectionModel olsm = _jtableXL.getSelectionModel();
					 int[] selRows = _jtableY.getSelectedRows();
					 int scnt = selRows == null ? 0 : selRows.length;
					 // An empty selection is not copied, so clearing Y leaves XL's rows as they
					 // were.
					 if (scnt == 0) {
						 return;
						}
					 // The first row replaces the old selection and each further row is added
					 // alone, since selected rows need not be contiguous; e.g. Y rows {2, 5, 6}
					 // become XL intervals [2,2], [5,5], [6,6].
					 olsm.setSelectionInterval(selRows[0], selRows[0]);
					 for (int i = 1; i < scnt; i++) {
						 olsm.addSelectionInterval(selRows[i], selRows[i]);
						}
					} finally {
					 _listSelectionLock.set(false);
					}
				}
			});
		
		 // Same as the Y listener above with the roles swapped: XL's selection is copied to Y.
		 _jtableXL.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			 public void valueChanged(ListSelectionEvent e) {
				ListSelectionModel lsm = _jtableXL.getSelectionModel();
				 if (lsm.getValueIsAdjusting()) {
					return;
					}
				 if (!_listSelectionLock.compareAndSet(false, true)) {
					 return;
					}
				 try {
					 ListSelectionModel olsm = _jtableY.getSelectionModel();
					 int[] selRows = _jtableXL.getSelectedRows();
					 int scnt = selRows == null ? 0 : selRows.length;
					 if (scnt == 0) {
						 return;
						}
					 olsm.setSelectionInterval(selRows[0], selRows[0]);
					 for (int i = 1; i < scnt; i++) {
						 olsm.addSelectionInterval(selRows[i], selRows[i]);
						}
					} finally {
					 _listSelectionLock.set(false);
					}
				}
			});

		 // Left column: the name list above XL with its header; right column: XT above Y with Y's
		 // header. XL and Y share the lower halves so their rows line up, and XT sits over Y so
		 // its columns line up.
		 JPanel pnlHT = new JPanel(new BorderLayout());
		 pnlHT.add(_jtableXL.getTableHeader(), BorderLayout.NORTH);
		 pnlHT.add(_jtableXL, BorderLayout.CENTER);
		 _splitHL = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, _pnlFTL, pnlHT);
		
		 pnlHT = new JPanel(new BorderLayout());
		 pnlHT.add(_jtableY.getTableHeader(), BorderLayout.NORTH);
		 pnlHT.add(_jtableY, BorderLayout.CENTER);
		 _splitHC = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, _jtableXT, pnlHT);

		 _splitVL = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, _splitHL, _splitHC);
		 // Thin dividers and starting locations of 50 px; adjustHeaderSplitPanes sizes them from
		 // content after the first view.
		 int dividerSize = 3;
		 _splitHL.setDividerSize(dividerSize);
		 _splitHC.setDividerSize(dividerSize);
		 _splitVL.setDividerSize(dividerSize);
		

		 _splitHL.setDividerLocation(50);
		 _splitVL.setDividerLocation(50);
		
		 // Runs before the adjustment listeners are added below, so pinning the bar to its end
		 // here starts no database update.
		 enableDatascroll(_scrollH_enabled);
		 _scrollV.setValue(_scrollV.getMinimum());

		 // A right click on the horizontal bar opens the same menu as the Y and XT tables.
		 _scrollH.addMouseListener(new MouseAdapter() {
			 public void mouseClicked(MouseEvent e) {
				 if (e.getButton() == MouseEvent.BUTTON3) {
					 mouseRtClick_YTtables(e);
					}
				}
			});
		
		 // synch the divider locations of the horizontally split panes
		 _splitHL.addPropertyChangeListener(new PropertyChangeListener() {
			 // A property change on either top/bottom split copies its divider location to the
			 // other; that copy fires the other listener, which sets the same value back, and the
			 // chain ends because JSplitPane fires no event when the location is unchanged.
			 public void propertyChange(PropertyChangeEvent e) {
				 _splitHC.setDividerLocation(_splitHL.getDividerLocation());
				}
			});
		 _splitHC.addPropertyChangeListener(new PropertyChangeListener() {
			 public void propertyChange(PropertyChangeEvent e) {
				 _splitHL.setDividerLocation(_splitHC.getDividerLocation());
				}
			});
		
		
		
		 _scrollH.addAdjustmentListener(new AdjustmentListener() {
			 public void adjustmentValueChanged(AdjustmentEvent e) {
				 doAdjustmentEventHscroll();
				}
			});
		 _scrollV.addAdjustmentListener(new AdjustmentListener() {
			 public void adjustmentValueChanged(AdjustmentEvent e) {
				 doAdjustmentEventVscroll();
				}
			});
		
		 // Field initializers run before the constructor body, so _resizeListener already exists
		 // when guiInit registers it.
		 _jtableY.addComponentListener(_resizeListener);
		
		 // symmetrical add
		 setLayout(new BorderLayout());
		 add(_splitVL, BorderLayout.CENTER);
		 add(_scrollH, BorderLayout.SOUTH);
		 add(_scrollV, BorderLayout.WEST);
		
	}

	 /**
	  * Returns null for TYPE_NONE or any unknown type.
	  */
	 public JComponent getGuiComponent(int type) {
		 switch (type) {
			 case TYPE_XT:
				 return _jtableXT;
			 case TYPE_XL:
				 return _jtableXL;
			 case TYPE_Y:
				 return _jtableY;
			}
		 return null;
	}

	 public DbTableModel_XT getDbTableModelXT() {
		 return _modelXT;
	}
	
	 public DbTableModel_XL getDbTableModelXL() {
		 return _modelXL;
	}
	
	 public DbTableModel_Y getDbTableModelY() {
		 return _modelY;
	}
	
	// ---------------------- setRtPanel ----------------------

	 public void setRtPanel(RtPanel rtPanel) {
		 _rtPanel = rtPanel;
	}

	// ---------------------- getSelected ----------------------

	 public String getSelected() {
		
		 // One text line per selected Y row: each XL cell followed by a comma, then the Y cells
		 // joined by commas, e.g. XL value T1 with Y values 3 and 4 gives "T1,3,4\n". A null cell
		 // is written as null by StringBuilder. XL and Y are read at the same row numbers, since
		 // both models get the same first row index. Returns null when nothing is selected.
		 int[] selRows = _jtableY.getSelectedRows();
		 int selCnt = selRows == null ? 0 : selRows.length;
		 if (selCnt == 0) {
			 return null;
			}
		
		 int colCntX = _jtableXL.getColumnCount();
		 int colCntY = _jtableY.getColumnCount();
		
		 StringBuilder sb = new StringBuilder();
		 for (int i = 0; i < selCnt; i++) {
			
			 // ..... X columns (row identifiers)
			 for (int j = 0; j < colCntX; j++) {
				 sb.append(_jtableXL.getValueAt(selRows[i], j)).append(",");
				}
			
			 // ..... Y Columns (normal columns)
			 for (int j = 0; j < colCntY; j++) {
				 sb.append(_jtableY.getValueAt(selRows[i], j));
				 if (j < colCntY - 1) {
					 sb.append(",");
					}
				}
			 sb.append("\n");
			}
		 return sb.toString();
		
	}



	 // ---------------------- mouseRtClick_YTtables ----------------------

	 public void mouseRtClick_YTtables(final MouseEvent e) {
		
		 // Labels and switch indexes must stay in the same order; the first label changes with the
		 // current data scroll state.
		 ActionListListener actn = new ActionListListener() {
			 public Object[] getActions() {
				 return new String[] { isDatascrollEnabled() ? "Disable Database Scroll" : "Enable Database Scroll", "Auto-adjust column widths", "Columns to Display", "Debug Options" };
				}
			 public void doAction(int index, MouseEvent ev) {
				 switch (index) {
				 case 0:
					 toggleDatascroll();
					 break;
				 case 1:
					 autoAdjustColumnWidths_YT();
					 break;
				 case 2:
					 promptForNumberOfColumns();
					 break;
				 case 3:
					// The debug dialog is made on first use and reused afterwards.
					if (_debugModeDialog == null) {
						 _debugModeDialog = new DatatableDebugModeDialog(DataTable.this);
						}
					 _debugModeDialog.setVisible(true);
					 break;
					}
				}
			};
		
		 new ActionList(e.getComponent(), e, actn).setVisible(true);
	}

	
	 public void mouseRtClick_XLtable(final MouseEvent e) {
		 ActionListListener actn = new ActionListListener() {
			 // The XL menu has one action, so index 0 is the only case.
			 String[] _actions = { "Auto-adjust column widths" };
			 public Object[] getActions() {
				 return _actions;
				}
		
			 public void doAction(int index, MouseEvent ev) {
				 switch (index) {
				 case 0:
					 autoAdjustColumnWidths_L();
					 break;
					}
				}
			};
		 new ActionList(e.getComponent(), e, actn).setVisible(true);
	}

	 private void createDatasaveDialogIfNeeded() {
		 // One dialog is made lazily and shared by the save calls and the save setters, so values
		 // given to setDefaultSavePath, setSaveAttributes and setCsvScript carry into later saves.
		 if (_datasaveDialog == null) {
			 _datasaveDialog = new DatasaveDialog(this, _rowColModel);
			}
	}

	 // ---------------------- setParentWidget ----------------------
	
	 public void setParentWidget(int type, RtWidget_ parentWidget) {
		 switch (type) {
			 case TYPE_XT:
				 _modelXT.setParentWidget(parentWidget);
				 break;
			 case TYPE_XL:
				 _modelXL.setParentWidget(parentWidget);
				 break;
			 case TYPE_Y:
				 _modelY.setParentWidget(parentWidget);
				 break;
			}
		}

	 // ---------------------- setVisRowsName , _Cols_Name ----------------------

	 public void setVisRowsName(String name) {
		 _rowColModel.setVisRowsName(name);
		}

	 public void setVisColsName(String name) {
		 _rowColModel.setVisColsName(name);
		}

	 // ---------------------- setTableName ----------------------

	 public void setTableName(String name) {
		 _rowColModel.setDbTableName(name);
		}
	
	 // ---------------------- setQueryVersion ----------------------

	 public void setQueryVersion(String ver) {
		 // Non-numeric text throws NumberFormatException here, unlike setDisplayedColCnt, which
		 // falls back to 1.
		 _queryVersion = Integer.parseInt(ver);
		}	

	// ---------------------- doSqlQuery ----------------------

	 public String[] doSqlQuery(String sqlQuery, StringBuilder values) {
		
		 // Runs the query on the shared connection for the current database file, appends every
		 // cell to values as "~" plus its text (null as empty) and returns the column names.
		 // Example: columns (id, name) with rows (1, a) and (2, null) append "~1~a~2~" and return
		 // {"id", "name"}. Rows are not delimited, so callers split by the returned column count.
		 // With no connection it returns null and leaves values untouched.
		 File dbFile = getDatabaseFile();
		 String dbName = dbFile == null ? null : dbFile.getName();

		 DbaseConnection dbConn = null;
		 try {
			 dbConn = DbaseConnection.instance(dbFile);
		} catch (Exception e) {
			String msg = "Error fetching dbase file (from DataTable): " + e;
			System.out.println(msg);
			Emit.out(msg);
			}
		
		 Connection sqlConnection = dbConn == null ? null : dbConn.getConnection();
		 if (sqlConnection == null) {
			 return null;
			}
		
		 Statement statement = null;
		 ResultSet results = null;

		
		
		 String[] keyNames = null;
		
		 try {
			 statement = sqlConnection.createStatement();

			 System.out.println("DataTable SQL query: [" + sqlQuery + "]");
			 results = statement.executeQuery(sqlQuery);
			 ResultSetMetaData rsmd = results.getMetaData();
			 int colCnt = rsmd.getColumnCount();
			 keyNames = new String[colCnt];
			 // JDBC columns are numbered from 1, keyNames from 0.
			 for (int i = 1; i <= colCnt; i++) {
				 keyNames[i - 1] = rsmd.getColumnName(i);
				}

			 int recordNo = 0;
			 while (results.next()) {
				 for (int i = 1; i <= colCnt; i++) {
					 Object ob = results.getObject(i);
					 String s = (ob == null) ? "" : ob.toString();
					 values.append("~").append(s);
					}
				 recordNo++;
				}
			} catch (Exception e) {
			 System.out.println("DataTable. Error fetching results: " + e);
			 e.printStackTrace();
			} finally {
			 try {
				 results.close();
				} catch (Exception e) {
					}
			 // Each close has its own try, so a failure closing the results still lets the
			 // statement close.
			 try {
				 statement.close();
				} catch (Exception e) {
				}
			}

		 return keyNames;
	}

	 // ---------------------- saveToFile ----------------------

	 private void saveToFile() {
		 createDatasaveDialogIfNeeded();
		 // Argument order follows datasave: CSV, STDF, RITDB and file saving on, Guru saving off.
		 _datasaveDialog.setSaveMode(true, true, true, true, false);
		 _datasaveDialog.setDatabase(getDatabaseFile());
		 _datasaveDialog.setVisible(true);
		}

	 // ---------------------- setDefaultSavePath ----------------------

	 public void setDefaultSavePath(String defaultPath) {
		 createDatasaveDialogIfNeeded();
		 _datasaveDialog.setDefaultSavePath(defaultPath);
		}

	 // ---------------------- setSaveAttributes ----------------------

	 public void setSaveAttributes(String saveAttributes) {
		 createDatasaveDialogIfNeeded();
		 _datasaveDialog.setSaveAttributes(saveAttributes);
		}

	 // ---------------------- setCsvScript ----------------------

	 public void setCsvScript(String script) {
		 createDatasaveDialogIfNeeded();
		 _datasaveDialog.setCsvScript(script);
		}

	 // ---------------------- datasave ----------------------

	 public void datasave(boolean saveCsv, boolean saveStdf, boolean saveRitdb, boolean saveToFile, boolean saveToGuru) {
		 createDatasaveDialogIfNeeded();

		 _datasaveDialog.setSaveMode(saveCsv, saveStdf, saveRitdb, saveToFile, saveToGuru);
		 // The file is set just before showing, so the dialog saves from whatever database is
		 // current at that moment.
		 _datasaveDialog.setDatabase(getDatabaseFile());
		 _datasaveDialog.setVisible(true);
		}

	 // ---------------------- promptForNumberOfColumns ----------------------

	 public void promptForNumberOfColumns() {
		 // Cancel returns null and blank input is ignored; other text goes to setDisplayedColCnt.
		 String numberColumns = JOptionPane.showInputDialog(this, "Enter the number of Columns to Display", "Number of Columns\n", JOptionPane.QUESTION_MESSAGE);
		 if (numberColumns != null) {
			 numberColumns = numberColumns.trim();
			 if (numberColumns.length() > 0) {
				 setDisplayedColCnt(numberColumns);
				}
			}
		}

	 // ---------------------- doAdjustmentEventHscroll ----------------------

	 private void doAdjustmentEventHscroll() {
		 // Dropped while updateScrollbar(true) holds the same flag, so range rewrites do not
		 // trigger reloads.
		 if (!_changingScrollH.compareAndSet(false, true)) {
			 return;
			}
		 try {
			 // At or past the last full page the index becomes -1; e.g. maximum 20 with visible
			 // amount 4 makes every value from 16 upward -1, the index also used while data
			 // scrolling is off.
			 int val = _scrollH.getValue();

			 // ..... scrolled to the end: show the latest columns
			 if (val >= _scrollH.getMaximum() - _scrollH.getVisibleAmount()) {
				 val = -1;
				}
			 _modelY.setFirstColIndex(val);
			 _modelXT.setFirstColIndex(val);

			 // Reloads XT and Y only, the two models whose first column index moved.
			 updateFromDatabase(false, true, true);

			} finally {
			 _changingScrollH.set(false);
			}
		}

	 // ---------------------- doAdjustmentEventVscroll ----------------------

	 private void doAdjustmentEventVscroll() {
		 if (!_changingScrollV.compareAndSet(false, true)) {
			 return;
			}
		 try {
			 int val = _scrollV.getValue();
			 // Y and XL get the same first row index so their rows stay aligned; all three models
			 // are then reloaded.
			 _modelY.setFirstRowIndex(val);
			 _modelXL.setFirstRowIndex(val);

			 updateFromDatabase(true, true, true);

			} finally {
			 _changingScrollV.set(false);
			}
		}

	 // ---------------------- isDatascrollEnabled ----------------------
	
	 public boolean isDatascrollEnabled() {
		 return _scrollH_enabled;
	}

	 public void enableDatascroll(boolean b) {
		 _scrollH_enabled = b;
		 if (_scrollH_enabled) {
			 _scrollH.setEnabled(true);
			} else {
			 int scrollPos;
			 // Asks for one past the last valid value, which the range model clamps: maximum 100
			 // with extent 1 asks for 100 and ends at 99. Once the adjustment listener is
			 // attached, this change also triggers doAdjustmentEventHscroll.
			 scrollPos = _scrollH.getMaximum() - _scrollH.getVisibleAmount() + 1;
			 _scrollH.setValue(scrollPos);
			 _scrollH.setEnabled(false);
			 // Y and XT are pinned to index -1 directly, whatever value the bar ended up with.
			 scrollPos = -1;
			 _modelY.setFirstColIndex(scrollPos);
			 _modelXT.setFirstColIndex(scrollPos);
			}
		 _scrollV.setEnabled(true);
		
	}

	 public void toggleDatascroll() {
		 enableDatascroll(!_scrollH_enabled);
	}

	 /**
	 * Keep the scroll bars showing relevant values
	 * 
	 * @param horiz true for the horizontal scrollbar, false for the vertical one
	 */
	 private void updateScrollbar(boolean horiz) {

		 AtomicBoolean changing = horiz ? _changingScrollH : _changingScrollV;
		 // Returns at once if a scroll event or another update holds this direction's flag;
		 // otherwise the flag is held to the end, so adjustment events caused by the range changes
		 // below are dropped.
		 if (!changing.compareAndSet(false, true)) {
			 return;
			}

		 JScrollBar scrollbar = null;
		 int dbCnt = 0;
		 int displayedCnt = 0;
		 boolean doMaxHscroll = false;
		
		 if (horiz) {
			 boolean scrollEnabled = _scrollH_enabled;

			 scrollbar = _scrollH;
			 // Horizontal range covers all database columns, with Y's displayed column count as
			 // the window; the count is also given to XT so both tables show the same columns.
			 dbCnt = _rowColModel.colCnt();
			 displayedCnt = _modelY.getDisplayedColCnt();

			 doMaxHscroll = true;
			 // The bar jumps to its end unless data scrolling is on and the user has moved away
			 // from the end, so newly added columns come into view.
			 if (scrollEnabled && scrollbar.getValue() < scrollbar.getMaximum() - scrollbar.getVisibleAmount()) {
				 doMaxHscroll = false;
				}

			 _modelY.setDisplayedColCnt(displayedCnt);
			 _modelXT.setDisplayedColCnt(displayedCnt);
			} else {
			 try {
				 boolean scrollEnabled = true;

				 scrollbar = _scrollV;
				 // Vertical range is one more than the database row count, capped by the number of
				 // rows XL has.
				 dbCnt = _rowColModel.rowCnt() + 1;

				 // ..... Testname limit - when hscrolling, rowCnt is smaller
				 int testnameCnt = _modelXL.getRowCount();
				 if (testnameCnt < dbCnt) {
					 dbCnt = testnameCnt;
					}

				 // ..... height / rowHeight
				 displayedCnt = _jtableY.getSize().height / _jtableY.getRowHeight();

				 // displayedCnt is the number of whole rows that fit Y's current height, e.g. 300
				 // px / 16 px = 18, and both Y and XL are told to show that many.
				 _modelY.setDisplayedRowCnt(displayedCnt);
				 _modelXL.setDisplayedRowCnt(displayedCnt);

				 doMaxHscroll = false;

			 } catch (Exception e) {
				 System.out.println("Scrollbar>>>" + e);
				}
			}

		 // Worked horizontal case: 20 columns with 5 shown give extent 4, maxSetting 20 - 5 + 1 =
		 // 16 and maximum 20, so the value runs from 1 to 16 and a block click pages 4 columns.
		 int extent = displayedCnt <= 1 ? 1 : displayedCnt - 1;
		 int sbMax = dbCnt;
		 if (sbMax < 1) {
			 sbMax = 1;
			}

		 scrollbar.setBlockIncrement(extent);

		 BoundedRangeModel rangeModel = scrollbar.getModel();
		 int maxSetting = dbCnt - displayedCnt + 1;

		 // sbMax only reaches maxSetting when displayedCnt is 1 or less; e.g. 10 items with 0
		 // shown give maxSetting 11, so the maximum is raised to 11.
		 if (sbMax <= maxSetting) {
			 sbMax++;
			}

		 rangeModel.setMaximum(sbMax);

		 rangeModel.setMinimum(1);
		 rangeModel.setExtent(extent);

		 // If the window grew or rows shrank so the top row now lies past the last full page, the
		 // value and both models' first row index are pulled back to maxSetting.
		 if (!horiz && maxSetting < rangeModel.getValue()) {
			 scrollbar.setValue(maxSetting);
			 rangeModel.setValue(maxSetting);
			 _modelY.setFirstRowIndex(maxSetting);
			 _modelXL.setFirstRowIndex(maxSetting);
			} else if (!horiz && displayedCnt >= dbCnt) {
			 // When every row fits, the range model clamps -1 to its minimum of 1, leaving the bar
			 // at the top.
			 rangeModel.setValue(1);
			 rangeModel.setValue(-1);
			}

		 // Applies the horizontal jump to the end decided above; in the worked case the value
		 // becomes 16.
		 if (doMaxHscroll && maxSetting > 0) {
			 rangeModel.setValue(maxSetting);
			}

		 changing.set(false);
		}

	 // ---------------------- tieColumnHeadersTogether ----------------------

	 private void tieColumnHeadersTogether() {
		
		 // Pairs columns by index up to the larger count; getColumn throws for an index one table
		 // lacks, that side stays null, and only indexes present in both tables are tied.
		 TableColumnModel colModelXT = _jtableXT.getColumnModel();
		 TableColumnModel colModelY = _jtableY.getColumnModel();
		
		 int colCntXT = _jtableXT.getColumnCount();
		 int colCntY = _jtableY.getColumnCount();
		
		 int colCnt = Math.max(colCntXT, colCntY);
		
		 for (int col = 0; col < colCnt; col++) {
			 TableColumn tableColXT = null;
			 TableColumn tableColY = null;

			 try {
				 tableColXT = colModelXT.getColumn(col);
				} catch (ArrayIndexOutOfBoundsException e1) {
				}

			 try {
				 tableColY = colModelY.getColumn(col);
				} catch (ArrayIndexOutOfBoundsException e1) {
				}

			 // Copies the source column's preferred width to the destination on any property
			 // change of the source; that write fires the destination's own listener, which finds
			 // _adjustingColWidth held and does nothing.
			 class ColWidthListener implements PropertyChangeListener {
				 private TableColumn _src;
				 private TableColumn _dst;

				 public ColWidthListener(TableColumn src, TableColumn dst) {
					 _src = src;
					 _dst = dst;
					}
				 public void propertyChange(PropertyChangeEvent evt) {
					 if (_adjustingColWidth.compareAndSet(false, true)) {
						 _dst.setPreferredWidth(_src.getPreferredWidth());
						 _adjustingColWidth.set(false);
						}
					}

				}

			 // Listeners attach to the current TableColumn objects, which is why updateTheTable
			 // calls this again after each structure change.
			 if (tableColXT != null && tableColY != null) {
				 tableColXT.addPropertyChangeListener(new ColWidthListener(tableColXT, tableColY));
				}

			 if (tableColY != null && tableColXT != null) {
				 tableColY.addPropertyChangeListener(new ColWidthListener(tableColY, tableColXT));
				}

			}
		}

	 // ---------------------- autoAdjustColumnWidth ----------------------

	 public void autoAdjustColumnWidth(int col) {

		 // The width is the larger of XT's and Y's minimum for this column, at least 30, plus 6:
		 // 42 and 55 give 61, while 10 and 0 give 36. A table lacking this column adds 0 because
		 // its exception is ignored.
		 int wdXT = 0;
		 try {
			 wdXT = JTableUtils.calcMinColWidthFor(_jtableXT, col);
			} catch (Exception e) {
				}

		 int wdY = 0;
		 try {
			 wdY = JTableUtils.calcMinColWidthFor(_jtableY, col);
			} catch (Exception e) {
				}

		 int colWd = Math.max(Math.max(wdXT, wdY), 30);
		 colWd += 6;
		
		 try {
			 // Only Y is set here; the listeners from tieColumnHeadersTogether copy Y's preferred
			 // width to XT when a Y column fires a property change.
			 JTableUtils.setColumnWidth(_jtableY, col, colWd);
			} catch (Exception e) {
				}
		}

	 // ---------------------- autoAdjustColumnWidths ----------------------

	 public void autoAdjustColumnWidths_YT() {

		 // Walks the larger column count; autoAdjustColumnWidth ignores a column missing from one
		 // table.
		 int colCntXT = _jtableXT.getColumnCount();
		 int colCntY = _jtableY.getColumnCount();
		 int colCnt = Math.max(colCntXT, colCntY);

		 for (int col = 0; col < colCnt; col++) {
			 autoAdjustColumnWidth(col);
			}

		}

	 public void autoAdjustColumnWidths_L() {
		 _jtableXL.autoAdjustColumns();
		}

	 // ---------------------- adjustHeaderSplitPanes ----------------------

	 private void adjustHeaderSplitPanes() {
		
		 this.getSize();
		
		 Font font = _jtableXT.getFont();
		 FontMetrics fm = _jtableXT.getFontMetrics(font);
		 int fontHt = fm.getHeight();

		 // The right-hand divider goes below XT's header and all its rows: 3 rows at 16 px give (1
		 // + 3) * 16 = 64.
		 int ht = (1 + _jtableXT.getRowCount()) * fontHt;
		 _splitHC.setDividerLocation(ht);
		
		 // The left divider goes at the sum of XL's column widths plus 50 px.
		 int wd = 0;
		 int colCnt = _jtableXL.getColumnCount();
		 for (int col = 0; col < colCnt; col++) {
			 TableColumn tableCol = _jtableXL.getColumnModel().getColumn(col);
			 wd += tableCol.getWidth();
			}
		 _splitVL.setDividerLocation(wd + 50);
		}


	// ---------------------- dataUpdated ----------------------

	/**
	 * Refresh the table from the database when a test event arrives for this
	 * table's database channel (or when either channel is unknown).
	 * 
	 * @param sm
	 */
	 public void dataUpdated(final GuruSystemMessage sm) {

		// Every sub-message is scanned and only testplan entries are read; a later entry
		// overwrites the channel and test event of an earlier one.
		SmContent smc = sm == null ? null : sm.getMessageContent();

		 boolean isDeviceDone = false;
		 String dbChannel = null;
		 String testEvent = null;
		 int msgCnt = smc == null ? 0 : smc.getMsgCnt();
		
		 for (int ndxMsg = 0; ndxMsg < msgCnt; ndxMsg++) {
			 OrderedMap map = smc.getMsgAsOrderedMap(ndxMsg, true);
			
			 try {

				 int subMsgCnt = map == null ? 0 : map.size();
				 if (subMsgCnt == 0) {
					 continue;
					}

				 // ..... first entry on all commands is the command itself
				 String cmd = map.getKeyAtAsString(0);
				 String arg = map.getValueAtAsString(0);
				 // With no key at index 0, the value there is taken as the command.
				 if (cmd == null) {
					 cmd = arg;
					 arg = null;
					}

				 if (cmd == null) {
					 continue;
					}

				 if (cmd.equalsIgnoreCase("testplan")) {
					 dbChannel = map.getValueAsStringIgnoreCase("databaseChannel");
					 testEvent = map.getValueAsStringIgnoreCase("testevent");
					}

				} catch (Exception e) {
				 System.out.println("DataTable.updateDatabase. Exception [" + e + "] msg [" + map + "]");
				}
			}

		 // ..... if not a test event, ignore it
		 if (testEvent == null) {
			 System.out.println(">>DataUpdate ignored (not a test event)");
			} else {

			 // ..... if the database of the event and my database match, or if
			 // either is null, update
			 String myDbChannel = getDatabaseChannel();
			 if (dbChannel == null || myDbChannel == null || dbChannel.equals(myDbChannel)) {
				
				 // Only XT and Y data are reloaded; XL rows and the column structure are left as
				 // they are.
				 _rowColModel.clearCache(false, true);
				 updateFromDatabase(false, true, true);
				
				}
		}

		}

	/** For timestamps. */
	 private SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSSS");

	/** Formats the current time; the shared formatter is not thread-safe. */
	 private String formatNow() {
		 synchronized (dateFmt) {
			 return dateFmt.format(new Date());
			}
		}

	 /**
	  * Reloads the chosen models on a new thread and then refreshes both scroll bars on the Swing
	  * thread. Unlike createView it does not fire structure changes, and a call made while another
	  * is still running is dropped.
	  */
	 private void updateFromDatabase(final boolean doXL, final boolean doXT, final boolean doY) {

		 if (!_dbaseUpdating.compareAndSet(false, true)) {
			 return;
			}

		 // ..... do the database access stuff in a separate startAndForget
		 // thread
		 new Thread() {
			 public void run() {
				
				 boolean updatedOk = false;
				 long t1 = System.currentTimeMillis();

				 try {
					 try {
						 // Waits up to 10 s for the shared database lock; an interrupt is printed
						 // and the update goes on.
						 CoordinateDbaseUse.tryLock(10000);
						} catch (InterruptedException e) {
						 e.printStackTrace();
						}
					 long t2 = System.currentTimeMillis();
					 long timeWaited = t2 - t1;
					 // Waits longer than 99 ms are logged with a timestamp.
					 if (timeWaited > 99) {
						 System.out.println("*** dataTable - CoordinateDbaseUse.Locked waited >>> " + timeWaited + "ms  (" + formatNow() + ")");
						}
					
					 try {
						 if (doXL) {
							 _modelXL.doUpdateOnColumn();
							}
						 if (doXT) {
							 _modelXT.doUpdateOnColumn();
							}
						 if (doY) {
							 _modelY.doUpdateOnColumn();
							}

						 updatedOk = true;
						} finally {
						 // Released before the Swing step is queued, so the next database user is
						 // not held up by scroll bar work.
						 CoordinateDbaseUse.unlock();
						}

					 SwingUtilities.invokeLater(new Runnable() {
						 public void run() {
							 // _dbaseUpdating stays set until both bars are refreshed, so scroll
							 // or resize requests in that window are dropped.
							 try {
								 // ..... after the swing thread has fired,
								 // clear the update lock
								 updateScrollbar(true);
								 updateScrollbar(false);

								} finally {
								 _dbaseUpdating.set(false);
								}
							}
						});
					} finally {
					 // If a model update threw, no Swing step was queued and the flag is cleared
					 // here; otherwise the Swing step owns clearing it.
					 if (!updatedOk) {
						 _dbaseUpdating.set(false);
						}
					}
				}

			}.start();
	}
		
	 // ---------------------- testplanChanged ----------------------

	 public void testplanChanged(final GuruSystemMessage sm) {

		 // Same scan as dataUpdated, but only the channel is read. The view is rebuilt unless both
		 // channels are known and differ, so a message with no channel rebuilds every table.
		 SmContent smc = sm == null ? null : sm.getMessageContent();

		 String dbChannel = null;
		 int msgCnt = smc == null ? 0 : smc.getMsgCnt();

		 for (int ndxMsg = 0; ndxMsg < msgCnt; ndxMsg++) {
			 OrderedMap map = smc.getMsgAsOrderedMap(ndxMsg, true);

			 try {

				 int subMsgCnt = map == null ? 0 : map.size();
				 if (subMsgCnt == 0) {
					 continue;
					}

				 // ..... first entry on all commands is the command itself
				 String cmd = map.getKeyAtAsString(0);
				 String arg = map.getValueAtAsString(0);
				 if (cmd == null) {
					 cmd = arg;
					 arg = null;
					}

				 if (cmd == null) {
					 continue;
					}

				 if (cmd.equalsIgnoreCase("testplan")) {
					 dbChannel = map.getValueAsStringIgnoreCase("databaseChannel");
					}

				} catch (Exception e) {
				 System.out.println("DataTable.testplanChanged. Exception [" + e + "] msg [" + map + "]");
				}
			}

		 // ..... if the database of the event and my database match, or if
		 //either is null, update
		 String myDbChannel = getDatabaseChannel();
		 if (dbChannel != null && myDbChannel != null && !dbChannel.equals(myDbChannel)) {
			System.out.println(">>'TestplanChanged' for channel " + dbChannel + " ignored: I am channel " + myDbChannel);
			} else {
			 // ..... purge old test plan from the cache
			File dbFile = getDatabaseFile();
			DbaseConnection dbConn = null;
			try {
				dbConn = DbaseConnection.instance(dbFile);
				} catch (Exception e) {
				}

			 // A full createView follows, so columns and the top-left names are rebuilt as well,
			 // not just XT and Y data as in dataUpdated.
			 _rowColModel.clearCache(true, true);
			
			 createView();
		}

	}

	 // ---------------------- createView ----------------------
	
	 /** 
	  * Create the view. The database access runs in its own thread under the
	  * CoordinateDbaseUse lock; the table is then updated on the swing thread.
	  */
	 public void createView() {
		
		
		 // ..... do the database access stuff in a separate startAndForget thread
		 new Thread() {
			 public void run() {
				 // Waits for the lock with no timeout, unlike updateFromDatabase; calls are not
				 // merged, so each createView queues its own reload behind the lock.
				 CoordinateDbaseUse.lock();
				 try {
					 System.out.println("*** DbTableModel.createView -  CoordinateDbaseUse.lock ***: " + formatNow());
					 // The models read the row and column counts of this file before their first query.
					 getDatabaseFile();
					 _modelXT.updateTheDatabaseCache();
					 _modelXL.updateTheDatabaseCache();
					 _modelY.updateTheDatabaseCache();
					} finally {
					 CoordinateDbaseUse.unlock();
					 System.out.println("*** DbTableModel.createView -  CoordinateDbaseUse.unlock ***:" + formatNow());
					}
				
				
				 // ..... after db update, fire swing events
				 SwingUtilities.invokeLater(new Runnable() {
					 public void run() {
						 // The first view lays out widths afresh; every later one keeps the
						 // current widths through updateTheTable.
						 updateTheTable(_haveAlreadyAdjustedColumnWidths);
						 _haveAlreadyAdjustedColumnWidths = true;
						
						 // XT's row names refill the top-left list, so each name sits beside its
						 // XT row.
						 String[] colNames = _modelXT.getRowNames();
						 _listModelFTL.clear(true);
						 _listModelFTL.add(colNames, true);
						
						 // Dividers are sized from content only on the first view; later rebuilds
						 // keep wherever the user left them.
						 if (!_gotInitialCreateView) {
							 adjustHeaderSplitPanes();
							}
						
						 _gotInitialCreateView = true;
						
						 // Scroll ranges are recomputed after the structure change, so they use
						 // the new counts.
						 updateScrollbar(true);
						 updateScrollbar(false);
						
						 // XL columns are fitted after every rebuild, even when their widths were
						 // preserved above.
						 autoAdjustColumnWidths_L();

						}
					});
				}
			}.start();
	}

	 // ---------------------- updateTheTable ----------------------
	
	 private void updateTheTable(boolean preserveColumnWidths) {

		 int[] colWidthsXL = null;
		 int[] colWidthsY = null;

		 // Widths are read before fireStructureChanged, because a structure change can replace the
		 // table's columns and lose their widths.
		 if (preserveColumnWidths) {
			 colWidthsXL = getColumnWidthsFor(_jtableXL);
			 colWidthsY = getColumnWidthsFor(_jtableY);
			}

		 _modelXT.fireStructureChanged();
		 _modelY.fireStructureChanged();
		 _modelXL.fireStructureChanged();
		
		 // New column objects need new width listeners, so XT and Y are tied again here.
		 tieColumnHeadersTogether();
		
		 if (colWidthsXL != null) {
			 setColumnWidthsFor(_jtableXL, colWidthsXL);
			}
		 if (colWidthsY != null) {
			 setColumnWidthsFor(_jtableY, colWidthsY);
			}
		
		}

	 private int[] getColumnWidthsFor(JTable jtable) {

		 if (jtable == null) {
			 return null;
			}

		 int colCnt = jtable.getColumnCount();
		 int[] widths = new int[colCnt];

		 TableColumnModel colModel = jtable.getColumnModel();

		 for (int i = 0; i < colCnt; i++) {
			 widths[i] = colModel.getColumn(i).getWidth();
			}
		 return widths;
		}

	 private void setColumnWidthsFor(JTable jtable, int[] widths) {

		 if (jtable == null || widths == null) {
			 return;
			}

		 int colCnt = jtable.getColumnCount();
		 // A changed column count means the saved widths no longer match, so they are dropped
		 // rather than applied by position.
		 if (colCnt != widths.length) {
			 return;
			}

		 TableColumnModel colModel = jtable.getColumnModel();
		 try {
			 for (int i = 0; i < colCnt; i++) {
				 colModel.getColumn(i).setPreferredWidth(widths[i]);
				}
			} catch (Exception e) {
				}
		}

	 // ---------------------- closeDown ----------------------

	 public void closeDown() {
		 // The SQL connection is closed first, then each model.
		 closeSqlConnection();

		 _modelXT.close();
		 _modelXL.close();
		 _modelY.close();

		}
	
	 /** 
	  * Specify a databaseChannel to listen for.
	  * @param smChannel
	  */
	 public void setDatabaseChannel(String smChannel) {
		 // Builds the file name from the channel, so channel A gives td_A.sqlite, while the
		 // literal channel dbpath is used as the name itself. The name is only used when no path
		 // and no dbpath panel argument exist.
		 _databaseChannel = smChannel;
		 if (smChannel.equalsIgnoreCase("dbpath")) {
			 _databaseName = smChannel;
			}else {
			_databaseName = "td_" + smChannel + ".sqlite";
		}
		 // Clearing _dbFile makes the next getDatabaseFile rebuild it from the current settings.
		 _dbFile = null;
		 _rowColModel.setDbFile(_dbFile);
		
		 if (_gotInitialCreateView) {
			 createView();
			}

	}
	
	 public void setDatabaseName(String dbName) {
		 _databaseName = dbName;
		 _dbFile = null;
		 // Resolves the file at once, while the channel and path setters only clear it.
		 getDatabaseFile();
		 
		 if (_gotInitialCreateView) {
			 createView();
			}
		}

	 public void setDatabasePath(String dbName) {
		 _dbFile = null;
		 _rowColModel.setDbFile(_dbFile);
		 _databasePath = dbName;
		 // A path alone still leaves a non-null name, offline.
		 if (_databaseName == null) {
			 _databaseName = "offline";
			}
		 if (_gotInitialCreateView) {
			 createView();
			}
		}

	 public String getDatabaseName() {
		 return _databaseName;
		}
	
	 public String getDatabaseChannel() {
		 return _databaseChannel;
		}

	 private String getDatabasePathName() {
		 // Returns null only when no path, no dbpath argument and no name are set.
		 if (_databasePath != null) {
			 return _databasePath;
			}
		
		 String path = null;
		 if (_rtPanel != null) {
			 path = _rtPanel.getCmdArg("dbpath");
			}
		
		 if (path == null) {
			 path = _databaseName;
			}
		 return path;
		
	}
	 
	/**
	 * To be connected, we need a channel value or a database path (or name).
	 * @return
	 */
	 private boolean isConnected() {
		 if (_databaseChannel != null) {
			 return true;
			}
		 if (getDatabasePathName() != null) {
			 return true;
			}
		 return false;
	}

	 /**
	  * get the File for this database
	  * If _databasePath is set, get a file for that path,
	  * otherwise for the panel's 'dbpath' argument or the database name.
	  * @return
	  */
	 public File getDatabaseFile() {
		 // The file is fixed by the first non-null path and is reused until setDatabaseChannel,
		 // setDatabaseName or setDatabasePath clears it.
		 if (_dbFile == null && getDatabasePathName() != null) {
			 _dbFile = new File(getDatabasePathName());
			 _rowColModel.setDbFile(_dbFile);
			}
		 return _dbFile;
		
	}

	 public void addDatabaseCmd(String databaseCommand) {
		 _databaseCmds.add(databaseCommand);
		
	}

	 public void executeDatabaseCommands() {
	}

	 // ---------------------- setDisplayedColCnt ----------------------

	 public void setDisplayedColCnt(String val) {
		 // Non-numbers fall back to 1 and values below 1 become 1: "abc" and "-3" give 1, " 8 "
		 // gives 8.
		 int n = intFrom(val.trim(), 1);
		 if (n < 1) {
			 n = 1;
			}
		 _modelXT.setDisplayedColCnt(n);
		 _modelY.setDisplayedColCnt(n);
		
		 if (_gotInitialCreateView) {
			 createView();
			}
	
		
	}

	 // ---------------------- closeSqlConnection ----------------------
	
	 public void closeSqlConnection() {
	
		 File dbFile = getDatabaseFile();

			 // Closes the connection DbaseConnection.get returns for the current file, if any.
			 DbaseConnection dbConn = DbaseConnection.get(dbFile);
			 if (dbConn != null) {
				 dbConn.closeup(true);
				}
		 
		 
		 // Only the name is forgotten; _dbFile stays cached for later getDatabaseFile calls.
		 _databaseName = null;
		}


	 // ---------------------- setFindTuple ----------------------
	
	 public void setFindTuple(int type, String val) {
		 // An unknown type makes getTableModel return null; the resulting exception is caught and
		 // printed here.
		 try {
			 getTableModel(type).setFindTuple(val);
			} catch (Exception e) {
			 System.out.println("Error in setFindTuple(" + getNameForType(type) + ", " + val + "): " + e);
			}
		
		 if (_gotInitialCreateView) {
			 createView();
			}

		}

	 public void setFormat(int type, String[] val) {
		 try {
			 getTableModel(type).setFormat(val);
			} catch (Exception e) {
			 System.out.println("Error in setFormat(" + getNameForType(type) + ", " + val + "): " + e);
			}
	}

	 // ---------------------- setFont ----------------------

	 public void setFont(Font font) {
		 // setFont also runs from the JPanel constructor, before guiInit has built the tables, and
		 // returns here then.
		 if (_jtableXL == null) {
			 return;
			}
		 _tableFont = font;
		
		 _jtableXL.setFont(font);
		 _jtableXL.getTableHeader().setFont(font);
		 _jtableXT.setFont(font);
		 _jtableXT.getTableHeader().setFont(font);
		 _jtableY.setFont(font);
		 _jtableY.getTableHeader().setFont(font);
		
		 // One row height for all three tables and the name list keeps their rows aligned; a 15 px
		 // font gives 16 px rows.
		 int ht = _jtableXL.getFontMetrics(font).getHeight() + 1;
		 _jtableXL.setRowHeight(ht);
		 _jtableXT.setRowHeight(ht);
		 _jtableY.setRowHeight(ht);

		 _pnlFTL.setFixedCellHeight(ht);
		 ((TopLeftListCellRenderer) _pnlFTL.getCellRenderer()).setFont(font);
		
		 repaint();
		}

	 public void pickFont() {
		 // The dialog is modal, so the selected font is read only after it closes; a null font
		 // leaves the tables unchanged.
		 FontChooserDialog fontPick = new FontChooserDialog(PanelUtil.getFrameFor(_rtPanel), "Select a Font", true, _jtableXL.getFont());
		 fontPick.setSize(fontPick.getPreferredSize());
		 fontPick.setVisible(true);
		
		 Font newFont = fontPick.getSelectedFont();
		 if (newFont != null) {
			 setFont(newFont);
			}
		}

	 // ---------------------- setColor ----------------------

	 public void setColor(int type, String val) {
		 // Unlike setFindTuple, an unknown type here ends in an exception from the null model.
		 getTableModel(type).setColor(val);
		 if (_gotInitialCreateView) {
			 createView();
			}
	}

	 // ---------------------- setColumnTitles ----------------------

	 public void setColumnTitles(int type, String val) {
		 // Titles are split at separator level 3; for XT and XL the same list also becomes the
		 // database column names through setColumns.
		 String[] colNames = RiriSep.separateAtLevel(3, val);
		 getTableModel(type).setColumnNames(colNames, false);
		 if (type != TYPE_Y) {
			 setColumns(type, val);
			}
		
		 if (_gotInitialCreateView) {
			 createView();
			}

	}

	 public void doRlindaClear(int type, String val) {
		 getTableModel(type).doRlindaClear(val);
		 if (_gotInitialCreateView) {
			 createView();
			}
	}

	 // ---------------------- setTuple ----------------------

	 public void setTuple(int type, String val) {
		 getTableModel(type).setTuple(val);
		 if (_gotInitialCreateView) {
			 createView();
			}

	}

	 // ---------------------- addRule ----------------------

	 public void addRule(int type, String val) {
		 getTableModel(type).addRule(val);
		 if (_gotInitialCreateView) {
			 createView();
			}

	}

	 public void addFunction(int type, String val) {
		 getTableModel(type).addFunction(val);
		 if (_gotInitialCreateView) {
			 createView();
			}
	}

	 // ---------------------- setColumns ----------------------

	 public void setColumns(int type, String val) {
		
		 // ..... REVISIT- limits columns to dbases columns
		 // ..... may want to use title columns instead
		
		 getTableModel(type).setDbTableColumnNames(RiriSep.separateAtLevel(3, val));
		 if (_gotInitialCreateView) {
			 createView();
			}
		
	}

	 // ---------------------- setSort ----------------------
	
	 public void setSort(int type, String val) {
		 getTableModel(type).setSort(val);
		 if (_gotInitialCreateView) {
			 createView();
			}
	}

	 // ---------------------- setDisplay ----------------------
	
	 public void setDisplay(int type, String val) throws DataTableException {
		 // Display and the alignX settings exist only on the Y model; other types throw
		 // DataTableException.
		 if (type != TYPE_Y) {
			 throw new DataTableException("Can only set 'display' column on Y");
			}

		 _modelY.setDbResultColumn(val);

		 if (_gotInitialCreateView) {
			 createView();
			}
	}

	 // ---------------------- setAlignX1
	
	 public void setAlignX1(int type, String val) throws DataTableException {
		 if (type != TYPE_Y) {
			 throw new DataTableException("Can only set 'alignX' on Y");
			}

		 _modelY.setAlignX1(val);

		 if (_gotInitialCreateView) {
			 createView();
			}
	}

	 // ---------------------- setAlignX2 ----------------------
	
	 public void setAlignX2(int type, String val) throws DataTableException {
		 if (type != TYPE_Y) {
			 throw new DataTableException("Can only set 'alignX' on Y");
			}

		 _modelY.setAlignX2(val);

		 if (_gotInitialCreateView) {
			 createView();
			}

	}

	 // ---------------------- getTableModel ----------------------

	 private DbTableModel_ getTableModel(int type) {
		 switch (type) {
			 case TYPE_XT:
				 return _modelXT;
			 case TYPE_XL:
				 return _modelXL;
			 case TYPE_Y:
				 return _modelY;
			}
		
		 // Any other type is printed and answered with null.
		 System.out.println("Unknown DbTableModel type: " + getNameForType(type));
		 return null;
		
	}

	 private static String getNameForType(int type) {
		 switch (type) {
			 case TYPE_NONE:
				 return "none";
			 case TYPE_XT:
				 return "X1Top";
			 case TYPE_XL:
				 return "X2Left";
			 case TYPE_Y:
				 return "Y";
					
			}
		 // Unknown types are named by their number, e.g. 7 gives "7".
		 return "" + type;
	}

	 /**
	 * parse out the text.
	 * 
	 * If there is a problem, return the default value
	 * 
	 * @param onError
	 */
	 public static int intFrom(String s, int onError) {
		 // Any parse failure, including null or text such as 1.5, yields onError; intFrom("12", 1)
		 // gives 12.
		 try {
			 return Integer.parseInt(s);
			} catch (Exception e) {
			 return onError;
			}
		}

	 // ---------------------- _resizeListener ----------------------

	 private Timer _resizeTimer = new Timer(120, new ActionListener() {
		 // Fires 120 ms after the last resize and replays the saved event once, so the final size
		 // is handled even when the 40 ms throttle skipped it. componentResized restarts the
		 // timer, and the stop that follows cancels that restart.
		 public void actionPerformed(ActionEvent arg0) {
			 _resizeListener.componentResized(_savedComponentEvent);
			 _resizeTimer.stop();
			}
		});
	 private ComponentEvent _savedComponentEvent = null;
	 /**
	  * Minimum spacing, in milliseconds, between two scroll bar updates caused by resizing.
	  */
	 private static final int RESIZE_UPDATE_INTERVAL = 40;
	 private ComponentListener _resizeListener = new ComponentListener() {

		 public void componentHidden(ComponentEvent e) {
		 }

		 public void componentMoved(ComponentEvent e) {
		 }

		 public void componentResized(ComponentEvent e) {
			
			 long tnow = System.currentTimeMillis();

			 // Each resize restarts the timer, before the connection check, so only the last
			 // resize of a burst is replayed.
			 if (_resizeTimer.isRunning()) {
				 _resizeTimer.stop();
				}
			 _resizeTimer.start();

			 // Without a channel or a database path there is nothing to reload.
			 if (!isConnected()) {
				 return;
				}

			 _savedComponentEvent = e;

			 Component src = e.getComponent();

			 // Width changes of Y or XT recompute the column range at most every 40 ms; a
			 // throttled call returns here, which also skips the row step for Y.
			 if (src == _jtableY || src == _jtableXT) {
				 if (tScrollbarHResized > 0 && (tnow - tScrollbarHResized) < RESIZE_UPDATE_INTERVAL) {
					 return;
					}
				 tScrollbarHResized = tnow;
				 updateScrollbar(true);
				}

			 // Height changes of Y or XL reload all models and recompute the row range, at most
			 // every 40 ms.
			 if (src == _jtableY || src == _jtableXL) {
				 if (tScrollbarVResized > 0 && (tnow - tScrollbarVResized) < RESIZE_UPDATE_INTERVAL) {
					 return;
					}
				 tScrollbarVResized = tnow;
				 updateFromDatabase(true, true, true);
				 updateScrollbar(false);

				}
			}

		 public void componentShown(ComponentEvent e) {
		 }

		 };
		
	


}// end of class DataTable
