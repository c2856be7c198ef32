/*
 * Lets the user pick one object from a table filled by a synchronous query message sent through
 * the owning whiteboard window. Callers configure the dialog with the setters and then call
 * showOpen, which builds the table and controls, runs updateTableFromGuru, selects the first row
 * and shows the modal dialog. The reply rows can be narrowed to the system chosen in the combo
 * box, and both that box and the scope checkbox rerun the query. Row selection keeps the Selection
 * field current, and getSelected returns that field's text unless the dialog was cancelled.
 */
package ri.core.rtpanel.dialogs;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import ri.core.container.KeyValMap;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.panel.RiComboBoxModel;
import ri.core.rtpanel.WbTopPanelInterface;
import ri.core.tablemodel.JTableUtils;
import ri.core.tablemodel.RiColumnSortHeaderListener;
import ri.core.tablemodel.RiTableModel;
import ri.core.util.Csv;

import rtalk.sm.SystemMessage;

 /**
 * A Dialog that allows the user to chose an object from a list of these objects.
 * The semantics of the constraints and primary key allow for the selected object to be addressed
 * as a threaded task.
 * <p>Note: must have an rbank on same vm or accessible on the channel "guru".
 */
public class SimpleChooser extends JDialog
{
   /**
    * Starts true so that closing the dialog without OK makes getSelected return null; only
    * doAccept clears it.
    */
   private boolean _cancelled = true;

   private JTextField _selection = new JTextField();
   private RiTableModel _tableModel;

   private JTable _jtable;
   
   /**
    * This is the default query constraint, restored by setConstraints on null, and it also
    * prefixes the selection text when the primary key is not a Cid key.
    */
   private String _constraints = "ri.sys.Cid=";
   private String[] _displayKeys = new String[]{"ri.sys.Name","ri.sys.Title","ri.sys.ObjClass", "ri.sys.CreationDate"};
   private ArrayList<String> _systemIds = null;
   private String _primaryKey = "ri.sys.Cid";
   
   private JCheckBox _chkLocalScope = new JCheckBox("Local Scope", false);
   private JComboBox _cboxSystemId = null;
   /**
    * The model starts with only the "-all-" entry, which turns off filtering by system.
    */
   private RiComboBoxModel<String> _cboxmodelSystemId = new RiComboBoxModel<String>(Arrays.asList(new String[]{"-all-"}));
   private RiColumnSortHeaderListener _headerListener = null;
   
   private Frame _owner;
   private String _responseKeys = null;
   private String _guruChannel = "guru";
   
   private WbTopPanelInterface _panel;
   
   /** Create a SimpleChooser. The setters should be called immediately after (e.g. setConstraints). Then call
    * showOpen to set it up and show.
    */
   public SimpleChooser(Frame owner)
   {
      // The true argument makes the dialog modal, so setVisible(true) in showOpen blocks until OK,
      // Cancel or close hides the dialog.
      super(owner, true);
      _owner = owner;
      // The whiteboard window that owns the dialog sends its query.
      if(owner instanceof WbTopPanelInterface)
         _panel = (WbTopPanelInterface) owner;
   }
   
   public void setDialogTitle(String title)
   {  this.setTitle(title);
   }
   
   public void setPrimaryKey(String primaryKey)
   {  _primaryKey = primaryKey;
      if(_primaryKey == null)
         _primaryKey = "ri.sys.Cid";
   }
   
   public void setConstraints(String constraints)
   {
      _constraints = constraints;
      if(_constraints == null)
         _constraints = "ri.sys.Cid=";
   }
   
   public void setDisplayKeys(String displayKeys)
   {
      // A null result from Csv.toArray restores the four default display keys.
      _displayKeys = Csv.toArray(displayKeys);
      if(_displayKeys == null)
         _displayKeys = new String[]{"ri.sys.Name","ri.sys.Title","ri.sys.ObjClass", "ri.sys.CreationDate"};
   }
   
   /** GlobalGuruScope is true when we consider all rbanks for Guru requests. If false, we only use the local rbank.
    * @param globalGuruscope is true if we look at all rbanks.
    */
   public void setGlobalGuruscope(boolean globalGuruscope)
   {
      // Once the dialog is open, changing scope re-runs the query at once through setLocalScope.
      setLocalScope(!globalGuruscope);
   }
   
   public void setResponseKeys(String s)
   {
      _responseKeys = s;
   }

   /** Show the finished widget. Call this once after the interesting methods have been called.
    * 
    */
   public void showOpen()
   {
      // Enables window events so that processWindowEvent receives WINDOW_CLOSING, which this class
      // turns into a cancel.
      enableEvents(AWTEvent.WINDOW_EVENT_MASK); 

      //init the table. The column after the display keys holds the actual key value.
      _tableModel = new RiTableModel(1 + _displayKeys.length);     // one more than display keys
      
      _jtable = new JTable(_tableModel);
      _jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      _cboxSystemId = new JComboBox(_cboxmodelSystemId);
      _headerListener = new RiColumnSortHeaderListener(_jtable); 

      guiInit();
      updateTableFromGuru();
      
      // Selecting row 0 fires the selection listener, so the Selection field shows the first key
      // at once.
      if(_tableModel.getRowCount() > 0)
      {  _jtable.setRowSelectionInterval(0, 0);
      }
      validate();
      setVisible(true); 
   }
   
   public void setSystemIds(ArrayList<String> systemIds)
   {  _systemIds = systemIds;
      // The list is rebuilt as the given ids followed by "-all-", and the first id is preselected,
      // so filtering by that system is on by default. With an empty list, "-all-" is the only
      // entry and the one selected.
      _cboxmodelSystemId.clear(true);
      int len = systemIds.size();
      for(int i=0; i<len; i++)
      {  String id = systemIds.get(i);
         _cboxmodelSystemId.addElement(id);
      }
      _cboxmodelSystemId.addElement("-all-");
      _cboxmodelSystemId.setSelectedItem(_cboxmodelSystemId.getElementAt(0));
   }
   
   public void setLocalScope(boolean b)
   {  _chkLocalScope.setSelected(b);
      // Once the dialog is open, any scope change reloads the table from the query.
      if(_tableModel != null)
         updateTableFromGuru();
   }
   
   private void guiInit()
   {
      _jtable.setRowSelectionAllowed(true);
      _jtable.setColumnSelectionAllowed(false);
      _tableModel.setTableIsEditable(false);

      JButton butnAccept = new JButton("OK");
      JButton butnCancel = new JButton("Cancel");
      butnAccept.setToolTipText("Accept the selected item and return (also can double click on an entry)");
      butnCancel.setToolTipText("Cancels, Selects nothing.");

      // SOUTH 
      JPanel pnlS = new JPanel(new BorderLayout());
      Box pnlSS = new Box(BoxLayout.Y_AXIS);
      
      JPanel pnlTemp = new JPanel();
      JPanel pnl = new JPanel(new GridLayout(1, 0));
      
      pnl.add(new JLabel("Show only for system:"));
      pnl.add(_cboxSystemId);
      pnl.add(_chkLocalScope);
      
      pnlTemp.add(pnl);
      pnlSS.add(pnlTemp);

      pnl = new JPanel();
      pnl.add(butnAccept);
      pnl.add(butnCancel);
      pnlSS.add(pnl);
      pnlS.add(new JLabel("Selection"), BorderLayout.WEST);
      pnlS.add(_selection, BorderLayout.CENTER);
      pnlS.add(pnlSS, BorderLayout.SOUTH);

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(new JScrollPane(_jtable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
      getContentPane().add(pnlS,BorderLayout.SOUTH);

      butnAccept.addActionListener(new ActionListener()
      {  public void actionPerformed(ActionEvent e)
         {  doAccept(); 
         }
      });
      butnCancel.addActionListener(new ActionListener()
      {  public void actionPerformed(ActionEvent e)
         {  doCancel(); 
         }
      });

      // Every selection change, including one made from code, rewrites the Selection field.
      _jtable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
      {  public void valueChanged(ListSelectionEvent lse) {  doUpdateSelectionBar(); }} );
      
      // A double click accepts whichever row the click has just selected.
      _jtable.addMouseListener(new MouseAdapter()
      {  public void mouseClicked(MouseEvent e)
         {  if(e.getClickCount() >= 2)
               doAccept(); 
         }
      });
      
      _chkLocalScope.addActionListener(new ActionListener()
      {  public void actionPerformed(ActionEvent e) { updateTableFromGuru(); }});
      _cboxSystemId.addActionListener(new ActionListener()
      {  public void actionPerformed(ActionEvent e) { updateTableFromGuru(); }});
   }
 
   private void updateTableFromGuru()
   {
      boolean globalGuruscope = !_chkLocalScope.isSelected();

      // The column names are rebuilt on every run as the display keys, then the primary key, then
      // the system id and the owner, which the filter below reads.
      _tableModel.clear(true);
      ArrayList<String> keys = new ArrayList<String>();
      int dlen = _displayKeys.length;
      for(int i=0; i<dlen; i++)
         keys.add(_displayKeys[i]);
      keys.add(_primaryKey);
      keys.add("ri.sys.SystemID");
      keys.add("ri.sys.Owner");
      _tableModel.setColumnNames(keys, true);
      
      // The payload is an ordered map KT that holds the query as a hash map, sort all, the scope,
      // and the requested key list in column order. KvqList is later built from this same key
      // list.
      Query query = new Query(_constraints, 0);
      SystemMessage sm = new SystemMessage(_guruChannel, "action", null, null);
      sm.getPayload().startOmap("KT");
      sm.getPayload().put("query");
      sm.add(query.getAsHashMap());
      sm.getPayload().put("sort", "all");
      sm.getPayload().put("scope", globalGuruscope ? "all" : "local");
      sm.getPayload().put("keys");
      sm.add(new ArrayList<String>(keys));
      sm.getPayload().end();

      ArrayList<String> ret = null;
      // The request waits up to 10 seconds. An error reply returns early and leaves the table
      // cleared and unsized. No reply at all hands a null value list to KvqList.
      sm.setTimeOutSecs(10);
      SystemMessage reply = _panel.sendSyncSm(sm);   
      if(reply != null)
      {  if(reply.isError())
            return;
         reply.rewind();
         ret =reply.nextByteStringList();
      }
      else
         System.out.println("no response to key values request");
      KvqList list = new KvqList(keys, ret);

      int klen = list == null ? 0 : list.size();
      
      //Here is where we narrowed the list by systemid. Only the ones
      // for whom the systemid (or else the owner) matches the selected system are kept.
      String sysId =  _cboxSystemId == null ? null : (String)_cboxSystemId.getSelectedItem();
      // The loop runs from the end so that removing entry i does not shift entries still to be
      // visited. A row with a non-blank system id is kept only if that id equals the selected one;
      // otherwise a non-blank owner decides, and a row with both blank is dropped. For the
      // selection "sysA", a row with a blank id and owner "sysA" stays, while a row with id "sysB"
      // and owner "sysA" goes.
      if(sysId != null && !sysId.equals("-all-"))
      {
         for(int i=klen-1; i>=0; i--)
         {  KeyValMap kvm = list.getMap(i);
            String sid = kvm == null ? null : kvm.getValFor("ri.sys.SystemID");
            if(sid != null && sid.trim().length() == 0)
               sid = null;
            String ownr = kvm == null ? null : kvm.getValFor("ri.sys.Owner");
            if(ownr != null && ownr.trim().length() == 0)
               ownr = null;
            if(sid != null)
            {  if(!sid.equals(sysId))
                  list.remove(i);
            }
            else if(ownr != null)
            {  if(!ownr.equals(sysId))
                  list.remove(i);
            }
            if(sid == null && ownr == null)
               list.remove(i);
         }
      }
      klen = list == null ? 0 : list.size();
      
      // Each kept map becomes row i, with the display-key values in the first columns and the
      // primary key value in column dlen, which doUpdateSelectionBar reads back.
      for(int i=0; i<klen; i++)
      {  Object ob = list.get(i);
         KeyValMap kvm = (KeyValMap) ob;
         for(int j=0; j<dlen; j++)
            _tableModel.setValueAt(kvm.getValFor(_displayKeys[j]), i, j, false);
         _tableModel.setValueAt(kvm.getValFor(_primaryKey), i, dlen, false);  // put the actual key here for now as last column
         _tableModel.fireAddedRows(0, klen - 1);
      }
      TableColumnModel tcm = _jtable.getColumnModel();
      int colCnt = _tableModel.getColumnCount();
      _headerListener.refreshHeaderRenderers();
      // After filling, the rows are sorted on the first column, each column is fitted to its
      // content, and the window is resized to match.
      _headerListener.sortColumn(0, 0, true);
      for(int col=0; col<colCnt; col++)
         JTableUtils.autoResizeColumn_precise(_jtable, col, 2, 0);
      
      this.setupTheSize();
   }
   
   public String getSelected()
   {
      // Cancel or a window close gives null; after OK or a double click the result is the
      // Selection field text.
      if(_cancelled)
         return null;
      return _selection.getText();
   }
   
   /** Called when the jtable has an action done on it & when the ok button is hit.
    * 
    */
   private void doAccept()
   {
      // The flag is cleared and the bar refreshed before hiding, so that when the modal showOpen
      // call returns, getSelected already has its answer.
      _cancelled = false;
      doUpdateSelectionBar();
      setVisible(false);
   }
   
   private void doUpdateSelectionBar()
   {  int rowNdx = _jtable.getSelectedRow();
      if(rowNdx < 0)
      {   _selection.setText("");            // current selection is invalid
      }
      else
      {  Object ob = _tableModel.getValueAt(rowNdx, _displayKeys.length);  // get key column
         if(ob == null)
         {  _selection.setText("");
         }
         else if(_primaryKey.indexOf("ri.sys.Cid") >= 0)
            _selection.setText(_primaryKey + '=' + ob.toString());
         else
            _selection.setText(_constraints + ',' + _primaryKey + '=' + ob.toString());
      }
   }

   
   private void doCancel()
   {
      _cancelled = true;
      _selection.setText("");
      this.setVisible(false);
   }

   protected void processWindowEvent(WindowEvent e)
   {
      // The superclass handles the default close action first; the close then counts as a cancel,
      // which clears the selection.
      super.processWindowEvent(e);
      if(e.getID() == WindowEvent.WINDOW_CLOSING)
         doCancel();
   }
   
   private void setupTheSize()
   {
      pack();
      // Widens the packed window to 1.5 times the title's pixel width, then to the table's width
      // if that is larger. A 200-pixel title, for example, forces a width of at least 300 pixels.
      Rectangle2D titleSize = getFontMetrics(getFont()).getStringBounds(getTitle(), getGraphics());
      Dimension windowSz = getSize();
      int twidth = (int)(titleSize.getBounds().width * 1.5);
      if(twidth > windowSz.width) 
      {  windowSz.width = twidth;
         this.setSize(windowSz);
         validate();
      }
      windowSz = getSize();
      Dimension tblSz = _jtable.getSize();
      if(tblSz.width > windowSz.width) 
      {  windowSz.width = tblSz.width;
         this.setSize(windowSz);
         validate();
      }
   }
   
   /**
    * With no parent, the window is placed a quarter of the free screen space from the top left and
    * at least 5 pixels in, so an 800-wide window on a 1920-wide screen sits at x 280. With a
    * parent, it sits 30 pixels right of and below the parent's corner, clamped to stay 10 pixels
    * from the right edge and 30 from the bottom.
    */
   private void setToAppropLocation(Window parent)
   {
      Dimension scnSz = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frmSz = getSize();
      if(parent == null)
      {  Point p = new Point((scnSz.width-frmSz.width)/4, (scnSz.height-frmSz.height)/4);
         if(p.x < 5) p.x = 5;
         if(p.y < 5) p.y = 5;
         setLocation(p);
         return;
      }
      
      Point parentLoc = parent.getLocation();
      Point p = new Point(parentLoc.x+30, parentLoc.y+30);   // 30 is offset to the right and below
      int maxX = scnSz.width - frmSz.width - 10;
      int maxY = scnSz.height - frmSz.height - 30;
      if(p.x > maxX) p.x = maxX;
      if(p.y > maxY) p.y = maxY;
      setLocation(p);
   }

}
