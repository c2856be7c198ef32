/*
 * Routes program messages either to a shared, lazily created JTextArea or to stdout and stderr,
 * depending on whether a GUI has checked the area out through checkoutTextArea. checkinTextArea
 * detaches the area and sends output to the console again. All state is static and guarded by the
 * class lock, and appends to the area run on the Swing event thread. When headless no area is
 * created, so output stays on the console.
 */
package ri.core.panel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The shared message pane. Text goes to one text area while a GUI has it checked out,
 * else to stdout (err: stderr).
 */
public class Emit
{
	private static JTextArea _textArea = null;
	private static JScrollPane _scrollPane = null;
	private static boolean _checkedOut = false;

	// ---------------------------------------------------------------------------------------
	// Output
	// ---------------------------------------------------------------------------------------

	public static void out(String s) {
		write(s + "\n", false, false);
	}

	public static void out(Object o) {
		out(String.valueOf(o));
	}

	public static void outNoCr(String s) {
		write(s, false, true);
	}

	public static void err(String s) {
		write(s + "\n", true, false);
	}

	private static void write(final String s, boolean isErr, boolean noCr) {
		final JTextArea area;
		synchronized (Emit.class) {
			// The target is read under the lock, but the append happens outside it, so no Swing
			// call is made while holding the lock.
			area = _checkedOut ? _textArea : null;
		}
		if (area == null) {
			if (isErr)
				System.err.print(s);
			else
				System.out.print(s);
			// Only text without a newline is flushed here, so a partial line or prompt shows at
			// once.
			if (noCr)
				(isErr ? System.err : System.out).flush();
			return;
		}
		// While the area is checked out, err text goes into the same area as out text, with
		// nothing to tell them apart.
		onEdt(new Runnable() {
			@Override public void run() {
				area.append(s);
			}
		});
	}

	public static void clear() {
		final JTextArea area = getTextArea();
		if (area == null)
			return;
		onEdt(new Runnable() {
			@Override public void run() {
				area.setText("");
			}
		});
	}

	// ---------------------------------------------------------------------------------------
	// The text area (null when headless)
	// ---------------------------------------------------------------------------------------

	public static synchronized JTextArea getTextArea() {
		if (_textArea == null && !GraphicsEnvironment.isHeadless()) {
			_textArea = new JTextArea();
			_textArea.setEditable(false);
			_scrollPane = new JScrollPane(_textArea);
		}
		return _textArea;
	}

	/** Returns the area in its scroll pane; null when headless or, unless force, checked out elsewhere. */
	public static synchronized Component checkoutTextArea(boolean force) {
		// force lets a caller take the area while it is already checked out. The same scroll pane
		// is returned, and adding it to a new container moves it out of the old one.
		if (getTextArea() == null || (_checkedOut && !force))
			return null;
		_checkedOut = true;
		return _scrollPane;
	}

	/** Takes the area back out of c (when it sits there) and sends output to stdout again. */
	public static synchronized void checkinTextArea(Container c) {
		if (_scrollPane == null)
			return;
		Container parent = _scrollPane.getParent();
		// The pane is removed only when it sits in c or inside c, but output goes back to the
		// console in every case.
		if (parent != null && c != null && (parent == c || SwingUtilities.isDescendingFrom(parent, c)))
			parent.remove(_scrollPane);
		_checkedOut = false;
	}

	public static void setTextAreaRows(int rows) {
		// These setters create the area on first use and do nothing when headless.
		if (getTextArea() != null)
			_textArea.setRows(rows);
	}

	public static void setBackgroundColor(Color c) {
		if (getTextArea() != null)
			_textArea.setBackground(c);
	}

	public static void addMouseListener(MouseListener l) {
		if (getTextArea() != null)
			_textArea.addMouseListener(l);
	}

	public static void setLineWrap(boolean b) {
		if (getTextArea() != null)
			_textArea.setLineWrap(b);
	}

	public static void setWrapStyleWord(boolean b) {
		if (getTextArea() != null)
			_textArea.setWrapStyleWord(b);
	}

	private static void onEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
