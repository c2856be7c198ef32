/*
 * Stacks a container's visible components in one column, each stretched to the widest preferred
 * width, with a fixed gap above each. Before placing them, changer buttons are reordered by their
 * "type" parameter: premeas first, then everything else, then postmeas. preferredLayoutSize sums
 * heights in the container's own child order, while layoutContainer places the reordered array.
 * minimumLayoutSize equals the preferred size.
 */
package ri.core.pangolin.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import ri.core.pangolin.gui.ChgrButn;
import ri.core.pangolin.model.RiChgr;

public class SequentialsLayout
implements LayoutManager
{
	/**
	 * The gap comes before the first component and after every component, so n visible components
	 * add (n+1)*10 pixels of height.
	 */
	private static final int	SPACING			= 10;
	/**
	 * A lower limit on the preferred width, applied with insets included.
	 */
	private static final int	MIN_WIDTH		= 80;
	//----------------------------------------------------------------------------------------------
	// Sort components: premeas, general, postmeas
	//----------------------------------------------------------------------------------------------
	private Component[] getComponentsInOrder( Container target) {
		Component[] coa = target.getComponents();
		int cnt = coa.length;
		// With zero or one component there is nothing to reorder.
		if( cnt < 2){
			return coa;
		}
		Component[] ordered = new Component[ cnt];
		int nextLoc = 0;
		// Makes three passes over the same array, and each placed component is set to null in coa
		// so that a later pass cannot place it twice. Example: general A, postmeas B, premeas C
		// and a plain label D give C in pass 0, A and D in pass 1, and B in pass 2, so the order
		// is C, A, D, B.
		for( int ndx =0; ndx < 3; ndx++){
			for( int j = 0; j < cnt; j++){
				Component comp = coa[ j];
				if( comp == null){
					continue;
				}
				// A component that is not a changer button has no type and counts as general.
				if( !(comp instanceof ChgrButn)){
					if( ndx == 1){
						ordered[ nextLoc++] = comp;
						coa[ j] = null;
					}
					continue;
				}
				ChgrButn cbv = (ChgrButn) comp;
				RiChgr m = cbv.getChangerModel();
				// A missing type is treated as empty and so falls into the general group. Matching
				// ignores case, so "PreMeas" counts as premeas.
				String type = m.getParam( "type");
				if( type == null){
					type = "";
				}
				switch (ndx) {
				case 0:
					if( type.equalsIgnoreCase( "premeas")){
						ordered[ nextLoc++] = comp;
						coa[ j] = null;
					}
					break;
				case 1:
					// Pass 1 takes every remaining button that is not postmeas, unknown types
					// included.
					if( !type.equalsIgnoreCase( "postmeas")){
						ordered[ nextLoc++] = comp;
						coa[ j] = null;
					}
					break;
				case 2:
					// Whatever is left at this point is postmeas.
					ordered[ nextLoc++] = comp;
					coa[ j] = null;
					break;

				default:
					break;
				}
			}
		}
		return ordered;
	}
	//--------------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------
	@Override
	public void layoutContainer( Container target) {
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets ();
			Component[] coa = getComponentsInOrder( target);
			// Only the placement uses the reordered array; the total size comes from
			// preferredLayoutSize.
			Dimension prefSz = preferredLayoutSize( target);

			int cnt = coa.length;
			int xLoc = insets.left;
			int yLoc = insets.top + SPACING ;
			// The width comes from the preferred size, not from the container's current width, so
			// every visible component gets the same width whatever the container's size. Example:
			// a widest preferred width of 60 with no insets is raised to MIN_WIDTH, so every
			// component becomes 80 wide.
			int pnlWidth = prefSz.width - insets.left - insets.right;
			
			for( int i = 0 ; i < cnt ; i++){
				Component m = coa[ i];
				// Invisible components keep their old bounds and take up no space.
				if( !m.isVisible()){
					continue;
				}
				Dimension mSz = m.getPreferredSize();
				mSz.width = pnlWidth;
				m.setSize( mSz);
				m.setLocation( xLoc, yLoc);
				yLoc += (mSz.height + SPACING);
			}
		}
	}
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	@Override
	public Dimension preferredLayoutSize( Container target) {
		synchronized (target.getTreeLock ()) {
			Insets insets = target.getInsets();
			int xMax =0;
			// Example with no insets: two visible components 20 and 30 high give 10 + 30 + 40 =
			// 80.
			int yMax = insets.top + SPACING ;
			int cnt = target.getComponentCount();
			for( int i = 0 ; i < cnt ; i++){
				Component m = target.getComponent( i);
				if( !m.isVisible()){
					continue;
				}
				Dimension mSz = m.getPreferredSize();
				yMax += (mSz.height + SPACING );
				if( mSz.width > xMax){
					xMax = mSz.width;
				}
			}
			Dimension dim = new Dimension( xMax, yMax);
			dim.width += insets.right + insets.left;
			dim.height += insets.bottom ;
			// The minimum is applied after the insets have been added.
			if( dim.width < MIN_WIDTH){
				dim.width = MIN_WIDTH;
			}
			return dim;
		}
	}
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	@Override
	public Dimension minimumLayoutSize( Container target) {
		return preferredLayoutSize( target);
	}
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	@Override
	public void addLayoutComponent( String name, Component comp) {
	}
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	@Override
	public void removeLayoutComponent( Component comp) {
	}
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	public String toString() {
		return "SequentialsLayout";
	}
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
}
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
