/*
 * Builds a vertical column of button panels for one instrument and turns a left click on a button
 * into a clipboard copy of its changer model, optionally followed by an automatic paste. guiInit
 * first places a split pane with "Measures" above "States", then appends one titled panel per
 * instrument collection below it. Building relies on the shared _currentPanel field:
 * newButtonPanel sets it and addInNewButtonFrom adds into it, so a panel must be created before
 * its buttons are added. Each copy registers this panel as clipboard owner, so a later
 * lostOwnership clears the selection through the hidden button in the group.
 */
package ri.core.pangolin.gui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

import ri.core.cff.CffReflection;
import ri.core.cff.CffStreamOut;
import ri.core.panel.WrapLayout;
import ri.core.panel.copypaste.AutoPaster;
import ri.core.panel.copypaste.PasteFromClipboard;
import ri.core.pangolin.SETTINGS;
import ri.core.pangolin.model.RiChgr;
import ri.core.pangolin.model.RiInstrCollection;
import ri.core.pangolin.model.RiInstrument;

//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
public class TesterStatesPanel extends Box implements ClipboardOwner {
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------

	private ButtonGroup			_butnGroup;
	/**
	 * Never shown; selecting it makes the group deselect whichever visible button was selected.
	 */
	private JToggleButton	_butnInvisible		= new JToggleButton();
	private MouseListener		_butnMouseListener;
	private JSplitPane			_splitPane			= new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	/**
	 * The panel that addInNewButtonFrom adds buttons to. Each newButtonPanel call replaces it and
	 * clearEntries sets it to null, so adding a button before a panel exists throws.
	 */
	private JPanel					_currentPanel;
	private PasteFromClipboard	_pasteTo				= null;
	/**
	 * Asked on each click whether auto-paste is on.
	 */
	private TesterPanel		_parent;
	private boolean			_alreadySeen		= false;

	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	public TesterStatesPanel( TesterPanel parent, RiInstrument instr, ButtonGroup butnGroup){
		super(BoxLayout.Y_AXIS);
		_parent = parent;
		_butnGroup = butnGroup;
		guiInit( instr);
	}
	//--------------------------------------------------------------------------------------------------
	private void guiInit( RiInstrument instr){
		_butnMouseListener = new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only the primary mouse button triggers a copy; right and middle clicks are
				// ignored.
				if( e.getButton() != MouseEvent.BUTTON1){
					return;
				}
				doButnClickedAction( e);
			}
		};
		_butnInvisible.setVisible( false);
		_butnGroup.add( _butnInvisible);

		this.add( _splitPane);
		// The divider starts 100 pixels below the top, which gives the Measures pane that height.
		_splitPane.setDividerLocation(100);

		// With a null instrument the panel holds only the empty split pane.
		if( instr != null){
			populatefrom( instr);

			// JSplitPane puts the first added component in the top slot and the second in the
			// bottom one, so Measures ends up above States. newButtonPanel must run before
			// populatefrom so that the buttons land in this pane's panel.
			Component measuresPane = newButtonPanel( "Measures");
			populatefrom( instr, instr.getMeasures());
			_splitPane.add( measuresPane);

			Component statesPane = newButtonPanel( "States");
			populatefrom( instr, instr.getStates());
			_splitPane.add( statesPane);
		}
	}
	/**
	 * Remove the buttons from the button group.
	 * Remove all components from this panel.
	 */
	public void clearEntries(){
		//  Remove from button group
		Enumeration<AbstractButton> en = Collections.enumeration( Collections.list( _butnGroup.getElements()));
		// Iterates over a separate list built from the group, so removing buttons does not disturb
		// the iteration; the hidden button is removed as well.
		while( en.hasMoreElements()){
			_butnGroup.remove( en.nextElement());
		}
		//  Remove components from this panel
		_currentPanel = null;
		_pasteTo = null;
		int cnt = this.getComponentCount();
		// Removing from the highest index down keeps the remaining indices valid; with 3 children,
		// indices 2, 1 and 0 are removed in turn, the split pane included.
		for( int i = cnt-1; i >= 0; i--){
			this.remove( i);
		}
	}
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	
	
	//--------------------------------------------------------------------------------------------------
	private void doButnClickedAction( AWTEvent e){
		// Copy to clipboard
		String stringified = copyToClipboard( e.getSource());
		// The event source is the clicked button. An unrecognised source gives an empty string,
		// which is still printed.
		System.out.println( "Copied to clipboard: [" + stringified + "]");
		if( _parent.isAutoPaste()){
			// The paste target is fetched again on every click and kept in _pasteTo. When no
			// target is registered, nothing is pasted, but the copy has already happened.
			_pasteTo = AutoPaster.instance().getTarget();
			if( _pasteTo != null){
				_pasteTo.doPasteFromClipboard();
			}
		}
	}
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	private void populatefrom( RiInstrument owner, Map<String, ? extends RiChgr> collection){
		// A null map adds no buttons and leaves the panel created just before it empty.
		if( collection == null){
			return;
		}
		// Buttons appear in the map's value iteration order.
		Iterator<? extends RiChgr> it = collection.values().iterator();
		while( it.hasNext()){
			addInNewButtonFrom( it.next(), owner);
		}
	}
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	private void populatefrom( RiInstrument instr){
		if( instr == null){
			return;
		}
		// Each non-null collection gets its own titled panel, appended to this Box below the split
		// pane, and its buttons are added by index. A null collection is skipped and gets no
		// panel.
		int pnlCnt = instr.getPanelCnt();
		for( int i = 0; i < pnlCnt; i++){
			RiInstrCollection rip = instr.getPanel( i);
			if( rip == null){
				continue;
			}
			this.add( newButtonPanel( rip.getTitle()));
			int butnCnt = rip.getButnCnt();
			for( int j = 0; j < butnCnt; j++){
				addInNewButtonFrom( rip.getButn( j), instr);
			}
		}
	}
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	private Component newButtonPanel( String title){
		// Buttons wrap left-aligned with 3-pixel gaps. Callers must add the returned scroll pane
		// to a container, not _currentPanel itself.
		_currentPanel = new JPanel( new WrapLayout( WrapLayout.LEFT, 3, 3));
		_currentPanel.setBorder( new TitledBorder( title));

		return new JScrollPane( _currentPanel);
	}
	/**
	 * Adds a button for the given changer to the current panel.
	 * @param chgr
	 * @param owner 
	 */
	private void addInNewButtonFrom( RiChgr chgr, RiInstrument owner){
		if( chgr == null){
			return;
		}
		// The changer is given its owning instrument before any button is built from it.
		chgr.setRiInstrument( owner);
		// Only TesterChoiceButn buttons join the group, so only they take part in single selection
		// and in the deselection done by lostOwnership. ChgrButn buttons get only the click
		// listener.
		if( SETTINGS.USE_TESTER_BUTTONS){
			TesterChoiceButn tcButn = new TesterChoiceButn( chgr);
			tcButn.addMouseListener( _butnMouseListener);
			_butnGroup.add( tcButn);
			_currentPanel.add( tcButn);
		} else{
			ChgrButn cButn = new ChgrButn( null, chgr, 0, false /*showOwner*/, false /*useSeqLayout*/);
			cButn.addMouseListener( _butnMouseListener);
			_currentPanel.add( cButn);
		}
	}
	//--------------------------------------------------------------------------------------------------
	private String copyToClipboard( Object ob) {
		CffStreamOut cfs = null;
		// The checks run in this order: a source that itself implements CffStreamOut is serialized
		// directly; otherwise the changer model of a known button type is used.
		if( ob instanceof CffStreamOut){
			cfs = (CffStreamOut) ob;
		}  else if( ob instanceof ChgrButnBase_){
			cfs = ((ChgrButnBase_) ob).getChangerModel();
		}  else if( ob instanceof ChgrButn){
			cfs = ((ChgrButn) ob).getChangerModel();
		}
		String stringified = "";
		if( cfs != null){
			// Passing this panel as owner is what makes lostOwnership fire when another copy
			// replaces the clipboard content.
			stringified = CffReflection.copyToClipboard( cfs, this);
		}
		return stringified;
	}
	// Clipboard content replaced elsewhere: deselect all visible buttons
	@Override
	public void lostOwnership( Clipboard clip, Transferable contents) {
		_butnInvisible.setSelected( true);
	}
}
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
