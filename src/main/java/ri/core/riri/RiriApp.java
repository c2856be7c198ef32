package ri.core.riri;

import ri.core.guru.sm.GuruSystemMessage;

/**
 * An application registered with the Guru; the Guru calls these back.
 */
public interface RiriApp {
	void ririExitApplication();

	void ririUserChanged(String cid);

	void ririZorderTop();

	default void ririMessage(String cmd, String[] values) {
	}

	default void receiveGuruSystemMessage(GuruSystemMessage sm) {
	}
}
