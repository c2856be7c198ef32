/*
 * Shows one changer model as a Swing panel with a name label, an optional value label, input pads
 * on the west, an output pad on the east and nested child panels on the south. The constructor
 * picks the child layout, builds the widgets in guiInit, then calls initForModel. initForModel
 * places the panel, builds the children and refreshes the border, name, value and connection pads
 * from the model. Child panels are built by the same constructor, so the whole node subtree is
 * built at once. A left click toggles the selection colour, and a right click opens an action list
 * for editing, clipboard, delete and info dialogs. Fonts are static and shared, and are shrunk by
 * _fontsReduceBy points.
 */
package ri.core.pangolin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import ri.core.cff.CffReflection;
import ri.core.container.OrderedMapG;
import ri.core.panel.ActionList;
import ri.core.panel.ActionListListener;
import ri.core.panel.MultiBorder;
import ri.core.panel.PanelUtil;
import ri.core.panel.RiMessageDialog;
import ri.core.panel.copypaste.RiSelectable;
import ri.core.pangolin.SETTINGS;
import ri.core.pangolin.editor.DragMouseListener;
import ri.core.pangolin.editor.EditrFactry;
import ri.core.pangolin.editor.Editr_;
import ri.core.pangolin.layout.SequentialsLayout;
import ri.core.pangolin.layout.TestplanLayout;
import ri.core.pangolin.model.PangoTester;
import ri.core.pangolin.model.RiChgr;
import ri.core.pangolin.model.RiInstrument;
import ri.core.ritdb.OmapRitdbNode;

/**
 * A container for the concept of a Changer.
 */
public class ChgrButn extends JPanel implements ClipboardOwner, RiSelectable, ChgrButnBase_
{
	/**
	 * Shared font cache. Null means guiInit rebuilds it from the look-and-feel default on the next
	 * panel it builds.
	 */
	private static Font 		_titledBorderFont = null;
	private static Font 		_labelsFont = null;
	/**
	 * Points subtracted from the default font size. For example, a 12-point default with the value
	 * 4 gives 8-point labels and titles.
	 */
	private static int 			_fontsReduceBy = 4;
	@SuppressWarnings("unused")
	private static boolean		_regenFonts = true;
	/**
	 * Selection is shown only through the panel's background colour.
	 */
	private static final Color colorSelected =  Color.gray;
	private static Color colorUnselected = new Color(214,214,214); // medium grey
	
	private RiChgr _chgrModel;
	private MultiBorder _bordr = new MultiBorder(this, new EtchedBorder());
	private JLabel _lblName = new JLabel(" ");
	private JLabel _lblVal = new JLabel(" ");
	private boolean _showOwner = true;
	/**
	 * guiInit sets this to false before initForModel re-applies it, so new panels start
	 * unselected.
	 */
	private boolean _selected = true;
	private boolean _showBorders = true;
	private JPanel  _pnlInputs = new JPanel();
	private JPanel  _pnlOutput = new JPanel();
	/**
	 * Created in the constructor before guiInit, because guiInit adds it to the SOUTH region.
	 */
	private JPanel  _pnlChildren;
	/**
	 * One listener, tied to _parent, is shared by every child panel this panel creates.
	 */
	private DragMouseListener _mouseDragListener = null;
	private Container _parent = null;
	private boolean _useSeqLayout = false;
	
//	======================================
// 	Constructor
//	======================================
		
	public ChgrButn(Container parent, RiChgr m, int panelHt, boolean showOwner, boolean useSeqLayout)
	{
		super();
		_parent = parent;
		_showOwner = showOwner;
		_useSeqLayout = useSeqLayout;
		
		// Must exist before initForModel, because populateChildren attaches it to each new child.
		_mouseDragListener = new DragMouseListener(_parent);

		// Sequential layout when asked, the JPanel default FlowLayout when the flow setting is on,
		// and TestplanLayout otherwise. The same flag is passed down to every child panel.
		if(useSeqLayout)
			_pnlChildren = new JPanel(new SequentialsLayout());
		else if(SETTINGS.TESTPLAN_FLOW_LAYOUT)
			_pnlChildren = new JPanel();
		else
			_pnlChildren = new JPanel(new TestplanLayout());
		
		// guiInit lays out the sub-panels that initForModel then fills, so it must come first.
		guiInit();
		
		this.initForModel(m, panelHt);
	}

	/**
	 * Rebuilds the nested panels from scratch. Each node is wrapped by RiChgr.factory in a new
	 * ChgrButn, which recurses through its own constructor. Children always show their owner. A
	 * null list leaves the panel empty.
	 */
	private void populateChildren(List<OmapRitdbNode> children, int panelHt)
	{
		_pnlChildren.removeAll();
		if(children == null)
			return;

		for(Object o : children) {
			RiChgr chgr = RiChgr.factory((OmapRitdbNode)o);
			ChgrButn butn = new ChgrButn(_parent, chgr, panelHt, true, _useSeqLayout);
			_pnlChildren.add(butn);
			butn.addMouseListener(_mouseDragListener);
			butn.addMouseMotionListener(_mouseDragListener);
		}
	}
	
	/**
	 * Only direct child panels are returned, not grandchildren.
	 */
	public ArrayList<ChgrButn> getButnChildren()
	{
		ArrayList<ChgrButn> list = new ArrayList<ChgrButn>();
		
		int len = _pnlChildren.getComponentCount();
		for(int i=0; i<len; i++) {
			Component co = _pnlChildren.getComponent(i);
			if(co instanceof ChgrButn)
				list.add((ChgrButn)co);
		}
		
		return list;
	}
	
	/**
	 * Pretty much always called in the constructor,
	 * but it there is no model when the object is created,
	 * then it must be initialised in another means.
	 */
	public void initForModel(RiChgr chgrModel, int panelHt)
	{
		// With a null model a warning is printed, every model-dependent update is skipped, and
		// only the selection background is re-applied.
		_chgrModel = chgrModel;
		
		if(_chgrModel == null)
			System.out.println("WARNING: ChgrButn received null model");
		
		if(_chgrModel != null)
		{
			// transfer some parameters to his level:
			
			String ownrName = _chgrModel.getParam("owner");
			_chgrModel.getParam("resource");
			
			// A tooltip is set only when the owner names an instrument in the tester and the help
			// parameter is non-empty.
			OrderedMapG<RiInstrument> instruments = _chgrModel.tester().getInstruments();
			if(instruments.size() > 0)
			{
				RiInstrument theInstr = instruments.get(ownrName);
				if(theInstr != null) // null when using owner non-instruments, such as the Tester
				{
					String help = _chgrModel.getParam("help");
					if(help != null && help.length() > 0) {
						this.setToolTipText(help);
					}
				}
			}
			
			// Next we will try to locate the location of the panel on the canvas,
			// and set the border with the instrument name.
			
			Point p = _chgrModel.getPangoLocation();
			// Location fallback order: the stored location, then one derived from legacy data,
			// then (0,0).
			if(p == null)
			{
				p = _chgrModel.calcPangoLocFromLegacy();
				if(p != null)
				{
					// Flips y for a bottom-left origin. For example, panelHt 600 with legacy y 100
					// gives y 500, while y 700 is left as it is. Paste passes 0, so no flip
					// happens then.
					if(panelHt > p.y)	// cope with legacy coords having lower left corner as origin
						p.y = panelHt - p.y;
					
					// Stored back on the model, so the legacy path runs only once per model.
					_chgrModel.setPangoLocation(p);	// So next time round it will already be set.
				}
				else
				{
					p = new Point(0,0);
					System.out.println("GOT NO LOCATION INFO FOR "+_chgrModel);
				}
			}

			setLocation(p);
			
			// With the default "0@0", the children get a height of 0, so their legacy y values are
			// never flipped.
			String sPnl = _chgrModel.getParam("extent", "0@0");
			Dimension dPnl = RiChgr.convertLocationToDimension(sPnl);
			
			populateChildren(_chgrModel.getNodeChildren(), dPnl.height);

			// Runs after populateChildren, because updateBorder checks the model's child count.
			updateBorder();
			updateName();
			updateValue();
			updateConnections();
		}
		
		// Do the inherited stuff
		setSelected(this.isSelected());	// Re-apply the background for the current selection state
		// Invalidating and then revalidating makes the enclosing layout recompute sizes after the
		// pads and children change.
		this.invalidate();
		this.revalidate();
	}
	
//	====================================
//		General Stuff
//	====================================
	
	private void guiInit()
	{
		try
		{
			// Fonts are rebuilt only when cleared. After smallerFonts or largerFonts, only panels
			// built later get the new size.
			if(_titledBorderFont == null) {
				Font f = new TitledBorder("").getTitleFont();
				if(f == null)
					f = (new JLabel("")).getFont();
				// Falls back to a label font when the look and feel gives the titled border no
				// font.
				_titledBorderFont = new Font(f.getName(), f.getStyle(), f.getSize()-_fontsReduceBy);
			}
			
			if(_labelsFont == null) {
				Font f = (new JLabel("")).getFont();
				_labelsFont = new Font(f.getName(), f.getStyle(), f.getSize()-_fontsReduceBy);
			}
		}
		catch(Exception e)
		{
			// A font failure is printed, and the labels keep their default font.
			e.printStackTrace();
		}

		if(_labelsFont != null) {
			_lblName.setFont(_labelsFont);
			_lblVal.setFont(_labelsFont);
		}
		
		setLayout(new BorderLayout());
		setOpaque(true);
		setSelected(false);
		
		// At this point _chgrModel is still null, so updateBorder returns at once. The real border
		// is set in initForModel.
		setShowOwner(_showOwner);	// Updates border
		setBorder(_bordr);
		
		// _showBorders is true here, so the value label starts visible. updateValue later hides it
		// when the model has nothing to display.
		showValue(_showBorders);
		
		JPanel pnlCenterMain = new JPanel(new BorderLayout());
		JPanel pnlCenter = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlCenter.add(_lblName);
		pnlCenter.add(_lblVal);

		_pnlInputs.setLayout(new BoxLayout(_pnlInputs, BoxLayout.Y_AXIS));
		_pnlOutput.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
	
		pnlCenterMain.add(pnlCenter, BorderLayout.CENTER);
		this.add(_pnlInputs, BorderLayout.WEST);
		this.add(pnlCenterMain, BorderLayout.CENTER);
		this.add(_pnlOutput, BorderLayout.EAST);
		this.add(_pnlChildren, BorderLayout.SOUTH);
		
		// A left click on the value label opens the editor, but only while the label is shown.
		_lblVal.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getButton() == MouseEvent.BUTTON1) {
					if(_lblVal.isVisible())
						doEdit();
				}
			}
		});

		// Left click toggles selection and right click opens the action menu.
		this.addMouseListener( new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getButton() == MouseEvent.BUTTON1)
				{
					doMouseLeftClick(e);
				}
				if(e.getButton() == MouseEvent.BUTTON3)
				{
					doMouseRightClick(e);
				}
			}
		});
 	}
	
	protected void doCopyToClipboard()
	{
		// This panel is passed as the clipboard owner.
		CffReflection.copyToClipboard(_chgrModel, this);
	}
	
	protected void doCut()
	{
		// Copies before deleting, because doDelete detaches the panel.
		doCopyToClipboard();
		doDelete();
	}
	
	protected void doPasteFromClipboard()
	{
		try
		{
			// Replaces this panel's model in place with the pasted one. Non-changer contents and
			// any exception are ignored silently.
			Object ob = CffReflection.createFromClipboard();
			
			if(ob instanceof RiChgr)
			{
				initForModel((RiChgr)ob, 0);
			}
		}
		catch(Exception e) {
		}
	}
	
	
	/**
	 * Removes itself from the Container it is in.
	 *
	 */
	protected void doDelete()
	{
		// Needs the panel to be inside a container, since the parent returned by getParent is used
		// without a check.
		PanelStructdTestPane.handOn(this, _chgrModel, false);
		Container parent = this.getParent();
		parent.remove(this);
		parent.validate();
		parent.repaint();
	}
	
	protected void doEdit()
	{
		if(_chgrModel==null)
			return;
		
		PangoTester tester = _chgrModel.tester();
				
		// Editor lookup order: the model's own editor, then the editor of the tester's changer
		// keyed "owner-name" (owner P and name Q give "P-Q", no owner gives "-Q"), then a new one
		// from EditrFactry. A found editor is cached on the model.
		Editr_ editr = _chgrModel.getEditr();
		
		if(editr==null && tester!=null)
		{
			String key;
			String s = _chgrModel.getParam("owner");
			String ownerName = (s==null) ? "": s;
			key = ownerName+"-"+_chgrModel.getTheName();
			RiChgr chgrModel = (tester==null) ? null : tester.getChangerFor(key);
			if(chgrModel!=null)
			{
				editr = chgrModel.getEditr();
				_chgrModel.setEditr(editr);
			}
		}
		
		if(editr==null)
		{
			editr = EditrFactry.makeEditrFor(_chgrModel);
			_chgrModel.setEditr(editr);
			
			// Re-applies the background after a new editor is attached.
			setSelected(this.isSelected());	// Re-apply the background for the current selection state
		}
		
		if(editr==null)
			return;
		
		// Places the editor at this panel's screen position. getLocationOnScreen throws if the
		// panel is not showing.
		editr.setupEditor(_chgrModel.getTheName(), getLocationOnScreen());
		
		Object val = _chgrModel.getParam("value");
		editr.setInitialValue(val==null? "" : val.toString());

		editr.setVisible(true);
		
		// If the edit is cancelled, the model value stays unchanged.
		if(editr.checkCancelled())
			return;
		
		// The edited string is stored first, then the label is refreshed from the model.
		_chgrModel.setTheValue(editr.getValueHolder().getStringValue());
		updateValue();
	}
	
	protected void doMouseLeftClick(MouseEvent e)
	{
		this.setSelected(!this.isSelected());
	}
	
	protected void doMouseRightClick(MouseEvent e)
	{
		ActionListListener actn = new ActionListListener()
		{
			// The position in this array is the index doAction switches on, so reordering the
			// array needs matching case changes.
			String[] _actions = { "Edit", "Select", "Cut", "Copy", "Delete", "Show contents", "Show tester" };

			public Object[] getActions() {
				return _actions;
			}

			public void doAction(int index, MouseEvent ev) {
				switch(index) {
					case 0: // "Edit"
						doEdit();
						break;
					case 1:	// "Select"
						setSelected(!isSelected());
						break;
					case 2: // Cut
						doCut();
						break;
					case 3:	// Copy
						doCopyToClipboard();
						break;
					case 4: // Delete
						doDelete();
						break;
					case 5:
						doShowContents();
						break;
					case 6:
						doShowTester();
						break;
				}
			}
		};

		new ActionList(this,e,actn).setVisible(true);
	}
	
	private void doShowContents() 
	{
		StringBuilder sb = new StringBuilder();
		
		ArrayList<OmapRitdbNode> list = new ArrayList<OmapRitdbNode>();
		
		// Caps the upward walk in case parent links form a cycle.
		int maxCnt = 10;	// In case of loop, don't run away!
		
		OmapRitdbNode omNode = _chgrModel.getTreeNode();
		while(omNode != null) {
			list.add(omNode);
			// Stops at a node that is its own parent, at a null parent, or when the cap is hit.
			// The check after decrement lets at most 11 nodes be collected.
			if(omNode==omNode.parent() || maxCnt-- == 0)	// stop at root node
				break;
			omNode = omNode.parent();
		}
		
		
		sb.append("\n\nCHANGER "+_chgrModel.getTheName()+"  ("+_chgrModel.getTypeName()+")\n");
		int listCnt = list.size();
		// Index 0 is the changer's own node (settings), 1 is its direct parent, and higher indexes
		// climb further up. Each node's children are printed at depth 2.
		for(int i=0; i<listCnt; i++) {
			omNode = list.get(i);
			if(omNode != null) {
				if(i==0)
					sb.append("\nSETTINGS:\n");
				else if(i==1)
					sb.append("\nPARENT:\n");
				else
					sb.append("\nPARENT "+i+":\n");
				sb.append(">"+omNode.toString());
				
				// Now add the children to make up the sub-tree
				List<OmapRitdbNode> kids = omNode.children();
				if(kids != null && kids.size()>0) {
					sb.append("\n");
					for(OmapRitdbNode kid : kids) {
						sb.append(kid.toString(2));
					}
				}
				sb.append("\n");
			}
		}
		
//		Send message to user
		Component showThis = new JScrollPane(new JTextArea(sb.toString()));

		new RiMessageDialog( PanelUtil.getFrameFor(this), _chgrModel.getTheName(),showThis,-1,false);
	}
	
	private void doShowTester() 
	{
		StringBuilder sb = new StringBuilder();

		sb.append("    "+_chgrModel.tester().toString2()+"\n");
		
//		Send message to user
		Component showThis = new JScrollPane(new JTextArea(sb.toString()));
		new RiMessageDialog( PanelUtil.getJFrameFor(this), "Tester", showThis,-1,false);
	}
	
	/**
	 * Each call makes fonts one point smaller, for panels built afterwards only.
	 */
	public static void smallerFonts()
	{
		_fontsReduceBy++;
		_labelsFont = null;
		_titledBorderFont = null;
		System.out.println("Font reduction="+_fontsReduceBy);
	}
	
	public static void largerFonts()
	{
		_fontsReduceBy--;
		_labelsFont = null;
		_titledBorderFont = null;
		System.out.println("Font reduction="+_fontsReduceBy);
	}
	
	/**
	 * Returns null rather than an empty list when no pads are found. includeChildren adds the
	 * direct children's inputs only.
	 */
	public ArrayList<ChgrButnInput> getChgrButnInputs(boolean includeChildren)
	{
		ArrayList<ChgrButnInput> list = new ArrayList<ChgrButnInput>();
		
		Component [] coa = _pnlInputs.getComponents();
		int cnt = coa.length;
		for(int i=0; i<cnt; i++) {
			Component co = coa[i];
			if(co instanceof ChgrButnInput)
				list.add((ChgrButnInput)co);
		}
		
		if(includeChildren) {
			ArrayList<ChgrButn> kids = this.getButnChildren();
			getChgrButnInputs(list, kids);
		}
		
		if(list.size() == 0)
			return null;
		
		return list;
	}
	
	/**
	 * Unlike the overload above, this appends to the caller's list and never returns null.
	 */
	public ArrayList<ChgrButnInput> getChgrButnInputs(ArrayList<ChgrButnInput> list, boolean includeChildren)
	{
		Component [] coa = _pnlInputs.getComponents();
		int cnt = coa.length;
		for(int i=0; i<cnt; i++) {
			Component co = coa[i];
			if(co instanceof ChgrButnInput)
				list.add((ChgrButnInput)co);
		}
		
		if(includeChildren) {
			ArrayList<ChgrButn> kids = this.getButnChildren();
			getChgrButnInputs(list, kids);
		}
		
		return list;
	}
	
	/**
	 * Takes each child's own inputs only. Grandchildren are not visited.
	 */
	public ArrayList<ChgrButnInput> getChgrButnInputs(ArrayList<ChgrButnInput> list, ArrayList<ChgrButn> kids)
	{
		for(ChgrButn butn : kids) {
			ArrayList<ChgrButnInput> ins = butn.getChgrButnInputs(false); // no recursion here
			if(ins != null)
				for(ChgrButnInput in : ins)
					list.add(in);
		}
		return list;
	}

	/**
	 * Returns the first output pad, or null. updateConnections adds at most one.
	 */
	public ChgrButnOutput getChgrButnOutput()
	{
		Component [] coa = _pnlOutput.getComponents();
		int cnt = coa.length;
		for(int i=0; i<cnt; i++) {
			Component co = coa[i];
			if(co instanceof ChgrButnOutput)
				return (ChgrButnOutput)co;
		}
		
		return null;
	}

	public RiChgr getChangerModel()	// ChgrButnBase_
	{
		return _chgrModel;
	}

//	====================================
//		Appearance
//	====================================

	public void setShowOwner(boolean b) {
		_showOwner = b;
		updateBorder();
	}

//	====================================
//		RiSelectable
//	====================================

	public boolean isSelected() {
		return _selected;
	}
	
	public void setSelected(boolean b) {
		_selected = b;
		if(b)
			setBackground(colorSelected);
		else
			setBackground(colorUnselected);
	}
	
	public void toggleSelected() {
		this.setSelected(!_selected);
	}

//	====================================
//		ClipboardOwner interface
//	====================================

	public void lostOwnership(Clipboard clip, Transferable contents) {}

//	====================================
//		Private Stuff
//	====================================
	
	/**
	 * Recalculates the RiChgr object's input connections,
	 *		which are then taken by this object.
	 */
	private void updateConnections()
	{
		// Clears both pad panels so repeated calls do not duplicate the pads.
		_pnlInputs.removeAll();
		_pnlOutput.removeAll();

		// Only these four labels are checked, and they stack top to bottom in this order in the
		// vertical BoxLayout.
		String[] paramLabels = { "a","b","c","d"};
		
		for(String label : paramLabels) {
			String val = _chgrModel.getInputConn(label);
			if(val != null)
				_pnlInputs.add(new ChgrButnInput(label, val, _chgrModel));
		}

		String resultName = _chgrModel.getOutputConn();
		
		if(resultName != null)
			_pnlOutput.add(new ChgrButnOutput(resultName, _chgrModel));
		
		// The output pad can exist and still be hidden, depending on the model.
		_pnlOutput.setVisible(_chgrModel.showOutputPad());
	}
	
	/**
	 * Visibility and border always change together.
	 */
	private void showValue(boolean b)
	{
		if(b) {
			_lblVal.setVisible(true);
			_lblVal.setBorder(new EtchedBorder());
		}
		else {
			_lblVal.setVisible(false);
			_lblVal.setBorder(new EmptyBorder(0, 0, 0, 0));
		}
	}
	

	private void updateName() 
	{
		String sName = null;
		if(_chgrModel != null) {
			sName = _chgrModel.getTheName();
		}
		
		// Placeholder shown when there is no model or no name.
		if(sName == null)
			sName = "[N/A]";

		_lblName.setText(sName);
	}
	
	private void updateBorder()
	{
		if(_chgrModel == null)
			return;
		
		boolean showTheOwner = _showOwner;
		// Leaf changers never get an owner title, even when _showOwner is true.
		if(_chgrModel.getNodeChildCount() == 0) // is a leaf
			showTheOwner = false;
		
		if(showTheOwner) {
			String sOwner = _chgrModel.getParam("owner");
			if(sOwner==null)
				sOwner = "";
			
			_bordr.setBorder(0, makeTitledBorder(sOwner), true);
		}
		else
			_bordr.setBorder(0, new EtchedBorder(), true);	
		
		// When borders are off, border slot 0 is cleared, which overrides either choice above.
		if(!_showBorders) {
			_bordr.setBorder(0, null, true);
		}
	}
	
	
	private void updateValue() 
	{
		// Needs a non-null model, which both callers ensure.
		boolean showIt = _chgrModel.hasDisplayableValue();
		showValue(showIt);
		if(showIt) {
			Object val = _chgrModel.getTheValue();
			_lblVal.setText(val==null? "": val.toString());
		}
	}
	
	/**
	 * Shows the value label even when the model reports no displayable value.
	 */
	public void forceSetting_Value(String s) 
	{
		_chgrModel.setTheValue(s);
		_lblVal.setText(s==null? "": s);
		showValue(true);
	}
	
	private TitledBorder makeTitledBorder(String title) 
	{
		TitledBorder b = new TitledBorder(title);
		if(_titledBorderFont != null)
			b.setTitleFont(_titledBorderFont); 
		return b;
	}
	
	/**
	 * Returns null, so the size methods below always use the computed fallback.
	 */
	private Dimension calcMySize() {
		return null;
	}
	
	public Dimension getMinimumSize()
	{
		Dimension d = calcMySize();
		if(d != null) return d;

		d = super.getMinimumSize();
		// Widens the panel so the owner title is not clipped. For example, a title 80 px wide with
		// insets of 3 and 3 gives a minimum width of 91.
		int titleWidth = _bordr.getMinTitleWidth(_titledBorderFont);
		Insets insets = getInsets();
		titleWidth += insets.left + insets.right + 5;

		if(d.width < titleWidth)
			d.width = titleWidth;

		return d;
	}

	public Dimension getPreferredSize()
	{
		Dimension d = calcMySize();
		if(d != null) return d;

		// Preferred width follows the same title-width rule as the minimum size.
		d = super.getPreferredSize();  
		int titleWidth = _bordr.getMinTitleWidth(_titledBorderFont); 
		Insets insets = getInsets();
		titleWidth += insets.left + insets.right + 5;

		if(d.width < titleWidth)
			d.width = titleWidth;

		return d;
	}

	public Dimension getMaximumSize()
	{
		return super.getMaximumSize();
	}
	
	protected void paintComponent(Graphics g) 
	{
		super.paintComponent(g);
	}
}
