/*
 * Sends System.out and System.err into one file opened in append mode, and keeps the original
 * streams in static fields so that unRedirect can put them back. doRedirect first checks the file
 * size, then opens the stream, writes a banner and starts an hourly timer. Each timer tick calls
 * checkFileSize, which goes through clearOutputFile: unredirect, delete the file, then redirect
 * again with a note. Whether output is redirected depends only on _newOut being non-null.
 */
package ri.core.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.Timer;

/**
 * Class to redirect stdout and stderr to a size-limited file.
 */
public class StdoutLogger {

	/**
	 * Converted to milliseconds for the timer: 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private static final int CHECK_INTERVAL_MINUTES = 60;

	/**
	 * Byte limit that is kept when the constructor receives a maxFilesize of zero or less.
	 */
	private int _maxFilesize = 1000000;

	private String _appName = "";
	private File _outFile = null;
	private PrintStream _newOut = null;

	/**
	 * Static, so the first streams captured are kept across instances and later redirects never
	 * replace them with a redirected stream.
	 */
	private static PrintStream _origStdout = null;
	private static PrintStream _origStderr = null;

	/**
	 * A Swing Timer, so checkFileSize runs on the event dispatch thread.
	 */
	private Timer _checkTimer = new Timer(CHECK_INTERVAL_MINUTES * 60 * 1000, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			checkFileSize();
		}
	});

	/**
	 * Constructor.
	 * 
	 * @param pathname
	 *            the filename to use for the stdout, stderr data
	 */
	public StdoutLogger(String appName, String pathname, int maxFilesize) {
		_appName = (appName == null ? "" : appName);
		_outFile = new File(pathname == null ? "stdout.txt" : pathname);
		if (maxFilesize > 0) {
			_maxFilesize = maxFilesize;
		}
	}

	/**
	 * Redirect System.out and System.err to the file specified in the constructor. Simply do nothing if we are already redirected.
	 * 
	 * @param message
	 *            a note that goes into the file along with the time and date when the redirection started. <i>message</i> may be null.
	 */
	public void doRedirect(boolean logHeader, String message) throws FileNotFoundException {
		if (isRedirected()) {
			return;
		}
		// Runs while _newOut is still null, so an oversized file is only deleted here and not
		// redirected a second time.
		checkFileSize();

		// Remember the original streams
		if (_origStdout == null) {
			_origStdout = System.out;
		}
		if (_origStderr == null) {
			_origStderr = System.err;
		}

		// The true arguments mean append to the existing file and autoflush on println.
		_newOut = new PrintStream(new FileOutputStream(_outFile, true), true);
		System.setOut(_newOut);
		System.setErr(_newOut);
		System.out.println("\n\n");
		System.out.println("------------------------------------------------------------");
		System.out.println(_appName + " stdout/stderr log. " + new Date());
		if (message != null && message.trim().length() > 0) {
			System.out.println(message);
		}
		System.out.println("------------------------------------------------------------");

		if (!_checkTimer.isRunning()) {
			_checkTimer.start();
		}
	}

	public void unRedirect() {
		if (_newOut != null) {
			// System.out still points at _newOut here, so this note ends up in the file before the
			// originals are restored.
			System.out.println("NOTE: Redirected stdout ended on " + new Date());
			_newOut.flush();
			_newOut.close();
			_newOut = null;
		}
		if (_origStdout != null) {
			System.setOut(_origStdout);
		}
		if (_origStderr != null) {
			System.setErr(_origStderr);
		}
		if (_checkTimer.isRunning()) {
			_checkTimer.stop();
		}
	}

	public String getRedirectPathname() {
		return _outFile == null ? "" : _outFile.getAbsolutePath();
	}

	/**
	 * @return <B>true</B> If System.out and System.err are being redirected
	 */
	public boolean isRedirected() {
		if (_newOut != null) {
			return true;
		}
		return false;
	}

	public void clearOutputFile() {
		if (_outFile == null || !_outFile.exists()) {
			return;
		}

		// Remembers the state so that only a logger that was redirected is redirected again after
		// the delete.
		boolean redir = isRedirected();
		if (redir) {
			unRedirect();
		}
		_outFile.delete();
		if (redir) {
			try {
				// A failure here is swallowed, which leaves output on the original streams.
				doRedirect(true, "Cleared out and restarted existing log file. " + new Date());
			} catch (FileNotFoundException ex) {
			}
		}
	}

	private void checkFileSize() {
		// With the limit of 1000 used in main, a 1001-byte file is cleared.
		if (_outFile != null && _outFile.length() > _maxFilesize) {
			clearOutputFile();
		}
	}

	private static int debugItemCntr = 0;

	// TEST MAIN
	public static void main(String[] args) {
		String stdoutRedirectPathname = "debug_stdout.txt";
		Integer stdoutMaxSize = 1000;
		StdoutLogger stdoutLogger = new StdoutLogger("StdoutLogger", stdoutRedirectPathname, stdoutMaxSize);
		Timer redirectTimer = new Timer(1500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (stdoutLogger.isRedirected()) {
					stdoutLogger.unRedirect();
				} else {
					try {
						stdoutLogger.doRedirect(true, "Test " + ++debugItemCntr);
					} catch (Exception ex) {
						System.out.println("Error redirecting stdout: " + ex);
					}
				}
			}
		});
		redirectTimer.start();

		Timer allDoneTimer = new Timer(10000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		allDoneTimer.start();

		// Prints every 250 ms; on every tenth count it also writes to stderr, which advances cntr
		// a second time.
		new Thread() {
			int cntr = 0;

			public void run() {
				while (true) {
					System.out.println("test stdout. Cntr=" + cntr++);
					if (cntr % 10 == 0) {
						System.err.println("test stderr. Cntr=" + cntr++);
					}
					try {
						sleep(250);
					} catch (InterruptedException ex) {
					}
				}
			}
		}.start();
	}

}
