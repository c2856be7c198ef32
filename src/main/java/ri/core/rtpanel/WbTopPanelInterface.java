package ri.core.rtpanel;

import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import ri.core.guru.GuruException;

import rtalk.sm.SystemMessage;

/**
 * The window that hosts an RtPanel: it sends the panel's SMs, owns the receive channel and the
 * update channels, and closes the application.
 */
public interface WbTopPanelInterface {

	/** SMs arriving on smChannel reach the listener on the EDT (event source = the SM); null removes it. */
	void setUpdateChannel(String smChannel, ActionListener actionListener);

	boolean smEchoMode();

	String getSmReceiveChannel();

	boolean isRtalk();

	boolean sendSm(SystemMessage sm);

	SystemMessage sendSyncSm(SystemMessage sm);

	void addSubscription(String sub);

	void sendSm(byte[] smBytes) throws GuruException;

	void doExit(WindowEvent e, boolean promptUser);
}
