package ri.core.tablemodel;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Paints nothing; as large as BevelArrowIcon so header text does not move.
 */
public class BlankIcon implements Icon {

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
        return BevelArrowIcon.SIZE;
    }

    @Override
    public int getIconHeight() {
        return BevelArrowIcon.SIZE;
    }
}
