/*
 * Grid pane cell renderer; all of its behaviour is inherited from GpTableCellRenderer.
 */
package ri.core.rtpanel.gridpane;

import ri.core.rtpanel.gridprompt.GpTableCellRenderer;

public class GridTableCellRenderer extends GpTableCellRenderer
    {
    public GridTableCellRenderer(GridDbTableModel tableModel)
        {
        super(tableModel);
        }
    }
