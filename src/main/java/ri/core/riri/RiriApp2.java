package ri.core.riri;

import ri.core.guru.sm.GuruSystemMessage;

/**
 * A RiriApp that must handle system messages.
 */
public interface RiriApp2 extends RiriApp {
	@Override
	void receiveGuruSystemMessage(GuruSystemMessage sm);
}
