package ri.core.panel;

import java.awt.event.MouseEvent;

/**
 * Supplies the entries of an ActionList and runs the one picked.
 */
public interface ActionListListener
{
	/** Labels, in index order; an empty label is not shown. */
	public Object[] getActions();

	/** Called with the index (into getActions()) of the entry picked. */
	public void doAction(int index, MouseEvent e);
}
