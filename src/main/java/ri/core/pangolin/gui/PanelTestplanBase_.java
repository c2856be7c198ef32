/*
 * Base panel for testplan displays that turns mouse clicks into editing commands on its child
 * buttons. Left and right clicks both make the panel the auto-paste target. A right click also
 * records the click point and shows a popup menu, built once, whose items call cut, copy, paste,
 * delete and reLayout. Children added through addComponentAndRegister share one drag listener.
 * Selection is found by scanning the panel's direct children for focus or RiSelectable.isSelected,
 * while the input and output lists walk each button's child tree recursively.
 */
package ri.core.pangolin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import ri.core.cff.CffReflection;
import ri.core.panel.Emit;
import ri.core.panel.copypaste.AutoPaster;
import ri.core.panel.copypaste.PasteFromClipboard;
import ri.core.panel.copypaste.RiSelectable;
import ri.core.pangolin.arrange.AlgoType;
import ri.core.pangolin.editor.DragMouseListener;
import ri.core.pangolin.model.NodeMappings;
import ri.core.pangolin.model.RiChgr;
import ri.core.ritdb.OmapRitdbNode;

public abstract class PanelTestplanBase_ extends JPanel implements ClipboardOwner, PasteFromClipboard {
	/**
	 * Set on each right click; the Paste menu item later moves the pasted button to this point, so
	 * it lands where the menu was opened.
	 */
	protected Point _pasteLoc = null;
	/**
	 * Null lets pasteAllowedFor accept any class name; otherwise the clipboard's first line must
	 * equal one entry exactly.
	 */
	protected String[] _allowedPasteClassNames = null;		
		
	/**
	 * One listener instance is shared for clicks and motion by every component added through
	 * addComponentAndRegister.
	 */
	private DragMouseListener _mouseDragListener = new DragMouseListener(this);
	private JPopupMenu _popupMenu = null;
	
	public PanelTestplanBase_(LayoutManager layout) {
		super(layout);
		initPanel();
	}//constructor
	 
	private void initPanel() {
		setBackground(Color.white);
		
		addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent e ) {
				// Only buttons 1 and 3 are handled and middle clicks are ignored; subclasses
				// change behaviour by overriding the two do* methods.
				int butn = e.getButton();
				if (butn==MouseEvent.BUTTON1)
					doMouseLeftClick( e );
				else if (butn==MouseEvent.BUTTON3)
					doMouseRightClick( e );
			}//mouseClicked
		});
	}//initPanel
	
	protected void doMouseLeftClick( MouseEvent e ) {
		setSelfAsAutopasteTarget();
	}//doMouseLeftClick
	
	protected void doMouseRightClick( MouseEvent e ) {
		// Stored before the menu is shown so the Paste action, which runs later, uses this click
		// point rather than the point where the menu item was clicked.
		_pasteLoc = e.getPoint();
		setSelfAsAutopasteTarget();
		
		// The menu and its listeners are created on the first right click and reused afterwards,
		// so the panel holds a single popup.
		if (_popupMenu == null) {
			_popupMenu = new JPopupMenu("Menu");
			add(_popupMenu);
			
			JMenuItem menuCut    = new JMenuItem("Cut");
			JMenuItem menuCopy   = new JMenuItem("Copy");
			JMenuItem menuPaste  = new JMenuItem("Paste");
			JMenuItem menuDelete = new JMenuItem("Delete");
			JMenuItem menuExpand = new JMenuItem("Expand");
			JMenuItem menuFit    = new JMenuItem("Fit");
			JMenuItem menuLayout = new JMenuItem("Arrange");
			
			menuCut.setToolTipText("Cut selected");
			menuCopy.setToolTipText("Copy selected");
			menuPaste.setToolTipText("Paste");
			menuDelete.setToolTipText("Delete selected");
			menuExpand.setToolTipText("Expand component positions to eliminate overlaps");
			menuFit.setToolTipText("Shrink or expand component positions without rearranging");
			menuLayout.setToolTipText("Rearrange components in panel");
			
			_popupMenu.add(menuCut);
			_popupMenu.add(menuCopy);
			_popupMenu.add(menuPaste);
			_popupMenu.add(menuDelete);
			_popupMenu.add(menuExpand);
			_popupMenu.add(menuFit);
			_popupMenu.add(menuLayout);
			
			menuCut.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					doCut();
				}
			});
			
			menuCopy.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					doCopyToClipboard();
				}
			});
			
			menuPaste.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					doPasteFromClipboard( _pasteLoc );
				}
			});
			
			menuDelete.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					doDelete();
				}
			});
			
			menuExpand.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					// The three layout items only pass an AlgoType to reLayout, which does nothing
					// here unless a subclass overrides it.
					reLayout( AlgoType.EXPAND );
				}
			});
			
			menuFit.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					reLayout( AlgoType.FIT );
				}
			});
			
			menuLayout.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					reLayout( AlgoType.ARRANGE1);
				}
			});
		}//null popupMenu: first time thru
		
		_popupMenu.show( e.getComponent(), e.getX(), e.getY() );		
	}//doMouseRightClick
	
	
	protected void reLayout( AlgoType algoType ) {
		//implement in child
	}//reLayout
	
	/**
	 * Buttons made by fillPanelFrom and by paste come through here so they can be dragged; a child
	 * added with plain add gets no drag listener.
	 */
	public void addComponentAndRegister( Component co ) {
		add( co );
		co.addMouseListener( _mouseDragListener );
		co.addMouseMotionListener( _mouseDragListener );
	}//addComponentAndRegister

	public void setSelfAsAutopasteTarget() {
		AutoPaster.instance().setTarget( this );
	}//setSelfAsAutopasteTarget
	
	public void doCopyToClipboard() {
		// Only one item is copied: a focused child wins, else the first selected RiSelectable in
		// component order.
		Object ob = getCurrentlySelectedItem();
		if (ob==null)
			return;
		
		String stringified = null;
		RiChgr chgrModel = null;
		
		// A RiChgr or a ChgrButnBase_ is serialized through its model; any other selected
		// component is not copied and nothing is printed.
		if (ob instanceof RiChgr) 
			chgrModel = (RiChgr)ob;
		else if (ob instanceof ChgrButnBase_) 
			chgrModel =((ChgrButnBase_)ob).getChangerModel();
		
		if (chgrModel !=null)
			stringified = CffReflection.copyToClipboard( chgrModel, this );
		
		if (stringified != null) 
			System.out.println("Panel copied to clipboard: [" + stringified + "]");
	}//doCopyToClipboard
	
	public void doCut() {
		// The selection is captured before copying; only a ChgrButn is then deleted, so any other
		// selected component is copied but left in place.
		Component co = getCurrentlySelectedItem();
		doCopyToClipboard();
		if (co instanceof ChgrButn)
			((ChgrButn)co).doDelete();
	}//doCut
	
	/**
	 * Each selected button deletes itself, as its own Delete does.
	 */
	public void doDelete() {
		Component[] selecteds = getCurrentlySelectedItems();
		int len = selecteds==null? 0 : selecteds.length;
		// The selection is a snapshot array, so buttons removing themselves during the loop do not
		// disturb the iteration.
		for (int i=0; i<len; i++)
			((ChgrButn)selecteds[i]).doDelete();
	}//doDelete
	
	
	public Object doPasteFromClipboard() {
		// The clipboard's first line is checked as a class name before any object is built; a null
		// line rejects the paste.
		if ( ! pasteAllowedFor( CffReflection.getFirstLineFromClipboard())) 
			return null;
		
		try {	
			Object ob = CffReflection.createFromClipboard();
			if (ob instanceof RiChgr) {
				RiChgr chgrModel = (RiChgr)ob;
				PanelStructdTestPane.handOn(this, chgrModel, true);
				// Pasted buttons get height 0, a shown owner and non-sequential layout, unlike
				// fillPanelFrom, which passes the caller's height and the panel's layout choice.
				ChgrButn co = makePanelButn(chgrModel, 0, true, false);
				addComponentAndRegister(co);

				// Invalidate then validate makes the layout include the new child, and repaint
				// draws it.
				invalidate();
				validate();
				repaint();
				return co;
			}
		} catch (Exception e) {
			// Any failure while building or adding is reported and null is returned, the same
			// result as a rejected paste.
			Emit.out("Error pasting Object from clipboard: " + e);
		}//catch
		return null;
	}//doPasteFromClipboard
		
	public Object doPasteFromClipboard(Point loc) {
		Object ob = doPasteFromClipboard();
		// The location is applied after adding, overriding where the layout placed the button; a
		// null loc keeps that position.
		if (loc!=null) {
			if (ob instanceof Component) 
				((Component)ob).setLocation(loc);
		}
		return ob;
	}//doPasteFromClipboard
	
	
	protected ArrayList<ChgrButn> fillPanelFrom(NodeMappings nodeMappings, String category, int panelHt, boolean showOwner, boolean makeList) {
		// A category missing from the mappings returns null before any button is made.
		ArrayList<OmapRitdbNode> catEntries = nodeMappings.get(category);
		if (catEntries==null)
			return null;
				
		// With makeList false the buttons are still added to the panel, but null is returned.
		ArrayList<ChgrButn> list = makeList? new ArrayList<ChgrButn>() : null;
		RiChgr chgr;
		
		for (Iterator<OmapRitdbNode> iter = catEntries.iterator(); iter.hasNext();) {
			OmapRitdbNode node = iter.next();
			chgr = RiChgr.factory(node);
			
			// Buttons get the sequential layout flag only when this panel is a PanelSequentials.
			boolean useSeqLayout = (this instanceof PanelSequentials); 
			
			ChgrButn co = makePanelButn(chgr, panelHt, showOwner, useSeqLayout);
			// A null button, which makePanelButn returns for a null model, skips that node with a
			// message instead of ending the fill.
			if (co==null) {
				System.out.println("ERROR. Panel unable to create button for " + node);
				continue;
			}
			addComponentAndRegister(co);
			if (makeList)
				list.add(co);
		}//for
		return list;
	}//fillPanelFrom

	
	protected ChgrButn makePanelButn(RiChgr chgr, int panelHt, boolean showOwner, boolean useSeqLayout) {
		if (chgr==null)
			return null;
		return new ChgrButn(this, chgr, panelHt, showOwner, useSeqLayout);
	}//makePanelButn
	
	/**
	 * Only ChgrButn direct children start a walk; nested buttons are reached through
	 * getButnChildren, not through the panel.
	 */
	public ArrayList<ChgrButnInput> getChgrButnInputs() {
		ArrayList<ChgrButnInput> results = new ArrayList<ChgrButnInput>();
		Component[] coa = getComponents();
		int cnt = coa==null? 0 : coa.length;
		for (int i=0; i<cnt; i++) {
			if (coa[i] instanceof ChgrButn)
				populateInputsList(results, (ChgrButn)coa[i] /*startButn*/);
		}//ea component
		return results;
	}//getChgrButnInputs
	
	public ArrayList<ChgrButnOutput> getChgrButnOutputs() {
		ArrayList<ChgrButnOutput> results = new ArrayList<ChgrButnOutput>();
		Component[] coa = getComponents();
		int cnt = coa==null? 0 : coa.length;
		for (int i=0; i<cnt; i++) {
			if (coa[i] instanceof ChgrButn)
				populateOutputsList(results, (ChgrButn)coa[i] /*startButn*/);
		}//ea component
		return results;
	}//getChgrButnOutputs

	//recursive
	private void populateInputsList(ArrayList<ChgrButnInput> list, ChgrButn cButn) {
		ArrayList<ChgrButnInput> inputs =  cButn.getChgrButnInputs(false);
		if (inputs != null)
			list.addAll( inputs );
		
		ArrayList<ChgrButn> kids = cButn.getButnChildren();
		// The loop needs a non-null children list, so a leaf button must return an empty list.
		for (ChgrButn butn : kids) 
			populateInputsList(list, butn);
	}//populateInputsList
	
	//recursive
	private void populateOutputsList(ArrayList<ChgrButnOutput> list, ChgrButn cButn) {
		ChgrButnOutput cbo =  cButn.getChgrButnOutput();
		if (cbo != null)
			list.add( cbo );
		
		ArrayList<ChgrButn> kids = cButn.getButnChildren();
		for (ChgrButn butn : kids) 
			populateOutputsList(list, butn);
	}//populateOutputsList
	
	/**
	 * Focus outranks selection: a focused child is returned even when another child is selected,
	 * and null comes back when neither exists.
	 */
	protected Component getCurrentlySelectedItem() {
		Component[] coa = getComponents();
		int len = coa==null? 0 : coa.length;
		for (int i=0; i<len; i++) {
			if (coa[i].hasFocus())
				return coa[i];
		}
		
		for (int i=0; i<len; i++) {
			if (coa[i]instanceof RiSelectable) {
				RiSelectable sel = (RiSelectable)coa[i];
				if (sel.isSelected())
					return coa[i];
			}
		}
		return null;
	}//getCurrentlySelectedItem
	
	/**
	 * The first pass counts selected items so the array is sized exactly and the second fills it,
	 * e.g. 5 children with 2 selected give a length-2 array; none selected returns null, which
	 * doDelete treats as zero.
	 */
	private Component[] getCurrentlySelectedItems() {
		Component[] coa = getComponents();
		
		int len = coa==null? 0 : coa.length;
		int selCnt = 0;
		for (int i=0; i<len; i++) {
			if (coa[i]instanceof RiSelectable) {
				RiSelectable sel = (RiSelectable)coa[i];
				if (sel.isSelected())
					selCnt++;
			}
		}//count selecteds
		
		if (selCnt == 0)
			return null;
		
		Component[] selecteds = new Component[selCnt];
		int j=0;
		for (int i=0; i<len; i++) {
			if (coa[i] instanceof RiSelectable) {
				RiSelectable sel = (RiSelectable)coa[i];
				if (sel.isSelected()) 
					selecteds[j++] = coa[i];
			}
		}
		
		return selecteds;
	}//getCurrentlySelectedItems
	
	public Point getPasteLoc() {
		return _pasteLoc;
	}//getPasteLoc
	
	//ClipboardOwner
	public void lostOwnership( Clipboard clip, Transferable contents ) {
	}//lostOwnership
	
	/**
	 * Example: with allowed names {"A","B"} a first line "B" passes and "C" fails; with the array
	 * null every non-null line passes.
	 */
	protected boolean pasteAllowedFor( String aClassName ) {
		if (aClassName==null)
			return false;
		
		if (_allowedPasteClassNames == null)
			return true;
		
		int len = _allowedPasteClassNames.length;
		for (int i=0; i<len; i++) {
			if (aClassName.equals(_allowedPasteClassNames[i]))
				return true;
		}
		return false;
	}//pasteAllowedFor

}//end class PanelTestplanBase_
