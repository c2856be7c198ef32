/*
 * Common parent of testplan items: each gives its owner and panel.
 */
package ri.core.pangolin.model;

public interface TpItem_
{
    TpItem_ getOwner();

    TpSectionEntry_ getTestplanPanel();
}
