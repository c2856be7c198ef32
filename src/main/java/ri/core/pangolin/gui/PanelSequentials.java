/*
 * Lays out the PREMEAS and POSTMEAS nodes with SequentialsLayout and accepts pasting only of state
 * and measurement node classes. Each button list built by the base class is also filed into one of
 * four groups by its category.
 */
package ri.core.pangolin.gui;

import java.awt.Graphics;
import java.util.ArrayList;

import ri.core.pangolin.layout.SequentialsLayout;
import ri.core.pangolin.model.NodeMappings;

public class PanelSequentials extends PanelTestplanBase_ {

	private static final int GRP_MEAS = 0;
	private static final int GRP_PREMEAS = 1;
	private static final int GRP_POSTMEAS = 2;
	private static final int GRP_LOCKSTEP = 3;

	private static final int GRP_CNT = 4;

	private PanelSeqMath _parent;

	/**
	 * The array is indexed by the GRP_ constants; a slot stays null until a category maps to it.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<ChgrButn>[] _groups = new ArrayList[GRP_CNT];		// kind of crude

	public PanelSequentials(PanelSeqMath parent, NodeMappings nodeMappings, int panelHt) {

		super(new SequentialsLayout());
		
		_parent = parent;
		
		// This must run after super returns, because fillPanelFrom writes into _groups, which is
		// only initialised at that point.
		initPanel(nodeMappings, panelHt);
	}

	private void initPanel(NodeMappings nodeMappings, int panelHt) {

		setName("Sequence");
		
		setOpaque(false);
		
		_allowedPasteClassNames = new String[] {
			"ri.core.pangolin.model.RiChgr_State",
			"ri.core.pangolin.model.RiChgr_Meas",
		};

		fillPanelFrom(nodeMappings, "PREMEAS", panelHt, true, true);
		fillPanelFrom(nodeMappings, "POSTMEAS", panelHt, true, true);
		
	}

	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<ChgrButn> fillPanelFrom(NodeMappings nodeMappings, String category, int panelHt, boolean showOwner, boolean makeList) {
		
		ArrayList<ChgrButn> list = super.fillPanelFrom(nodeMappings, category, panelHt, showOwner, makeList);
		
		if (list == null)
			return(null);
		
		if (category != null) {
			
			// PREMEAS maps to 1, POSTMEAS to 2 and LOCKSTEP to 3; MEASURE, EXECUTE and any other
			// category map to 0.
			int whichGroup = GRP_MEAS;		// default for unknown categories
			
			if (category.equals("PREMEAS"))
				whichGroup = GRP_PREMEAS;
			else if (category.equals("LOCKSTEP"))
				whichGroup = GRP_LOCKSTEP;
			else if (category.equals("MEASURE"))
				whichGroup = GRP_MEAS;
			else if (category.equals("EXECUTE"))
				whichGroup = GRP_MEAS;			// fold into normal group
			else if (category.equals("POSTMEAS"))
				whichGroup = GRP_POSTMEAS;
			
			if (_groups[whichGroup] == null)
				_groups[whichGroup] = list;			 // first list for this group
			else
				_groups[whichGroup].addAll(list);
		}

		return(list);
	}
	
	public void paint(Graphics g) {

		super.paint(g);
		
	}
}
