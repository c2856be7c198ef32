package ri.core.pangolin.gui;

import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;

import ri.core.pangolin.SETTINGS;
import ri.core.pangolin.arrange.AlgoType;
import ri.core.pangolin.layout.TestplanLayout;
import ri.core.pangolin.model.NodeMappings;

/**
 * Panel for the MATH category nodes that also draws a line from each output to every input that
 * carries the same tag.
 */
public class PanelMath extends PanelTestplanBase_ {

	private PanelSeqMath _parent;

	private DataflowLines _dataflowLines = new DataflowLines();
	
	public PanelMath(PanelSeqMath parent, NodeMappings nodeMappings, int panelHt) {
		
		super(new TestplanLayout());

		setOpaque(false);
		
		_parent = parent;
		
		// choose the panel name according to the settings
		if (SETTINGS.SEQUENTIALS_AS_TABLE) {
			setName("Results");
		}
		else if (SETTINGS.USE_SEQUENTIALS_PANEL) {
			setName("Results");
		}
		else if (SETTINGS.ALL_IN_MATH_PANEL) {
			setName("");
		}
		else {
			setName("");
		}
		
		// with everything in the math panel there is no paste restriction, otherwise only math and state-save nodes
		if (SETTINGS.ALL_IN_MATH_PANEL) {
			_allowedPasteClassNames = null;
		}
		else {
			_allowedPasteClassNames = new String[] {
					"ri.core.pangolin.model.RiChgr_StateSave",
					"ri.core.pangolin.model.RiChgr_Math",
			};
		}
		
		fillPanelFrom(nodeMappings, "MATH", panelHt, true, false);
	}

	@Override
	protected ArrayList<ChgrButn> fillPanelFrom(NodeMappings nodeMappings, String category, int panelHt, boolean showOwner, boolean makeList) {
		
		return super.fillPanelFrom(nodeMappings, category, panelHt, showOwner, makeList);
	}

	/**
	 * Lines are painted after the children so they appear on top of the buttons.
	 */
	public void paint(Graphics g) {

		super.paint(g);
		
		paintDataflow(g);
	}

	private void paintDataflow(Graphics g) {

		Point ref = null;
		
		try {
			ref = this.getLocationOnScreen();
		} catch (Exception e) {
			return;			// not available while the panel isn't showing
		}
		
		ArrayList<ChgrButnInput>mathInputs = getChgrButnInputs();
		ArrayList<ChgrButnOutput>mathOutputs = this.getChgrButnOutputs();
		// With no outputs there is nothing to connect; a missing input list is checked per output
		// below.
		if (mathOutputs == null) return;
			
		for (ChgrButnOutput srcButn: mathOutputs) {
			
			if (!srcButn.hasValidTag()) continue;		// this output has no output tag, so nothing comes out of it to draw a line to an input node
			
			String srcTag = srcButn.getTag();
			Point src = srcButn.getTargetLoc();

			if (srcTag == null || src == null || mathInputs == null) continue;
			
			// Every output is compared with every input, so one output can feed several inputs,
			// and the work grows with outputs times inputs.
			for (ChgrButnInput dstButn: mathInputs) {
				
				if (!dstButn.hasValidTag()) continue;		// we have no connection between the two
				
				String dstTag = dstButn.getTag();
									
				// Tags must match exactly, case included.
				if (dstTag == null || !dstTag.equals(srcTag)) continue;
				
				_dataflowLines.drawConnection(g, src, dstButn.getTargetLoc(), ref);
				
			}
		}
		
	}

	@Override
	protected void reLayout(AlgoType algoType) {
		// The parent owns the layout engine, so relayout requests go there and can later be
		// stopped through it.
		_parent.reLayout(algoType);
	}

}
