/*
 * Shows the static changers of a test plan section as rows of a StaticsTable inside a titled
 * scroll pane, with a right-click menu for cut, copy, paste, delete, range and lockstep editing.
 * The constructor first collects the state-range changers from every category of the node
 * mappings, then walks the "STATIC" category's node trees and turns matching nodes into panel
 * buttons, which the overridden add routes into the table. Mouse clicks on the panel or table are
 * remembered, so menu actions can act on the clicked row when no row is selected. Deletes are
 * handed on to the enclosing PanelStructdTestPane's section entry before the row is removed.
 */
package ri.core.pangolin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import ri.core.cff.CffReflection;
import ri.core.pangolin.model.NodeMappings;
import ri.core.pangolin.model.RiChgr;
import ri.core.pangolin.model.RiChgr_Group;
import ri.core.pangolin.model.RiChgr_StateRange;
import ri.core.pangolin.model.StaticsTableModel;
import ri.core.ritdb.OmapRitdbNode;

public class PanelStatics extends PanelTestplanBase_ {
  private StaticsTable  _staticsTable   = new StaticsTable(this);
  private JScrollPane   _scrollPane;
  /**
   * Stays null when no ranges were found, which getRangeChgrFor treats as no match at all.
   */
  private ArrayList<RiChgr_StateRange> _rangeChgrs  = null; // only state ranges

  private RangeDialog   _rangeDialog = new RangeDialog(this);
  private LockstepDialog _lockstepDialog = null;

  private JPopupMenu    _popupMenu  = null;
  /**
   * The click point is mapped to a table row by getMouseClickRow; a right click sets it before the
   * popup opens, so menu items act on the row under the pointer.
   */
  private MouseEvent    _savMouseEvent = null; // last mouse click 

  // -----------------------------------------------------------------

  public PanelStatics(NodeMappings nodeMappings) {
    super(new BorderLayout());
    _scrollPane = new JScrollPane(_staticsTable);
    _scrollPane.setBorder(new TitledBorder("Statics"));
    super.add(_scrollPane, BorderLayout.CENTER);
    setName("States");
    setupPopupMenu();

    // Ranges are gathered over every category and every descendant, not only the STATIC nodes
    // shown in the table.
    _rangeChgrs = getRanges(nodeMappings);

    // The constructor needs no buttons back, so no list is built and the row height is left at 0.
    fillPanelFrom(nodeMappings, "STATIC", 0, false/*showOwner*/, false);

  } // ctor
  
  // ---------------------------------------------------------------------------------------
  protected ArrayList<ChgrButn> fillPanelFrom(NodeMappings nodeMappings, String category, int panelHt, boolean showOwner, boolean makeList) { 
    // this is the filtered nodemappings for our section. all in one. 
    ArrayList<ChgrButn> list = makeList ? new ArrayList<ChgrButn>() : null;
    // With makeList false the result is null; otherwise it holds every button made from the
    // category's trees in depth-first order, and is empty when the category is missing.
    ArrayList<OmapRitdbNode> nodeList = nodeMappings.get(category);

    if (nodeList != null) {
      for(OmapRitdbNode node : nodeList) {
        fillIt(node, panelHt, showOwner, list, false/*lockstep*/);
      }
      return list;
    } 
    return list;
  }

  // -----------------------------------------------------------------
  // typically will only have a single entry. except for lockstep.
  // start w/above entry and walk through children
  
  private void fillIt(OmapRitdbNode node, int panelHt, boolean showOwner, ArrayList<ChgrButn> list, boolean inLockstep) {
    if (node == null) { return;}
    // A node is taken when it lies inside a lockstep subtree, is typed STATIC or LOCKSTEP, or has
    // STATE or CONSTANT as its first value; a child with no type under a LOCKSTEP parent is still
    // shown.
    boolean includeThisOne = inLockstep ? true : false;

    String type = node.getValueAsString("type");
    if (type != null) {
      if (type.equalsIgnoreCase("STATIC")) {
        includeThisOne = true;
      }
      else if (type.equalsIgnoreCase("LOCKSTEP")) { // children are in lockstep too
        // Setting the flag here carries into the recursion below, so every descendant is included
        // and marked lockstep.
        inLockstep = true;
        includeThisOne = true;
      }
    }

    String firstItem = node.getValueAtAsString(0);
    if (firstItem != null) {
      if (firstItem.equalsIgnoreCase("STATE")) {
        includeThisOne = true;
      }
      else if (firstItem.equalsIgnoreCase("CONSTANT")) {
        includeThisOne = true;
      }
    }

    if (includeThisOne) {
      RiChgr chgr  = RiChgr.factory(node);
      if (inLockstep) {
        chgr.setLockstep(true);
      }
      // Group changers get no row of their own, but their children are still visited below.
      if (!(chgr instanceof RiChgr_Group)) {
        ChgrButn co = makePanelButn(chgr, panelHt, showOwner, false);
        if (co != null) {
          addComponentAndRegister(co); // to panel, and to global list.
          if (list != null) { list.add(co); }
        
        } else {
          // A failed button is only logged, and the walk goes on to the children.
          System.out.println("ERROR. Panel unable to create button for " + node);
        }
      }
    }

    List<OmapRitdbNode> kids = node.children();

    if (kids == null) { return; }
    for (OmapRitdbNode kid : kids) {
      fillIt(kid, panelHt, showOwner, list, inLockstep);
    }
  }

  // ---------------------------------------------------------------------------------------
  private ArrayList<RiChgr_StateRange> getRanges(HashMap<String, ArrayList<OmapRitdbNode>> nodeMappings) {
    // Every key of the mapping is visited, and each entry's whole subtree is searched.
    Iterator<String> iterKeys = nodeMappings.keySet().iterator();
    ArrayList<RiChgr_StateRange> ranges = new ArrayList<RiChgr_StateRange>();

    while(iterKeys.hasNext()) {
      String key = iterKeys.next();

      ArrayList<OmapRitdbNode> entries = nodeMappings.get(key);
      if (entries != null) {
        Iterator<OmapRitdbNode> iter = entries.iterator();
  
        while(iter.hasNext()) {
          fillRangesFrom(ranges, iter.next());
        }
      }
    }
    // An empty result becomes null so getRangeChgrFor can return at once.
    if (ranges.size() == 0) { ranges = null; }
    return ranges;
  }

  // -----------------------------------------------------------------
  private void fillRangesFrom(ArrayList<RiChgr_StateRange> ranges, OmapRitdbNode omNode) {
    // A changer is built for every node just to test its class; only state ranges are kept.
    RiChgr chgr  = RiChgr.factory(omNode);
    if (chgr instanceof RiChgr_StateRange) {
      ranges.add((RiChgr_StateRange)chgr);
    }
    List<OmapRitdbNode> kids = omNode.children();

    if (kids == null) { return; }
    for (OmapRitdbNode kid : kids) {
      fillRangesFrom(ranges, kid);
    }
  }

  // ---------------------------------------------------------------------------------------

  public RiChgr_StateRange getRangeChgrFor(String name, String value) {
    // Linear search where the first range whose name equals either argument wins; with ranges
    // named A and B, the call ("x", "B") returns B.
    if (_rangeChgrs == null) { return null; }
    Iterator<RiChgr_StateRange> iterator = _rangeChgrs.iterator();
    while(iterator.hasNext()) {
      RiChgr_StateRange rc = iterator.next();
      String nm = rc.getTheName();
      if (nm != null) {
        if (nm.equals(name) || nm.equals(value)) {
          return rc;
        }
      }
    }
    return null;
  }

  // ---------------------------------------------------------------------------------------
  
  public void setSelfAsAutopasteTarget() { // called from parent container
    if (_staticsTable != null) {
      _staticsTable.setSelfAsAutopasteTarget();
    }
  }

  // ---------------------------------------------------------------------------------------

  private void setupPopupMenu() {
    // A right click opens the menu; a left click only records where the click was.
    MouseListener mouseListener = new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        int butn = e.getButton();

        if (butn == MouseEvent.BUTTON3) { // right
          mouseRightClick(e);
        } else if (butn == MouseEvent.BUTTON1) { // left 
          mouseLeftClick(e);
        }
      }
    };

    addMouseListener(mouseListener);
    // The table gets the same listener, so clicks on its rows are recorded too.
    _staticsTable.addMouseListener(mouseListener);

    _popupMenu = new JPopupMenu("Menu");
    // This goes through the overridden add below, so the popup is handed to the table's addIt
    // rather than to the panel's layout.
    add(_popupMenu);
    JMenuItem menuCut    = new JMenuItem("Cut");
    JMenuItem menuCopy   = new JMenuItem("Copy");
    JMenuItem menuPaste  = new JMenuItem("Paste");
    JMenuItem menuDelete = new JMenuItem("Delete");
    JMenuItem menuRange  = new JMenuItem("Range");
    JMenuItem menuLockstep  = new JMenuItem("Lockstep");

    menuCut.setToolTipText("Cut");
    menuCopy.setToolTipText("Copy");
    menuPaste.setToolTipText("Paste");
    menuDelete.setToolTipText("Delete");
    menuRange.setToolTipText("Range");
    menuLockstep.setToolTipText("Lockstep");
    
    _popupMenu.add(menuCut);
    _popupMenu.add(menuCopy);
    _popupMenu.add(menuPaste);
    _popupMenu.add(menuDelete);
    _popupMenu.add(menuRange);
    _popupMenu.add(menuLockstep);

    menuCut.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doCut();
      }
    });
    menuCopy.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doCopyToClipboard();
      }
    });
    menuPaste.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Pastes at the inherited _pasteLoc point, skipping the pasteAllowedFor check that
        // autopaste makes.
        doPasteFromClipboard(_pasteLoc);
      }
    });
    menuDelete.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doDelete();
      }
    });
    menuRange.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showRangeChangerDialog();
      }
    });
    menuLockstep.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showLockstepDialog();
      }
    });
  } // setupPopupMenu()

  // ---------------------------------------------------------------------------------------

  private void mouseRightClick(MouseEvent e) {
    _savMouseEvent = e;
    // The menu opens at the click point, relative to whichever component was clicked.
    _popupMenu.show(e.getComponent(), e.getX(), e.getY());
  }

  private void mouseLeftClick(MouseEvent e) {
    _savMouseEvent = e;
  }

  // ---------------------------------------------------------------------
  public Component add(Component co) {
    // Overrides Container.add so components go into the table; the constructor uses super.add to
    // place the scroll pane itself.
    _staticsTable.addIt(co);
    return co;
  }

  // -----------------------------------------------------------------
  public void doCopyToClipboard() { // selected row, else row of last click
    // The selected row comes first, then the row of the last click; when both are -1 nothing is
    // copied.
    int row = _staticsTable.getSelectedRow();
    if (row < 0) {
      row = getMouseClickRow();
      if (row < 0) { return; }
    }
    StaticsTableModel tableModel = _staticsTable.getTableModel();
    RiChgr chgr = tableModel.getCachedChanger(row);
    if (chgr != null) {
      CffReflection.copyToClipboard(chgr, this);
    }
  }

  public void doCut() { // only the row that is copied is deleted
    int row = _staticsTable.getSelectedRow();
    // Narrows a multi-row selection to its first row, so doDelete removes only the row that was
    // copied.
    if (row >= 0) { _staticsTable.setRowSelectionInterval(row, row); }
    doCopyToClipboard();
    doDelete();
  }


  // -----------------------------------------------------------------
  
  public void doDelete() {
    int[] rows = _staticsTable.getSelectedRows();
    int i,len = rows == null ? 0 : rows.length;

    // Unlike copy, several selected rows are deleted together here.
    if (len == 0) { // none was selected. do the row of the last click
      int clickRow = getMouseClickRow();
      if (clickRow < 0) { return; }
      rows = new int[]{clickRow};
      len = 1;
    }
    StaticsTableModel tableModel = _staticsTable.getTableModel();
  
    // Rows go from the last index down, so a removal never shifts rows still to be removed; rows
    // {2, 5} remove 5 and then 2.
    for(i=len-1; i>=0; i--) {
      // The changer is handed on before its row is removed, since the cached changer is looked up
      // by row index.
      PanelStructdTestPane.handOn(this, tableModel.getCachedChanger(rows[i]), false);
      tableModel.removeRow(rows[i], true/*delete*/);
    }
  }

  // -----------------------------------------------------------------

  public Object doPasteFromClipboard() { // autopaste
    // Autopaste returns null when the first clipboard line is refused.
    if (!pasteAllowedFor(CffReflection.getFirstLineFromClipboard())) { return null; }
    return _staticsTable.doPasteFromClipboard();
  }

  public Object doPasteFromClipboard(java.awt.Point loc) {  // to particular point 
    return _staticsTable.doPasteFromClipboard(loc);
  }

  // -----------------------------------------------------------------
  private int getMouseClickRow() {
    if (_savMouseEvent == null) { return -1; } // no click yet
    Point p = _savMouseEvent.getPoint();
    if (p != null) {
      // rowAtPoint gives -1 for a point below the last row; the point is in the clicked
      // component's coordinates.
      return _staticsTable.rowAtPoint(p);
    }
    return -1;
  }

  // -----------------------------------------------------------------
  
  public void showRangeChangerDialog() {
    // Unlike copy and delete, the clicked row takes precedence over the selection here.
    int selRow = getMouseClickRow();
    if (selRow < 0) { selRow = _staticsTable.getSelectedRow(); }
    if (selRow < 0) { return; }

    StaticsTableModel tableModel = _staticsTable.getTableModel();
    RiChgr_StateRange rc = tableModel.getRangeEntry(selRow);

    _rangeDialog.setFrom(rc);
    _rangeDialog.setVisible(true);
    // The result is read straight after setVisible, so the dialog must be closed by then.
    if (_rangeDialog.isCancelled()) { return; }

    RiChgr_StateRange rcNew = _rangeDialog.getRangeChanger();
    // The entry is replaced only when the dialog hands back a different object than the one it was
    // given.
    if (rcNew != rc) {
      tableModel.replaceRangeEntry(selRow, rcNew);
    }
  }

  // -----------------------------------------------------------------
  public void showLockstepDialog() {
    boolean firstTime = false;
    // The dialog is made once and reused, refreshed from the table model and repacked each time,
    // but centred on the panel only on first use so a moved dialog keeps its place.
    if (_lockstepDialog == null) {
      _lockstepDialog = new LockstepDialog(this, _staticsTable.getTableModel());
      firstTime = true;
    }
    _lockstepDialog.updateFromParent();
    _lockstepDialog.validate();
    _lockstepDialog.pack();
    if (firstTime) {
      _lockstepDialog.setLocationRelativeTo(this);
    }
    _lockstepDialog.setVisible(true);
  }

} // class PanelStatics
