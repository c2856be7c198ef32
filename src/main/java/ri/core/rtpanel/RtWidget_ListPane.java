package ri.core.rtpanel;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ri.core.container.RiListModel;
import ri.core.panel.Emit;
import ri.core.util.ClipboardUtil;
import ri.core.util.RiString;

public class RtWidget_ListPane extends RtWidget_ {

  /**
   * Index the list returns to when a change is vetoed; it starts at 0.
   */
  private int _lastSelectionIndex = 0;
  private boolean _reverting = false;
  private boolean _ignoreSelectionEvents = false;

  // Context Menu IDs
  static final int _contextMenu_Undo = 1000;
  static final int _contextMenu_Copy = 1002;
  static final int _contextMenu_Delete = 1004;
  static final int _contextMenu_SelectAll = 1005;

  //--------------------------------------------------------------------------------
  // Construction
  //--------------------------------------------------------------------------------

  protected RtWidget_ListPane(RtPanel rtPanel) {

    super(rtPanel, "ListPane");

    RiListModel<Object> model = new RiListModel<Object>();
    JList jlist = new JList(model);

    jlist.setAutoscrolls(true);
    jlist.setCellRenderer(new RtList_CellRenderer());
    jlist.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    jlist.addListSelectionListener(new ListSelectionListener() {
        @Override
      public void valueChanged(ListSelectionEvent e) {
        JList thejlist = (JList)e.getSource();
        int ndx = thejlist.getSelectedIndex();

        if (_ignoreSelectionEvents) return;
        if (e.getValueIsAdjusting()) return;
        // Setting the index below fires this listener again synchronously, and _reverting makes
        // that nested call return at once; the flag is cleared again afterwards in case no event
        // fired, as when that index was already selected.
        if (_reverting) { _reverting = false; return; }

        if (_rtPanel.checkForModifications()) { 
          // revert selection to the last one that was not a "revert"
          _reverting = true;
          thejlist.ensureIndexIsVisible(_lastSelectionIndex);
          thejlist.setSelectedIndex(_lastSelectionIndex);
          _reverting = false;
        } else {
          // keep this selection and move on
          _lastSelectionIndex = ndx;
          thejlist.ensureIndexIsVisible(ndx);
          // Only the first selected value is reported, even when several rows are selected; items
          // are RiString as doFillList creates them.
          RiString selected = (RiString)thejlist.getSelectedValue();
          if (selected != null) {
            _rtPanel.emitSmForSelectionEvent(RtWidget_ListPane.this, selected);
          }
        }
      }
	});

    setGuiComponent(jlist);

    // Allows for scrollbars
    _scrollPane = new JScrollPane(jlist);
  }

  //--------------------------------------------------------------------------------
  // Methods.
  //--------------------------------------------------------------------------------

  public void doContextMenuAction_Copy() {

    JList list = getMyJlist();
    Object[] objs = list.getSelectedValues();

    int objCount = (objs == null) ? 0 : objs.length;
    if (objCount == 0) return;

    String toPaste;

    // Several values are joined by newlines with none after the last, so "a","b","c" become
    // "a\nb\nc"; RiString items use emitSelfAsString and others use toString.
    if (objCount != 1) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < objCount; i++) {
        if (objs[i] instanceof RiString) {
          sb.append(((RiString) objs[i]).emitSelfAsString());
        } else {
          sb.append(objs[i].toString());
        }
        if (i != objCount - 1) sb.append("\n");
      }
      toPaste = sb.toString();
    } else {
      if (objs[0] instanceof RiString) {
        toPaste = ((RiString) objs[0]).emitSelfAsString();
      } else {
        toPaste = objs[0].toString();
      }
    }

    ClipboardUtil.putToClipboard(toPaste);
  }

  JList getMyJlist() {
    return (JList) getGuiComponent();
  }

  public void doContextMenuAction_SelectAll() {
    JList jlist = getMyJlist();
    jlist.setSelectionInterval(0, jlist.getModel().getSize() - 1);
  }

  public void doContextMenuAction_Delete() {
    JList jlist = getMyJlist();
    RiListModel model = (RiListModel) jlist.getModel();
    model.clear(true);
  }

  @Override
  public Object getSelection() {
    JList jlist = getMyJlist();
    return jlist.getSelectedValue();
  }

  @Override
  public void handleMenuAction(RiString text, int tag) {

    switch (tag) {

    case _contextMenu_Undo:
      doWidgetUndo();
      break;

    case _contextMenu_Copy:
      doContextMenuAction_Copy();
      break;

    case _contextMenu_Delete:
      doContextMenuAction_Delete();
      break;

    case _contextMenu_SelectAll:
      doContextMenuAction_SelectAll();
      break;

    default:

      // Tags of 2000 and up go to the panel as actions of the menu widget; any other unknown tag,
      // such as 1001, is only logged.
      if (tag >= 2000) {
        _rtPanel.emitSmForMenuAction(_menuWidget, text, null);
      } else {
        Emit.out("Error: Unrecognized Context Menu action: " + text + " (" + tag + ")");
      }
    }
  }

  private void doFillList(String val, boolean doAppend, boolean doScrollToView) {
    JList jlist = getMyJlist();
    RiListModel<Object> model = (RiListModel) jlist.getModel();
    RiString[] items = RiString.getAsArray(val, '\u001E', -1);
    int len = (items == null) ? 0 : items.length;

    // Replacing clears the model first, so initialSz is 0 and the whole new list is reported as
    // added.
    if (!doAppend) model.clear(true);
    int initialSz = model.getSize();

    for (int i = 0; i < len; i++) {
      model.add(items[i], false);
    }

    int finalSz = model.getSize();
    // One notification covers everything added. For example, appending 3 items to 5 gives
    // initialSz 5 and finalSz 8, and the event covers rows 5 to 7.
    if (finalSz > initialSz) model.fireIntervalAdded(initialSz, finalSz - 1);

    // Appends scroll to the last row so the new items come into view.
    if (doScrollToView && finalSz > 0) {
      jlist.ensureIndexIsVisible(finalSz - 1);
    }
  }

  private void doSelectOn(RiString riString) {

    if (riString == null) return;

    // Rows match by tag alone, not by text; the first match wins, and no match leaves the
    // selection as it was.
    int matchTag = riString.getTag();
    JList jlist = getMyJlist();
    RiListModel<Object> model = (RiListModel) jlist.getModel();
    int len = model.getSize();

    for (int ndx = 0; ndx < len; ndx++) {
      RiString entry = (RiString) model.getElementAt(ndx);
      if (entry != null && entry.getTag() == matchTag) {
        jlist.ensureIndexIsVisible(ndx);
        jlist.setSelectedIndex(ndx);
        return;
      }
    }
  }

  @Override
  protected boolean parseSubMsg(String cmd, String val) {

    //--------------------------------------------------
    // "contents"
    //--------------------------------------------------

    if (cmd.equals("contents")) {
      // The selection is cleared while events are ignored, so neither the modification check nor a
      // selection report runs for rows that are being replaced.
      _ignoreSelectionEvents = true;
      JList jlist = getMyJlist();
      jlist.clearSelection();
      doFillList(val, false, false);
      resetScrollbars();
      _ignoreSelectionEvents = false;
      return true;
    }

    //--------------------------------------------------
    // "append"
    //--------------------------------------------------

    if (cmd.equals("append")) {
      // Unlike contents, appending leaves the selection and event handling untouched and scrolls
      // to the end.
      doFillList(val, true, true);
      return true;
    }

    //--------------------------------------------------
    // "clear"
    //--------------------------------------------------

    if (cmd.equals("clear")) {
      doContextMenuAction_Delete();
      return true;
    }

    //--------------------------------------------------
    // "selection"
    //--------------------------------------------------

    if (cmd.equals("selection")) {
      // Only the tag of the parsed value is used to find the row, and events are suppressed so
      // this selection is neither checked nor reported.
      _ignoreSelectionEvents = true;
      doSelectOn(new RiString(val));
      _ignoreSelectionEvents = false;
      return true;
    }

    //--------------------------------------------------
    // "enableevent"
    //--------------------------------------------------

    if (cmd.equals("enableevent")) {
      // Accepted and ignored, so it never reaches the base handler.
      return true;
    }

    return super.parseSubMsg(cmd, val);
  }

}
