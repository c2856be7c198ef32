/*
 * Pairs the math panel with the sequential nodes in one of three arrangements picked by SETTINGS:
 * a sequentials table split above the math panel, a PanelSequentials beside it, or the math panel
 * alone. The table is filled by a depth-first walk of each PREMEAS and POSTMEAS node tree.
 * PanelMath forwards its layout requests to reLayout. reLayout runs the chosen algorithms on the
 * math panel in a LayoutEngine, after aborting any engine left from an earlier request.
 */
package ri.core.pangolin.gui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.TitledBorder;

import ri.core.pangolin.SETTINGS;
import ri.core.pangolin.arrange.AlgoType;
import ri.core.pangolin.arrange.LayoutAlgo;
import ri.core.pangolin.arrange.LayoutAlgo_Arrange1;
import ri.core.pangolin.arrange.LayoutAlgo_Expand1;
import ri.core.pangolin.arrange.LayoutAlgo_Fit;
import ri.core.pangolin.arrange.LayoutEngine;
import ri.core.pangolin.model.NodeMappings;
import ri.core.pangolin.model.RiChgr;
import ri.core.pangolin.model.RiChgr_Group;
import ri.core.ritdb.OmapRitdbNode;

public class PanelSeqMath extends JPanel {

	private PanelSequentials _sequentials;
	private SequentialsTable _seqTable = new SequentialsTable();
	private PanelMath _math;
	
	public PanelSeqMath(NodeMappings nodeMappings, int panelHt) {
		super(new BorderLayout());

		_math = new PanelMath(this, nodeMappings, panelHt);
		_math.setOpaque(false);
		
		if (SETTINGS.SEQUENTIALS_AS_TABLE) {
			// PREMEAS rows are added first, so they sit above the POSTMEAS rows.
			fillSeqTableFrom(nodeMappings, "PREMEAS", _seqTable);
			fillSeqTableFrom(nodeMappings, "POSTMEAS", _seqTable);

			_seqTable.setVisible(true);

			JScrollPane spane = new JScrollPane(_seqTable);
			spane.setBorder(new TitledBorder("Sequentials"));
			
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, spane, _math);

			add(split, BorderLayout.CENTER);
			// With four rows the divider goes to 100; with three or fewer it goes to 60.
			if (_seqTable.getRowCount() > 3)
				split.setDividerLocation(100);
			else
				split.setDividerLocation(60);
		}
		else {
			if (SETTINGS.USE_SEQUENTIALS_PANEL) {
				// _sequentials is set only on this branch. It stays null in table mode and in
				// math-only mode, which callers of sequentialsPanel and reLayout must allow for.
				_sequentials = new PanelSequentials(this, nodeMappings, panelHt);
				_sequentials.setBorder(new TitledBorder("Sequentials"));
				add(_sequentials, BorderLayout.WEST);
				add(_math, BorderLayout.CENTER);
			}
			else {
				add(_math, BorderLayout.CENTER);		// this one really takes up the whole panel
			}
		}
	}
	
	protected void fillSeqTableFrom(NodeMappings nodeMappings, String category, SequentialsTable seqTable) {

		ArrayList<OmapRitdbNode> nodeList;

		nodeList = nodeMappings.get(category);
		
		if (nodeList == null) return;
		
		for (OmapRitdbNode node: nodeList) {
			
			// add the node and, recursively, its children
			
			fillIt(node, seqTable);
		}
		
	}

	/**
	 * Group nodes get no row of their own, but their children are still walked, so group members
	 * appear flattened in depth-first order.
	 */
	private void fillIt(OmapRitdbNode node, SequentialsTable seqTable) {
		
		if (node == null) return;

		RiChgr chgr = RiChgr.factory(node);
		if (chgr instanceof RiChgr_Group) {
			// groups themselves get no table row
		}
		else {
			seqTable.addIt(chgr);
		}
	
		List<OmapRitdbNode> kids = node.children();
		if (kids == null) return;
		
		for (OmapRitdbNode kid: kids) {
			fillIt(kid, seqTable);
		}	
	}

	private LayoutEngine _layoutEngine = null;

	public void reLayout(AlgoType algoType) {

		ArrayList<LayoutAlgo> algos = new ArrayList<LayoutAlgo>();
		
		switch (algoType) {
		
		case ARRANGE1:
			algos.add(new LayoutAlgo_Arrange1(_math));
			break;
			
		case ARRANGE2:
			// ARRANGE2 hands the engine three passes in this order: arrange, fit, then expand.
			algos.add(new LayoutAlgo_Arrange1(_math));
			algos.add(new LayoutAlgo_Fit(_math));
			algos.add(new LayoutAlgo_Expand1());
			break;
			
		case EXPAND:
			algos.add(new LayoutAlgo_Expand1());
			break;
		
		case FIT:
			algos.add(new LayoutAlgo_Fit(_math));
			break;
		
		// Unmatched types leave the list empty. No engine starts and a running one is not stopped;
		// only the invalidate and repaint below take place.
		default:
			break;
		}

		if (algos.size() > 0) {
			
			// The old engine is aborted first, so two engines never work on the math panel at the
			// same time.
			stopLayout();
			_layoutEngine = new LayoutEngine(_math);
			
			for (LayoutAlgo anAlgo: algos) {
				_layoutEngine.addAlgo(anAlgo);
			}
				
			_layoutEngine.setDelay(50);
			_layoutEngine.updateEveryIteration(true);
			_layoutEngine.start();
		}
		
		if (_sequentials != null)
			_sequentials.invalidate();
		_math.invalidate();

		repaint();
	}
	
	public void stopLayout() {
		
		if (_layoutEngine != null)
			_layoutEngine.abort();
	}

	public void setSelfAsAutopasteTarget() {

		if (_math != null)
			_math.setSelfAsAutopasteTarget();
	}
	
	public PanelSequentials sequentialsPanel() {
		return _sequentials;
	}
	
	public PanelMath mathPanel() {
		return _math;
	}
}
