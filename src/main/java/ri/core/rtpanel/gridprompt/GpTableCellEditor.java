/*
 * Edits any cell through one shared JTextField. The editor loads the cell value's toString text
 * when editing starts and returns the typed text as a String, whatever the column's type. A null
 * value starts as an empty field, so ending an edit without typing returns "".
 */
package ri.core.rtpanel.gridprompt;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import ri.core.tablemodel.RiTableModel;

public class GpTableCellEditor extends AbstractCellEditor implements TableCellEditor
    {
    private RiTableModel _tableModel;
    private JTextField _textEditor = new JTextField();


    public GpTableCellEditor(RiTableModel tableModel)
        {
        _tableModel = tableModel;
        _textEditor.setEditable(true);
        }

    @Override
    public Object getCellEditorValue()
        {
        return _textEditor.getText();
        }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object val, boolean isSel, int row, int col)
        {
        _textEditor.setText(val == null ? "" : val.toString());
        return _textEditor;
        }
    }
