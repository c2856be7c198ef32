package ri.core.pangolin.model;

/**
 * A testplan section: indexed entries plus separate defaults, connects and disconnects panels.
 */
public interface TpSection_ extends TpItem_  // TestPlanSection
{
    TpSectionEntry_ getDefaultsPanel();

    TpSectionEntry_ getConnectsPanel();

    TpSectionEntry_ getDisconnectsPanel();

    /** return the count of panels for this section */
    int getSectionEntryCnt();

    /** return a section panel by section entry index (0==first entry) */
    TpSectionEntry_ getSectionEntry(int sectionEntryIndex);

    /** returns the section type (String "nnn"). */
    String getSectionType();
}
