/*
 * Grid pane cell editor; all of its behaviour is inherited from GpTableCellEditor.
 */
package ri.core.rtpanel.gridpane;

import ri.core.rtpanel.gridprompt.GpTableCellEditor;

public class GridTableCellEditor extends GpTableCellEditor
    {
    public GridTableCellEditor(GridDbTableModel tableModel)
        {
        super(tableModel);
        }
    }
