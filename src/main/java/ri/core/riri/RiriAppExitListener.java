/*
 * Callback interface; implementers receive the RiriApp passed to ririAppExited.
 */
package ri.core.riri;

public interface RiriAppExitListener {
	void ririAppExited(RiriApp app);
}
