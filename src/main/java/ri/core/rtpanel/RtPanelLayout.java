/*
 * Lays out a container's children by fractional frames. Each added component's constraint is
 * parsed once into x, y, width and height fractions and kept in a map keyed by component.
 * layoutContainer scales those fractions by the container's inner size. The size queries invert
 * the fractions to find a container just large enough for every visible child. A component with no
 * entry or a rejected constraint fills the whole area.
 */
package ri.core.rtpanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;

/**
 * Places each component by its frame ratio "x~y~w~h" (RS or comma separated): fractions of the
 * container's width and height. A missing or malformed ratio fills the container.
 */
public class RtPanelLayout implements LayoutManager2 {

	/**
	 * Returned for every component that falls back to filling; callers here only read it, so one
	 * array serves all.
	 */
	private static final double[] FILL = new double[] { 0, 0, 1, 1 };

	private HashMap<Component,double[]> _ratios = new HashMap<Component,double[]>();

	public RtPanelLayout() {
	}

	private static double[] parseFrameRatio(Object constraint) {
		if (constraint == null) {
			return FILL;
		}
		// Splits on the record separator or a comma, so "0.5,0,0.5,1" gives the right half;
		// exactly four parts must result.
		String[] parts = constraint.toString().trim().split("[\u001E,]");
		if (parts.length != 4) {
			return FILL;
		}
		double[] r = new double[4];
		try {
			for (int i = 0; i < 4; i++) {
				r[i] = Double.parseDouble(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return FILL;
		}
		// A zero or negative width or height falls back to filling, which also keeps the divisions
		// in sizeFor from dividing by zero.
		if (r[2] <= 0 || r[3] <= 0) {
			return FILL;
		}
		return r;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		_ratios.put(comp, parseFrameRatio(name));
	}

	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
		_ratios.put(comp, parseFrameRatio(constraints));
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		_ratios.remove(comp);
	}

	private double[] ratioFor(Component c) {
		double[] r = _ratios.get(c);
		return r == null ? FILL : r;
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets ins = parent.getInsets();
			int w = parent.getWidth() - ins.left - ins.right;
			int h = parent.getHeight() - ins.top - ins.bottom;
			for (Component c : parent.getComponents()) {
				double[] r = ratioFor(c);
				// Edges are rounded, not sizes, so neighbouring frames meet without gaps.
				int x0 = (int) Math.round(r[0] * w);
				int y0 = (int) Math.round(r[1] * h);
				// With w=101, frames 0~0~0.5~1 and 0.5~0~0.5~1 give edges 0..51 and 51..101:
				// widths 51 and 50, summing to 101.
				int x1 = (int) Math.round((r[0] + r[2]) * w);
				int y1 = (int) Math.round((r[1] + r[3]) * h);
				c.setBounds(ins.left + x0, ins.top + y0, x1 - x0, y1 - y0);
			}
		}
	}

	// The size at which every visible component gets at least its own size.
	private Dimension sizeFor(Container parent, boolean preferred) {
		synchronized (parent.getTreeLock()) {
			double w = 0;
			double h = 0;
			for (Component c : parent.getComponents()) {
				if (!c.isVisible()) {
					continue;
				}
				double[] r = ratioFor(c);
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				// A child preferring 200 wide in a 0.25-wide frame needs a container 800 wide; the
				// largest demand wins.
				w = Math.max(w, d.width / r[2]);
				h = Math.max(h, d.height / r[3]);
			}
			Insets ins = parent.getInsets();
			// Rounding up keeps every child at or above its own size once scaled back.
			return new Dimension((int) Math.ceil(w) + ins.left + ins.right, (int) Math.ceil(h) + ins.top + ins.bottom);
		}
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return sizeFor(parent, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return sizeFor(parent, false);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target) {
	}
}
