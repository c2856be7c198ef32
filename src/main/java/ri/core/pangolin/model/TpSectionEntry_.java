/*
 * Contract for a testplan panel: its top-level nodes, size, disabled flag, flow type, and adding
 * or removing pasted changers.
 */
package ri.core.pangolin.model;

import java.awt.Dimension;
import java.util.ArrayList;

import ri.core.ritdb.OmapRitdbNode;

public interface TpSectionEntry_ extends TpItem_ // TestplanPanel
{
    ArrayList<OmapRitdbNode> getTopLevelEntries();

    Dimension getSectionEntrySize();

    boolean isDisabled();

    void setDisabled(boolean b);

    void setAsFlowType();

    void handOn(RiChgr chgr, boolean add);
}
