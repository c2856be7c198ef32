/*
 * Keeps components at positions set elsewhere. It only resizes each visible component to its
 * preferred size and shifts all of them together so the top-left-most one lands at the inset
 * corner. preferredLayoutSize then measures from the origin to the farthest right and bottom edges
 * of visible components, plus the right and bottom insets; the left and top insets are already
 * covered because layout has placed components past them. Invisible components are neither moved
 * nor measured.
 */
package ri.core.pangolin.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;

public class TestplanLayout 
implements LayoutManager
{
	//----------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------
	@Override
	public void layoutContainer( Container target) {
		synchronized( target.getTreeLock()) {
			
			// Offsets are taken before anything moves. Example without insets: components at (30,40) and (50,20)
			// give offset (30,20), moving them to (0,20) and (20,0). A second layout finds offset
			// (0,0) and moves nothing.
			Point off = calcOffsets( target);
			
			Insets insets = target.getInsets ();
			int insetLeft = insets.left;
			int insetTop = insets.top;
			
			int cnt = target.getComponentCount();
			for( int i= 0 ; i < cnt ; i++){
				
				Component m = target.getComponent( i);
				if( m.isVisible()){
					Dimension pSz =  m.getPreferredSize();
					// Size is reset to the preferred size on every layout, so a size set from
					// outside does not survive the next layout.
					m.setSize( pSz);
					Point p = m.getLocation();
					// Shift so the top-left-most visible component sits at the inset corner
					m.setLocation( 
							p.x - off.x + insetLeft,
							p.y - off.y + insetTop
							);
				}
			}
		}
	}
	//--------------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------
	@Override
	public Dimension preferredLayoutSize( Container target) {
		// Uses current locations, so a call made before layoutContainer has shifted the components
		// measures their unshifted positions. Example after layout with no insets: a 40x10
		// component at (0,20) and a 50x30 component at (20,0) give (70,30).
		synchronized (target.getTreeLock ()) {
			
			int maxW = 0;
			int maxH = 0;
			
			int cnt = target.getComponentCount();
			for( int i= 0 ; i < cnt ; i++){
				
				Component m = target.getComponent( i);
				if( m.isVisible()){
					Point p = m.getLocation();
					Dimension sz =  m.getPreferredSize();

					int x = p.x + sz.width;
					int y = p.y + sz.height;
					if( x > maxW){
						maxW = x;
					}
					if( y > maxH){
						maxH = y;
					}
				}
			}
			Insets insets = target.getInsets();
			maxW += insets.right;
			maxH += insets.bottom;
			return new Dimension( maxW, maxH);
			
		}
	}
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	@Override
	public Dimension minimumLayoutSize( Container target) {
		
		// The minimum is the same as the preferred size.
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
	private Point calcOffsets( Container target) {

		// Starts at Short.MAX_VALUE. With no visible component, that value is returned and
		// layoutContainer then has nothing to move.
		int minY = Short.MAX_VALUE;
		int minX = Short.MAX_VALUE;

		Component[] components = target.getComponents();
		int cnt = components.length;
		for( int i= 0 ; i < cnt ; i++){
			Component m = components[ i];
			// Only visible components count toward the offset, matching the components that
			// layoutContainer moves.
			if( m.isVisible()){
				Point p = m.getLocation();
				if( p.y < minY){
					minY = p.y;
				}
				if( p.x < minX){
					minX = p.x;
				}
			}
		}
		return new Point( minX, minY);
	}
	//--------------------------------------------------------------------------------------------------
	private int calcLayoutHeight(Container target) {
		// Gives the bottom edge of the lowest visible component plus the bottom inset, the same
		// height that preferredLayoutSize computes.
		int maxH = 0;

		Component[] components = target.getComponents();
		int cnt = components.length;
		for( int i= 0 ; i < cnt ; i++){
			Component m = components[ i];
			if( m.isVisible()){
				Point p = m.getLocation();
				Dimension sz =  m.getPreferredSize();

				int y = p.y + sz.height;
				if( y > maxH){
					maxH = y;
				}
			}
		}
		maxH += target.getInsets().bottom;
		return maxH;
	}
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	public String toString() {
		return "TestplanLayout";
	}
}
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
