/*
 * Paints table cells as a JLabel that shows each value's toString text, with selection colours and
 * a focus border taken from the table and the look-and-feel. Colours, borders and the font are
 * read on the first render call and kept in static fields, so all instances share the values of
 * whichever renderer was initialised last. Background and foreground are kept in plain fields
 * rather than the component's properties, and isOpaque follows whether a background is set, so a
 * null background paints as transparent. Repaint, validation and property-change notification are
 * turned off because the label is only stamped onto the table.
 */
package ri.core.rtpanel.gridprompt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import ri.core.tablemodel.RiTableModel;
import ri.core.util.RiAttributes;

public class GpTableCellRenderer extends JLabel
        implements TableCellRenderer
    {
    private static Border _borderForNoFocus;
    private static Border _borderForHasFocus;

    private static Color  _colrFocusCellFgnd;
    private static Color  _colrFocusCellBgnd;

    private static Color  _colrUnselFgnd;
    private static Color  _colrUnselBgnd;

    private static Color _colrSelFgnd;
    private static Color _colrSelBgnd;

    private static Font   _defaultFont;

    /**
     * This flag belongs to each instance, unlike the static values it guards, so each new renderer
     * rewrites the shared statics on its first render.
     */
    private boolean  _initialized = false;

    private RiTableModel  _tableModel = null;

    private Color _currentForeground;
    private Color _currentBackground;

    public GpTableCellRenderer(RiTableModel tableModel)
        {
        _tableModel = tableModel;
        }


    protected void setupInitialValues(JTable table)
        {
        this.setFont(table.getFont());
        this.setOpaque(true);

        _colrSelFgnd = table.getSelectionForeground();
        _colrSelBgnd = table.getSelectionBackground();

        _colrUnselFgnd = table.getForeground();
        _colrUnselBgnd = table.getBackground();

        _borderForNoFocus = new EmptyBorder(1, 2, 1, 2); // (top,left,bottom,right)
        _borderForHasFocus = UIManager.getBorder("Table.focusCellHighlightBorder");

        _colrFocusCellFgnd = UIManager.getColor("Table.focusCellForeground");
        _colrFocusCellBgnd = UIManager.getColor("Table.focusCellBackground");

        _defaultFont = this.getFont();

        _initialized = true;
        }


    public Component getTableCellRendererComponent(JTable table,
                                                   Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int col)
        {
        // Setup needs the table, so it runs on the first render call rather than in the
        // constructor.
        if (!_initialized)
            this.setupInitialValues(table);

        this.setText(value == null ? "" : value.toString());

        if (isSelected)
            {
            this.setForeground(_colrSelFgnd);
            this.setBackground(_colrSelBgnd);
            }
        else
            {
            this.setForeground(_colrUnselFgnd);
            this.setBackground(_colrUnselBgnd);
            }

        if (hasFocus)
            {
            this.setBorder(_borderForHasFocus);
            }
        else
            {
            this.setBorder(_borderForNoFocus);
            }

        return this;
        }


    /**
     * Applies colours from RiAttributes. A selected cell without its own selection colours is
     * drawn inverted: the foreground takes bgnd and the background takes fgnd. An unselected cell
     * falls back to the table foreground when fgnd is null, but takes bgnd as it is, so a null
     * bgnd leaves the cell non-opaque. The font is always the default font read at setup.
     */
    private void setFrom(RiAttributes attr,
                         boolean isSelected)
        {
        Color fgnd    = attr.fgnd();
        Color bgnd    = attr.bgnd();
        Color selFgnd = attr.selFgnd();
        Color selBgnd = attr.selBgnd();
        Font  font    = _defaultFont;

        if (isSelected)
            {
            if (selFgnd != null)
                this.setForeground(selFgnd);
            else
                this.setForeground(bgnd);

            if (selBgnd != null)
                this.setBackground(selBgnd);
            else
                this.setBackground(fgnd);
            }
        else
            {
            if (fgnd != null)
                this.setForeground(fgnd);
            else
                this.setForeground(_colrUnselFgnd);

            this.setBackground(bgnd);
            }

        if (font != null)
            this.setFont(font);
        else
            this.setFont(_defaultFont);
        }


        // The following methods are overridden as no-ops, since a renderer
        // component is only used for painting cells.
        protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {}

        public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}


        @Override
        public boolean isOpaque()
            {
            // Any non-null background makes the label opaque, so ui.update fills the cell before
            // it draws the text.
            if (_currentBackground != null)
                return true;
            return false;
            }


        public void repaint(long tm, int x, int y, int width, int height) {}


        public void repaint(Rectangle r)   {}

        @Override
        public void revalidate() {}


        @Override
        public void validate() {}

        @Override
        public void paint(Graphics g)
            {
            // Painting goes straight to the UI delegate's update, which fills the area with
            // getBackground when the label is opaque and then draws the label.
            ui.update(g, this);
            }

        @Override
        public void invalidate() {}



        @Override
        public void repaint() {}

        @Override
        public void setBackground(Color c)
            {
            // The colour is stored only here and read back by getBackground, which bypasses the
            // JLabel background property and its change events.
            _currentBackground = c;
            }

        public Color getBackground()
            {
            return _currentBackground;
            }


        @Override
        public void setForeground(Color c)
            {
            _currentForeground = c;
            }

        public Color getForeground()
            {
            return _currentForeground;
            }

    }
