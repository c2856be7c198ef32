package ri.core.pangolin.model;

import java.awt.Point;

/**
 * Point whose string form is "x,y".
 */

public class PPoint extends Point {
	
	public PPoint(Point p) {
		super(p);
	}

	/**
	 * For example, (3, -4) prints as "3,-4" with no space.
	 */
	public String toString() {
		return x + "," + y;
	}
}
