package ri.core.pangolin.model;

import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ri.core.cff.CffStreamOut;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;

/**
 * A testplan that implements a TreeModel for project navigation.
 */
public interface Testplan_ extends TpItem_, TreeModel, CffStreamOut
{
    List<String[]> getExports();

    RiInfo getInfo();

    /** stop monitoring (Project Workspace is closing). */
    void closeUp();

    /** returns the name of this testplan */
    String getName();

    KeyValMap getGuruKeys();

    void setGuruKeys(KeyValMap kvm);

    @Override
    TpItem_ getOwner();

    @Override
    TpSectionEntry_ getTestplanPanel();

    /** returns the 'Default Values' section of the TestPlan */
    TpSection_ getDefaultsSection();

    /** return a section by test plan section number (0==first) */
    TpSection_ getSection(int sectionIndex);

    /** returns the number of sections in the testplan */
    int getSectionCnt();

    @Override
    void addTreeModelListener(TreeModelListener modelListener);

    @Override
    void removeTreeModelListener(TreeModelListener modelListener);

    /**
     * Change notifications matching the TreeModel listener methods. The path locates the change in
     * the tree.
     */
    void fireTreeNodesChanged(Object[] path);

    void fireTreeNodesRemoved(Object[] path);

    void fireTreeNodesInserted(Object[] path);

    void fireTreeStructureChanged(Object[] path);

    // TreeModel interface
    @Override
    Object getRoot();

    @Override
    boolean isLeaf(Object node);

    @Override
    int getChildCount(Object parent);

    @Override
    Object getChild(Object parent, int index);

    @Override
    int getIndexOfChild(Object parent, Object child);

    @Override
    void valueForPathChanged(TreePath path, Object newValue);
}
