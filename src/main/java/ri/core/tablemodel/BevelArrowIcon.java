/*
 * Paints an 8-pixel square triangle arrow with an outline that looks bevelled. The constructor
 * reads three control colours from UIManager and falls back to fixed colours when the look and
 * feel lacks them. It then picks which colour draws the left edge and which draws the right edge
 * and base, and a pressed view also gets a shadow-coloured fill. paintIcon draws the fill rows
 * first, then the edges over them, and puts the caller's colour back.
 */
package ri.core.tablemodel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Small triangle with bevelled edges for a sorted column header.
 * Direction 0 points up, 1 points down.
 */
public class BevelArrowIcon implements Icon {

    /**
     * Package-visible so that BlankIcon reports the same size and the header text stays put.
     */
    static final int SIZE = 8;

    /**
     * Any direction other than this one paints the downward arrow.
     */
    private static final int UP = 0;

    private int _direction;
    private Color _edge1;
    private Color _edge2;
    private Color _fill;

    public BevelArrowIcon(int direction, boolean isRaisedView, boolean isPressedView) {
        _direction = direction;
        Color light = UIManager.getColor("controlLtHighlight");
        Color shadow = UIManager.getColor("controlShadow");
        Color dark = UIManager.getColor("controlDkShadow");
        light = light == null ? Color.white : light;
        shadow = shadow == null ? Color.gray : shadow;
        dark = dark == null ? Color.darkGray : dark;
        // A raised view lights the upper-left edges; the default looks sunken.
        if (isRaisedView) {
            _edge1 = light;
            _edge2 = isPressedView ? dark : shadow;
        }
        else {
            _edge1 = isPressedView ? dark : shadow;
            _edge2 = light;
        }
        // Null makes paintIcon skip the fill loop.
        _fill = isPressedView ? shadow : null;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Color old = g.getColor();
        int half = SIZE / 2;
        if (_fill != null) {
            g.setColor(_fill);
            // With half at 4, i runs from 1 to 3, so an up arrow gets fill rows at y+2, y+4 and
            // y+6, and the last row spans x+2 to x+5.
            for (int i = 1; i < half; i++) {
                int yy = _direction == UP ? y + 2 * i : y + SIZE - 1 - 2 * i;
                g.drawLine(x + half - i + 1, yy, x + half + i - 2, yy);
            }
        }
        if (_direction == UP) {
            g.setColor(_edge1);
            g.drawLine(x, y + SIZE - 1, x + half - 1, y);
            g.setColor(_edge2);
            g.drawLine(x, y + SIZE - 1, x + SIZE - 1, y + SIZE - 1);
            g.drawLine(x + half, y, x + SIZE - 1, y + SIZE - 1);
        }
        else {
            g.setColor(_edge1);
            g.drawLine(x, y, x + SIZE - 1, y);
            g.drawLine(x, y, x + half - 1, y + SIZE - 1);
            g.setColor(_edge2);
            g.drawLine(x + half, y + SIZE - 1, x + SIZE - 1, y);
        }
        g.setColor(old);
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }
}
