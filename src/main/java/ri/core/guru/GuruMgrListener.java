package ri.core.guru;

/**
 * Told when a GuruMgr loses its connection and when it is back.
 */
public interface GuruMgrListener {
	void guruMgrClosed(GuruMgr guru);

	void guruMgrReconnected(GuruMgr guru);
}
