/*
 * Draws each table column header as a button whose icon shows that column's sort state: blank,
 * down arrow or up arrow. The same three buttons are reused for every header cell, so each render
 * call resets the text and the pressed look. setSelectedColumn toggles the clicked column's state
 * and drops every other column's state, so at most one column shows an arrow. setPressedColumn
 * picks which header is drawn pressed.
 */
package ri.core.tablemodel;

import java.awt.Component;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * This class displays a sortable column header.
 *
 */
public class SortButtonRenderer implements TableCellRenderer {

    /**
     * Nothing shown.
     */
    public static final int NONE = 0;

    /**
     * Shows downward arrow.
     */
    public static final int DOWN = 1;

    /**
     * Shows upward arrow.
     */
    public static final int UP = 2;
    
    /**
     * Nothing shown.
     */
    private static final Integer NONE_INTEGER = NONE;

    /**
     * Shows downward arrow.
     */
    private static final Integer DOWN_INTEGER = DOWN;

    /**
     * Shows upward arrow.
     */
    private static final Integer UP_INTEGER = UP;        
    
    /**
     * -1 means no header is drawn pressed.
     */
    private int _pressedColumn;
    /**
     * Maps a column index to DOWN or UP; a column with no entry renders with the blank icon.
     */
    private HashMap<Integer, Integer> _upDnStates;
    private JButton _noneButton, _downButton, _upButton;
    /**
     * State a column gets when it is selected without a stored entry.
     */
    private int _prefUpDnState = UP;

    public SortButtonRenderer() {
        _pressedColumn = -1;
        _upDnStates = new HashMap<Integer, Integer>();
        _noneButton = new JButton();
        _noneButton.setMargin(new Insets(0, 0, 0, 0));
        _noneButton.setHorizontalTextPosition(SwingConstants.LEFT);
        _noneButton.setIcon(new BlankIcon());

        // arrow direction: 1 points down, 0 points up
        _downButton = new JButton();
        _downButton.setMargin(new Insets(0, 0, 0, 0));
        _downButton.setHorizontalTextPosition(SwingConstants.LEFT);
        _downButton.setIcon(new BevelArrowIcon(1, false, false));
        _downButton.setPressedIcon(new BevelArrowIcon(1, false, true));

        _upButton = new JButton();
        _upButton.setMargin(new Insets(0, 0, 0, 0));
        _upButton.setHorizontalTextPosition(SwingConstants.LEFT);
        _upButton.setIcon(new BevelArrowIcon(0, false, false));
        _upButton.setPressedIcon(new BevelArrowIcon(0, false, true));
    }

    public int getPrefState() {
        return _prefUpDnState;
    }

    public int getState(int col) {
        Integer currUpDnState = _upDnStates.get(col);
        if (currUpDnState == null) {
            return NONE;
        }
        // Any stored value other than DOWN is reported as UP.
        return currUpDnState.intValue() == DOWN ? DOWN : UP;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        JButton butn;
        Integer currUpDnState = _upDnStates.get(column);
        if (currUpDnState == null) {
            butn = _noneButton;
        }
        else {
            butn = currUpDnState.intValue() == DOWN ? _downButton : _upButton;
        }
        // The button is shared across columns, so its text must be set on every call.
        butn.setText(value == null ? "" : value.toString());
        boolean isPressed = column == _pressedColumn;
        butn.getModel().setPressed(isPressed);
        // Setting both pressed and armed is what makes the button paint its pressed look.
        butn.getModel().setArmed(isPressed);
        return butn;
    }

    public void setPressedColumn(int col) {
        _pressedColumn = col;
    }

    public void setSelectedColumn(int col) {
        // A negative index leaves all states unchanged.
        if (col < 0) {
            return;
        }

        Integer upDnState = null;
        Integer currUpDnState = _upDnStates.get(col);
        if (currUpDnState == null) {
            upDnState = getPrefState();
        }
        else {
            // UP becomes DOWN and DOWN becomes UP.
            upDnState = currUpDnState.intValue() == DOWN ? UP_INTEGER : DOWN_INTEGER;
        }
        // Selecting column 3 after column 1 removes column 1's arrow, so reselecting column 1
        // starts again from the preferred state.
        _upDnStates.clear();
        _upDnStates.put(col, upDnState);
    }
}
