/*
 * The selection state and changer model every changer panel exposes.
 */
package ri.core.pangolin.gui;

import ri.core.pangolin.model.RiChgr;

public interface ChgrButnBase_
{
	boolean isSelected();
	
	RiChgr getChangerModel();
}
