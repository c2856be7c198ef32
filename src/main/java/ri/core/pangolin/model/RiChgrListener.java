package ri.core.pangolin.model;

/**
 * Listener for changes in a RiChgr. Changes are sent out to all registered
 * components whether or not in focus.
 * 
 */
public interface RiChgrListener {

	/**
	 * when invoked, causes the listener to update its appearance to align with the new settings assigned to the
	 * given RiChgr.
	 * 
	 */
	public void chgrUpdated(RiChgr source);

}
