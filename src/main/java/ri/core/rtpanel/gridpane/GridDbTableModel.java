package ri.core.rtpanel.gridpane;

import ri.core.tablemodel.RiTableModel;

/**
 * The model of a GridPane widget.
 */
public class GridDbTableModel extends RiTableModel
    {
    public GridDbTableModel(int colCnt)
        {
        super(colCnt);
        }
    }
