/*
 * Shows a message in a dialog with a close button and, when a positive number of seconds is given,
 * an automatic-close countdown. Each constructor builds the layout in guiInit, optionally centres
 * the dialog on its parent, and then calls init, which sizes, offsets and clamps the position,
 * starts the timers and shows the dialog. Two Swing timers drive the countdown: one closes the
 * dialog through done after the full delay, and the other refreshes the button label every second.
 * Both done and stopCountdown stop both timers.
 */
package ri.core.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class RiMessageDialog extends JDialog
{
	/**
	 * Shared by all dialogs; each new dialog draws its own random position offset from it.
	 */
	private static Random _random = new Random();
	
	private Timer _mainTimer = null;
	private Timer _updateTimer = null;
	private JButton _butnOk = new JButton("close");
	private JButton _butnStopCountdown = new JButton("stop countdown");
	/**
	 * Seconds shown on the close button; update displays it and then decrements it.
	 */
	private int timeLeft = 0;
	
	// ---------------------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------------------

	public RiMessageDialog(Frame parent, String title, Object message, int sec, boolean modal) {
		super(parent, title, modal);
		guiInit(message);
		
		// Centring has to happen before init, because init adds its random offset to the current
		// location.
		if (parent != null)
			setLocationRelativeTo(parent);
		init(sec);
	}


	public RiMessageDialog(Dialog parent, String title, Object message, int sec, boolean modal) {
		super(parent, title, modal);
		guiInit(message);
		
		if (parent != null)
			setLocationRelativeTo(parent);
		init(sec);
	}


	public RiMessageDialog(String title, Object message, int sec, boolean modal) 
	{		
		// The cast picks the Frame overload; a bare null would be ambiguous between the Frame and
		// Dialog constructors.
		this((Frame) null, title, message, sec, modal);
	}


	private void guiInit(Object message) 
	{
		if (message == null)
			message = "";
		
		Component compMessage;
		// A Component message is placed as is; anything else becomes label text, padded only when
		// the title is non-empty.
		if (message instanceof Component)
			compMessage = (Component) message;
		else {
			// ---- message is Object (not a component) ----
			String msg = getTitle().length() == 0 ? message.toString(): padMsgString(message.toString());
			
			// ---- Create a label and add to panel ----
			JPanel panel = new JPanel();
			panel.add(new JLabel(msg));
			compMessage = panel;
		}
		
		// ---- Create dummy panels to add the nice spacing ----
		JPanel pnlW = new JPanel();
		JPanel pnlE = new JPanel();
		JPanel pnlS = new JPanel();
		
		pnlS.add(_butnOk);
		pnlS.add(_butnStopCountdown);
		
		// ---- Fill the borders with dummy stuff ----
		pnlW.add(new JLabel("   "));
		pnlE.add(new JLabel("   "));		
		
		// ---- Add everything together ----
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(compMessage, BorderLayout.CENTER);
		getContentPane().add(pnlS, BorderLayout.SOUTH);
		getContentPane().add(pnlW, BorderLayout.WEST);
		getContentPane().add(pnlE, BorderLayout.EAST);
		
		// ---- Callback ----
		_butnOk.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				done();
			}
		});

		_butnStopCountdown.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				stopCountdown();
			}
		});
	}

	
	private void init(int sec) 
	{
		// pack must run first so that getSize below returns the laid-out size used for clamping.
		pack();
		
		// Each offset ranges from -50 to 49 pixels; for example, nextInt returning 80 moves the
		// dialog 30 pixels.
		int xoff = _random.nextInt(100)-50;
		int yoff = _random.nextInt(100)-50;
		Point loc = getLocation();
		loc.x += xoff;
		loc.y += yoff;		

		Dimension scnSz = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension sz = getSize();
		// Keeps a 10-pixel margin on the left, top and right, and 50 at the bottom; on a 1920-wide
		// screen, a 400-wide dialog at x=1600 moves to 1510.
		if (loc.x < 10) loc.x = 10;
		if (loc.x > scnSz.width - sz.width - 10) loc.x = scnSz.width - sz.width - 10;
		if (loc.y < 10) loc.y = 10;
		if (loc.y > scnSz.height - sz.height - 50) loc.y = scnSz.height - sz.height - 50;

		setLocation(loc);
		
		if (sec > 0) {
			// done stops this repeating timer, so it closes the dialog once after sec seconds.
			_mainTimer = new Timer(sec*1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					done();
				}					
			});
			_mainTimer.start();
			
			_butnStopCountdown.setVisible(true);
			timeLeft = sec;
			// Shows the full count at once; the one-second timer then shows one less each tick,
			// e.g. 3, 2, 1 before the main timer closes the dialog.
			update();
			_updateTimer = new Timer(1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					update();
				}					
			});
			_updateTimer.start();
		}
		else _butnStopCountdown.setVisible(false);
		
		// Must be the last step: for a modal dialog this call blocks until done hides it, so the
		// timers have to be running already.
		setVisible(true);
	}

	
	/**
	 * Adds a few spaces around the msg-string to try to match the length of the tile string.
	 * This keeps the window looking pretty.
	 * 
	 * @param msg
	 * @return
	 */
	private String padMsgString(String msg) 
	{
		int titleLen = getTitle().length();
		int msgLen = (msg == null) ? 0 : msg.length();
		if (titleLen > msgLen) {
			// Rounds the length gap up before halving, and each unit adds three spaces per side: a
			// title of 10 and a message of 5 give half = 3, so nine spaces on each side.
			int half = (titleLen - msgLen + 1)/2;
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<half; i++)
				sb.append("   ");
			sb.append(msg);
			for (int i=0; i<half; i++)
				sb.append("   ");
			msg = sb.toString();
		}
		return msg;
	}

	
	public void done()
	{
		setVisible(false);
		if (_mainTimer != null && _mainTimer.isRunning())
			_mainTimer.stop();
		if (_updateTimer != null && _updateTimer.isRunning())
			_updateTimer.stop();
		// Runs after both timers are stopped, so no tick reaches the disposed window.
		dispose();
	}
	

	private void update() 
	{
		// Post-decrement: the label shows the current value, and the next call shows one less.
		_butnOk.setText("close  ("+(timeLeft--)+")");
	}
	
	
	private void stopCountdown() 
	{
		// Leaves the dialog open; only the automatic close and the label refresh end.
		if (_mainTimer != null && _mainTimer.isRunning())
			_mainTimer.stop();
		if (_updateTimer != null && _updateTimer.isRunning())
			_updateTimer.stop();
		_butnOk.setText("close");
		_butnStopCountdown.setVisible(false);
	}
	
	// ---------------------------------------------------------------------------------------
	// TESTING
	// ---------------------------------------------------------------------------------------
	
	public static void main(String[] args) 
	{
		RiMessageDialog msgDialog = null;
		try {
			long t0 = System.currentTimeMillis();
			JLabel msgLabel = new JLabel("Time Elapsed = 0 ms");
			JPanel msgPanel = new JPanel();
			msgPanel.add(msgLabel);
			// Non-modal with sec -1, so the constructor returns at once and no countdown runs.
			msgDialog = new RiMessageDialog("WAITING TO SAVE DATA", msgPanel, -1, false);
			
			long tDelta = 0;
	
			// Refreshes the label twice a second for about ten seconds; the finally block then
			// hides the dialog.
			do {
				// relinquish control to event thread to refresh the display
				try {
					Thread.sleep(500);
				} catch (Exception e) { }
				
				tDelta = (System.currentTimeMillis() - t0);

				if (msgDialog != null && msgDialog.isDisplayable()) {
					msgLabel.setText("Time Elapsed = "+ tDelta +" ms");
					msgPanel.invalidate();
					msgDialog.repaint();
				}
			} while (tDelta < 10000);			
			
		}
		finally {			
			msgDialog.setVisible(false);
		}
	}
}
