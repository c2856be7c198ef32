/*
 * Callback through which an implementer is handed a GuruSystemMessage.
 */
package ri.core.guru.sm;

public interface SmReceiver {
	void receiveGuruSystemMessage(GuruSystemMessage sm);
}
