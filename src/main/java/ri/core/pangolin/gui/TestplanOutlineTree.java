/*
 * Shows a Testplan_ model as a tree and mirrors the selected or expanded path into a DisplayPanel
 * that this tree creates and owns; callers place that panel through getDisplayPanel. Until
 * setTestplan is called, the tree holds a placeholder root, so getTestplan returns null. Selection
 * and expansion both go through showInDisplayPanel, which ignores a null path and casts the model
 * to Testplan_.
 */
package ri.core.pangolin.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ri.core.panel.Emit;
import ri.core.pangolin.model.Testplan_;
import ri.core.pangolin.model.TpSectionEntry_;
import ri.core.pangolin.model.TpSection_;

public class TestplanOutlineTree
extends JTree
{
	/**
	 * Created once in the constructor and kept across setTestplan calls; it starts out blank.
	 */
	private DisplayPanel _displayPanel = null;  
	//--------------------------------------------------------------------------------------------------
	public TestplanOutlineTree() {
		super( new DefaultMutableTreeNode( "empty"));

		addMouseListener( mouseListener);
		
		addTreeSelectionListener( new TreeSelectionListener() {
			public void valueChanged( TreeSelectionEvent tse) {
				// Any exception raised while showing the path is logged and its stack trace
				// printed here, instead of propagating out of the listener.
				try {
					showInDisplayPanel( tse.getPath());
				} catch( Exception ex) {
					Emit.err( "TreeSelectionListener.valueChanged(): " + ex);
					ex.printStackTrace();
				}
			}
		});
		
		addTreeExpansionListener( new TreeExpansionListener() {
			
			@Override
			public void treeExpanded( TreeExpansionEvent tev) {
				try {
					// Expanding a node shows its path even when the node is not selected, so the
					// display follows the last expanded node until the selection changes.
					// Collapsing leaves the display as it is.
					showInDisplayPanel( tev.getPath());
				} catch( Exception ex) {
					Emit.err( "TreeSelectionListener.valueChanged(): " + ex);
					ex.printStackTrace();
				}
				
			}
			
			@Override
			public void treeCollapsed( TreeExpansionEvent tev) {
				
			}
		});

		_displayPanel = new DisplayPanel();
		_displayPanel.showThisOne( null, null);
	}
	//--------------------------------------------------------------------------------------------------
	public void setTestplan( Testplan_ testplan){
		// Testplan_ must be a TreeModel, because it is installed directly as the tree's model.
		super.setModel( testplan);
		_displayPanel.showThisOne( null, null);	// setModel's cleared selection showed the old plan's panel
	}
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	MouseListener mouseListener = new MouseAdapter() {
		public void mouseClicked( MouseEvent e) {
			int clickCnt = e.getClickCount();
			// Only double-clicks are inspected; a click outside any row gives a null path and
			// returns.
			if( clickCnt  == 2){
				TreePath tp = getPathForLocation( e.getX(), e.getY());
				if( tp == null){
					return;
				}
				Object comp = tp.getLastPathComponent();
				if( comp instanceof TpSectionEntry_){
					TpSectionEntry_ lastPathComponent = (TpSectionEntry_) tp.getLastPathComponent();
				} else if( comp instanceof TpSection_){
					TpSection_ lastPathComponent = (TpSection_) tp.getLastPathComponent();
				} else if( comp instanceof Testplan_){
					Testplan_ lastPathComponent = (Testplan_) tp.getLastPathComponent();
				} else {
					System.out.println( "TREE: clicked on unknown type [" + comp.getClass().getName() + "]");
				}
			}
		}
	};
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	public DisplayPanel getDisplayPanel(){
		return _displayPanel;
	}
	//--------------------------------------------------------------------------------------------------
	// pull the Model from the tree's value
	//--------------------------------------------------------------------------------------------------
	public Testplan_ getTestplan() {
		// Returns null while the constructor's placeholder model, or any other non-Testplan_
		// model, is installed.
		TreeModel treeModel = getModel();
		if( treeModel instanceof Testplan_){
			return (Testplan_) treeModel;
		}
		return null;
	}
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	public void rescanTree(){
		// Shows the current selection again, for example after the plan's content has changed.
		// With nothing selected, the display panel is left unchanged.
		TreePath tp = getSelectionPath();
		showInDisplayPanel( tp);
	}
	//--------------------------------------------------------------------------------------------------
	private void showInDisplayPanel( TreePath treepath) {
		if( treepath == null){
			return;
		}
		// Unlike getTestplan, this cast is unchecked, so a non-null path combined with a
		// non-Testplan_ model throws ClassCastException.
		Testplan_ testplan = (Testplan_) getModel();

		_displayPanel.showThisOne( treepath, testplan);
	}
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
}
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
