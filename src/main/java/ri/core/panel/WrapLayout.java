package ri.core.panel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * FlowLayout whose preferred and minimum sizes account for the rows wrapped at the
 * container's current width, so a wrapping panel grows in height.
 */
public class WrapLayout extends FlowLayout
{
	public WrapLayout() {
		super();
	}

	public WrapLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	@Override public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override public Dimension minimumLayoutSize(Container target) {
		Dimension d = layoutSize(target, false);
		d.width -= getHgap() + 1;
		return d;
	}

	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			// Width to wrap at: the container's own, else that of the nearest sized parent.
			Container c = target;
			while (c.getSize().width == 0 && c.getParent() != null)
				c = c.getParent();
			int targetWidth = c.getSize().width;
			if (targetWidth == 0)
				targetWidth = Integer.MAX_VALUE;

			int hgap = getHgap();
			int vgap = getVgap();
			Insets insets = target.getInsets();
			int maxWidth = targetWidth - (insets.left + insets.right + hgap * 2);

			Dimension dim = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;
			int n = target.getComponentCount();
			for (int i = 0; i < n; i++) {
				Component m = target.getComponent(i);
				if (!m.isVisible())
					continue;
				Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
				if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth) {
					addRow(dim, rowWidth, rowHeight);
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth > 0)
					rowWidth += hgap;
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			addRow(dim, rowWidth, rowHeight);

			dim.width += insets.left + insets.right + hgap * 2;
			dim.height += insets.top + insets.bottom + vgap * 2;

			// Inside a scroll pane, leave room so the width can shrink again.
			Container scroll = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
			if (scroll != null && target.isValid())
				dim.width -= hgap + 1;
			return dim;
		}
	}

	private void addRow(Dimension dim, int rowWidth, int rowHeight) {
		dim.width = Math.max(dim.width, rowWidth);
		if (dim.height > 0)
			dim.height += getVgap();
		dim.height += rowHeight;
	}
}
