/*
 * Stacks the statics panel above a scrollable sequential-math panel in a vertical split, both
 * built from one NodeMappings over the section entry's top-level entries. The constructor clears
 * the TagFactory, builds both panels, then sets the divider. Gaining focus makes both child panels
 * autopaste targets, and the static handOn lets a child panel find this pane up the component tree
 * to forward added or deleted changers to its section entry.
 */
package ri.core.pangolin.gui;

import java.awt.Component;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import ri.core.pangolin.SETTINGS;
import ri.core.pangolin.arrange.AlgoType;
import ri.core.pangolin.model.NodeMappings;
import ri.core.pangolin.model.RiChgr;
import ri.core.pangolin.model.TagFactory;
import ri.core.pangolin.model.TpItem_;
import ri.core.pangolin.model.TpSectionEntry_;
import ri.core.ritdb.OmapRitdbNode;

public class PanelStructdTestPane extends JSplitPane {
  private PanelStatics           _statics ;
  private PanelSeqMath           _pnlSeqMath;
  private JScrollPane            _spaneSeqMath;
  private TpSectionEntry_        _secEntry;

  // ---------------------------------------------------------------------------------------

  public PanelStructdTestPane(TpItem_ tpi) {
    super(JSplitPane.VERTICAL_SPLIT);
    // Cleared before initFrom builds the panels.
    TagFactory.instance().clear();
    initFrom(tpi);
    setDividers();
  } // ctor

  // -----------------------------------------------------------------

  private void initFrom(TpItem_ tpi) {
    TpSectionEntry_ secEntry = _secEntry = tpi.getTestplanPanel();
    // A null section entry gives NodeMappings a null list and leaves the math panel height at 0.
    ArrayList<OmapRitdbNode> topEntries = secEntry == null ? null : secEntry.getTopLevelEntries();
    NodeMappings nodeMappings = new NodeMappings(topEntries);

    // statics at the top, sequential math at the bottom
    int panelHt = 0;
    if (secEntry != null) {
      panelHt = secEntry.getSectionEntrySize().height;
    }

    _statics    = new PanelStatics(nodeMappings);

    _pnlSeqMath = new PanelSeqMath(nodeMappings, panelHt);
    _spaneSeqMath = new JScrollPane(_pnlSeqMath);

    _spaneSeqMath.getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener()
    {
        public void adjustmentValueChanged(AdjustmentEvent e) {
          // The math panel is invalidated and the whole pane repainted on each horizontal scroll.
          _pnlSeqMath.invalidate(); // for scrollbar
          PanelStructdTestPane.this.repaint();
        }
    });

    // ---------------

    this.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) {
        PanelStructdTestPane.this.setSelfAsAutopasteTarget();
      }
    });

    if (SETTINGS.ALL_IN_MATH_PANEL) { // statics panel hidden; only the math panel is shown
      _statics.setVisible(false);
      add(_spaneSeqMath);
    } else {
      add(_statics);
      add(_spaneSeqMath);
      // Only the two-panel layout gets the one-touch arrows and a 6-pixel divider.
      setOneTouchExpandable(true);
      setDividerSize(6);
    }
  }

  // ---------------------------------------------------------------------------------------
  public void reLayout(AlgoType algoType) {
    _pnlSeqMath.reLayout(algoType);
  }

  // ---------------------------------------------------------------------------------------
  public void stopLayout() {
    _pnlSeqMath.stopLayout();
  }

  /** Hands a changer pasted into (add) or deleted from a panel under co on to the section entry shown. */
  static void handOn(Component co, RiChgr chgr, boolean add) {
    // A component outside any PanelStructdTestPane gives null, and nothing is handed on; a null
    // changer is ignored too.
    PanelStructdTestPane pane = (PanelStructdTestPane) SwingUtilities.getAncestorOfClass(PanelStructdTestPane.class, co);
    if (pane != null && pane._secEntry != null && chgr != null) {
      pane._secEntry.handOn(chgr, add);
    }
  }

  // -----------------------------------------------------------------
  
  public void setSelfAsAutopasteTarget() { // called from parent container
    if (_statics != null) {
      _statics.setSelfAsAutopasteTarget();
    }
    if (_pnlSeqMath != null) {
      _pnlSeqMath.setSelfAsAutopasteTarget();
    }
  }

  // --------------------------------------------------
  public void setDividers() {
    // Called from the constructor and again from setVisible, so each show resets the top area to
    // 130 pixels.
    setDividerLocation(130);
  }

  public void setVisible(boolean b) {
    super.setVisible(b);
    setDividers();
  }

} // class PanelStructdTestPane
