/*
 * Starts configured agent functions from RiAutoStart CFF content that comes from a Guru CID, a
 * local file, the pending launch lookup in Guru, or a user's pick in a chooser dialog. Each path
 * fetches the bytes and wraps them in a CffReader. It then calls createInitializeFromCff, which
 * reads the INFO section, sets up logging, builds the function class named by FUNCTIONCLASSNAME
 * through reflection and streams the rest of the config into it. The function then runs on its own
 * AgentThread. _runLock guards the shared Guru while its scope is widened from LOCAL to ALL, and
 * it guards _errorlogTitle between being set and being read. Riri AS messages launch the CIDs they
 * list, and AQ messages report the part number and version. main runs CIDs, then files, then
 * pending tasks, and can start the thread as an idle monitor.
 */
package ri.core.guruagent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ri.core.cff.CffReader;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruAccessDirect;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guru.QuerySingle;
import ri.core.guru.chooser.SimpleChooser;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.panel.Emit;
import ri.core.riri.RiriApp;
import ri.core.riri.RiriApp2;
import ri.core.riri.RiriSep;

/**
 * The thread is started only for -monitor. Riri callbacks reach this object because setGuru
 * registers it with the Guru connection.
 */
public class GuruAgent_NEW extends Thread implements RiriApp, RiriApp2 {
	/**
	 * Written into the header line of every event log that setupForEventLogging opens.
	 */
	private static final String SW_VERSION_NUMBER = "102";
	/**
	 * Used to look up this agent's version and launch CID in Guru. It is also the SourceApp of the
	 * error log and the appPn reported for AQ.
	 */
	public static final String MY_PARTNUMBER = "GFKF0X2A";
	public static final String GURU_AGENT_BASE_PACKAGE = "ri.core.guruagent";

	// info used by RiError logs
	private final static String DEFAULT_LOGNAME = "CopyAgentLog";
	/**
	 * A comma-separated key=value list; setupForEventLogging appends ",ri.sys.Title=<title>"
	 * before giving it to the Logger.
	 */
	private final static String _RiErrorLogKeys =
			"ri.sys.Name=" + DEFAULT_LOGNAME +
			",ri.sys.ObjClass=RiErrorLog" +
			",ri.sys.SourceApp=" + MY_PARTNUMBER +
			",ri.sys.ObjFormat=text";

	/**
	 * Static, so the constructor and the -noexit flag in main write the same value.
	 */
	private static boolean _canSystemExit = true;

	/**
	 * Set under _runLock by each run path and read by createInitializeFromCff to title the log;
	 * when it is null, the log name comes from the config's LOG section.
	 */
	private String _errorlogTitle = null;

	/**
	 * Set by main; promptUserAndRun reaches the Guru through it.
	 */
	private static GuruAgent_NEW _guruAgent = null;

	/**
	 * Filled by setGuru, either from main with a remote address or lazily through getMyGuru with
	 * the local hookup.
	 */
	private GuruMgr _primaryGuru = null;
	private String _launchCid = null;
	/**
	 * Volatile because closeDown runs on a different thread from the run loop that polls it.
	 */
	private volatile boolean _keepGoing = true;
	private volatile boolean _ririCommsEnabled = true;
	/**
	 * When true, each started AgentThread is joined before the next launch, so functions run one
	 * at a time.
	 */
	private boolean _runSequentially = true;
	/** Held while the shared Guru is in ALL scope and while _errorlogTitle is set and used. */
	private final ReentrantLock _runLock = new ReentrantLock();

	/**
	 * Each function instance is created when the class is initialized.
	 */
	public static GuruAgentFunction[] functions = new GuruAgentFunction[] {
		new FunctionAdiDeploy(),
		new FunctionCopy(),
		new FunctionGuruToGzp(),
		new FunctionGzpToDest(),
		new FunctionRiAdminToCsv(),
		new FunctionRiPatchCopy(),
		new FunctionStdfCopy(),
		new FunctionRitdbCopy(),
	};

	//===============
	// CTORs
	//---------------
	public GuruAgent_NEW(boolean canSystemExit, boolean runSequentially) {
		_canSystemExit = canSystemExit;
		_runSequentially = runSequentially;
		// setDaemon must be called before start(); a daemon monitor lets the JVM end while run()
		// still idles.
		if (!canSystemExit) setDaemon(true);
		functions = null;
	}

	/**
	 * Order is fixed: the CID, then the file, then pending tasks. A GuruException in one step is
	 * printed and logged at level 1 and does not stop the later steps.
	 */
	public void execute(String cid, File file, boolean runPending) {
		if (cid != null) {
			AgentThread agentThread = null;
			try {
				agentThread = runThisCid(cid);	// cid should be an RiAutoStart cid
			} catch (GuruException e) {
				Emit.out(e.getMessage());
				log(1, e.getMessage());
			}
			// An interrupted join is ignored and the method simply moves on.
			if (_runSequentially && agentThread != null) {
				try {
					agentThread.join();
				} catch (InterruptedException e) {
				}
			}
		}
		if (file != null) {
			AgentThread agentThread = null;
			try {
				agentThread = runThisFile(file);	// file should be an RiAutoStart file
			} catch (GuruException e) {
				Emit.out(e.getMessage());
				log(1, e.getMessage());
			}
			if (_runSequentially && agentThread != null) {
				try {
					agentThread.join();
				} catch (InterruptedException e) {
				}
			}
		}
		if (runPending) {
			try {
				runAllPendingTasks(_runSequentially);
			} catch (GuruException e) {
				Emit.out(e.getMessage());
				log(1, e.getMessage());
			}
		}
	}// execute()

	/**
	 * The run loop notices within about one sleep period; ririMessage drops everything after this
	 * call.
	 */
	public void closeDown() {
		_keepGoing = false;
		_ririCommsEnabled = false;	// do not issue any more AS requests
	}

	//===============
	// THREAD METHODS
	//---------------
	@Override
	public void run() {
		// Set on entry, so a closeDown that came before start() is overridden.
		_keepGoing = true;

		// idle until closed down; riri messages are handled through the callbacks
		while (_keepGoing) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
	}//run()

	//===============
	// METHODS
	//---------------

	/**
	 * Runs pending tasks one after another until no (more) pending task is
	 * found. Returns the number of tasks started. Throws exception if there is
	 * a Guru problem.
	 */
	private int runAllPendingTasks(boolean runSequentially) throws GuruException {
		// Each pass starts at most one task; the loop ends only when runOnePendingTask returns
		// null, and a GuruException from it ends the loop and propagates.
		AgentThread agentThread = null;
		int taskCntr = 0;
		while (true) {
			agentThread = runOnePendingTask();
			if (agentThread == null) {
				break;
			}
			taskCntr++;
			if (runSequentially) {
				try {
					agentThread.join();
				} catch (InterruptedException e) {
				}
			}
		}
		return taskCntr;
	}// runAllPendingTasks()

	/**
	 * Returns the started agent thread if a pending task was found. Returns
	 * null if no more pending tasks to run. Throws exception if no Guru is
	 * available or the function cannot be initialized.
	 */
	@SuppressWarnings("resource")
	private AgentThread runOnePendingTask() throws GuruException {
		// dinConfigFile doubles as the marker for whether the lock must still be held after the
		// first try block.
		CffReader dinConfigFile = null;
		String launchCid = null;
		String title = "";

		GuruMgr guru = getMyGuru();
		if (guru == null) {
			throw new GuruException("No Guru available");
		}
		// Locking before widening the scope keeps other run paths from doing Guru work while the
		// scope is ALL.
		_runLock.lock();
		guru.setGuruScope("SCOPE=ALL");	// search LOCAL and GLOBAL
		// A break leaves the labeled try, so the finally below runs first and then control reaches
		// the null check after it.
		launch_search:
		try {
			launchCid = doInitialHandshake(guru);		// confirm version and get launch cid
			// No launch CID: dinConfigFile stays null, so the finally releases the lock and the
			// method returns null.
			if (launchCid == null || launchCid.length() <= 0) {
				break launch_search;
			}
			Query cidQuery = new QuerySingle(launchCid);
			byte[] fileBytes = null;
			try {
				fileBytes = fetchBytesIfIsRiAutoStart(guru, cidQuery);
			} catch (GuruException e) {
				// A failed fetch is read as the end of the pending list; the finally still
				// restores LOCAL scope and unlocks.
				Emit.out("Guru Agent: no (more) pending launch CIDs detected");
				return null;
			}
			// If objRetrieve gave null bytes, the block ends with dinConfigFile still null, which
			// also returns null.
			if (fileBytes != null) {
				// Set while the lock is held; createInitializeFromCff reads it later under the
				// same hold.
				_errorlogTitle = getTitleFor(guru, cidQuery);
				dinConfigFile = new CffReader(new ByteArrayInputStream(fileBytes));	// set the content
				title = determineTheTitle(guru, cidQuery);
				break launch_search;
			}
		} finally {
			guru.setGuruScope("SCOPE=LOCAL");
			// The lock is kept only when a config was read, so the second block runs
			// createInitializeFromCff with the same _errorlogTitle; that block's finally releases
			// it.
			if (dinConfigFile == null) _runLock.unlock();
		}
		if (dinConfigFile == null) {
			return null;
		}
		try {
			// This path also hands the function the Guru and the launch CID; its title comes from
			// determineTheTitle and not from _errorlogTitle.
			GuruAgentFunction agentFunction = createInitializeFromCff(dinConfigFile);
			agentFunction.setGuru(guru);
			agentFunction.setLaunchCid(launchCid);
			agentFunction.setAgentTitle(title);
			AgentThread agentThread = new AgentThread(agentFunction);
			agentThread.start();
			return agentThread;
		} finally {
			try {
				// Closed after start because cffStreamIn has already consumed the reader during
				// createInitializeFromCff.
				dinConfigFile.close();
			} catch (Exception e2) {
			} // probably already closed
			_runLock.unlock();
		}
	}// runOnePendingTask()

	/**
	 * Works like runOnePendingTask, but failures throw instead of returning null. The ri.sys.Title
	 * value serves as both the log title and the agent title, and no launch CID is set.
	 */
	private AgentThread runThisCid(String cid) throws GuruException {
		if (cid == null || cid.trim().length() == 0) {
			throw new GuruException("Unable to execute <null> cid");
		}
		System.out.println("Running CID: " + cid);
		CffReader dinConfigFile = null;
		String launchCid = null;

		GuruMgr guru = getMyGuru();
		if (guru == null) {
			throw new GuruException("Unable to run cid: no Guru available");
		}
		_runLock.lock();
		guru.setGuruScope("SCOPE=ALL");	// search LOCAL and GLOBAL
		try {
			Query query = new QuerySingle(cid);
			byte[] fileBytes = null;
			try {
				fileBytes = fetchBytesIfIsRiAutoStart(guru, query);
			} catch (GuruException e) {
				// Wraps the cause so the caller's message names the CID.
				throw new GuruException("Unable to run cid=" + cid + " because: " + e.getMessage());
			}
			if (fileBytes == null) {
				throw new GuruException("Unable to run cid=" + cid + " because: no content");
			}
			_errorlogTitle = getTitleFor(guru, query);
			dinConfigFile = new CffReader(new ByteArrayInputStream(fileBytes));	// set the content
		} finally {
			guru.setGuruScope("SCOPE=LOCAL");
			if (dinConfigFile == null) _runLock.unlock();
		}

		try {
			GuruAgentFunction agentFunction = createInitializeFromCff(dinConfigFile);
			agentFunction.setAgentTitle(_errorlogTitle);
			AgentThread agentThread = new AgentThread(agentFunction);
			agentThread.start();
			return agentThread;
		} finally {
			try {
				dinConfigFile.close();
			} catch (Exception e2) {
			} // probably already closed
			_runLock.unlock();
		}
	}// runThisCid()

	/**
	 * No Guru lookup is made, so the scope is not touched; the file path becomes both the log and
	 * agent title.
	 */
	private AgentThread runThisFile(File file) throws GuruException {
		if (file == null || file.getName().length() == 0) {
			throw new GuruException("Unable to execute <null> cid");
		}
		System.out.println("Running file: " + file);
		byte[] fileBytes = null;
		try {
			fileBytes = GuruMgr.objRetrieveFromFileSystem(file);
		} catch (Exception e) {
			throw new GuruException("Unable to run file '" + file + "' because " + e.getMessage());
		}
		if (fileBytes == null) {
			throw new GuruException("Unable to run file '" + file + "' because: no content");
		}
		CffReader dinConfigFile = new CffReader(new ByteArrayInputStream(fileBytes));
		// The lock is taken only around the use of _errorlogTitle; the file read above runs
		// without it.
		_runLock.lock();
		try {
			_errorlogTitle = file.toString();
			GuruAgentFunction agentFunction = createInitializeFromCff(dinConfigFile);
			agentFunction.setAgentTitle(_errorlogTitle);
			AgentThread agentThread = new AgentThread(agentFunction);
			agentThread.start();
			return agentThread;
		} finally {
			try {
				dinConfigFile.close();
			} catch (Exception e2) {
			} // probably already closed
			_runLock.unlock();
		}
	}// runThisFile()

	/**
	 * Runs on the Swing event thread through invokeLater in main, so it may overlap the
	 * command-line runs; _runLock keeps their Guru use apart.
	 */
	private void promptUserAndRun() {
		GuruMgr guru = _guruAgent.getMyGuru();
		if (guru == null) {
			JOptionPane.showMessageDialog(null, "No connection to Guru. Unable to fetch entries", "Guru Connection", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The ObjClass constraint joins two class names with the U+001E separator character; the
		// format must be cff.
		String constraints = "ri.sys.ObjClass=RiAutoStart\u001eRiAutoStart_OFF,ri.sys.ObjFormat=cff";
		String displayKeys = "ri.sys.Title,ri.sys.ObjClass,ri.sys.CreationDate";
		boolean globalGuruScope = true;
		ArrayList<String> systemIds = new ArrayList<String>();
		// The system id may be null and is still added to the list given to the chooser.
		KeyValMap connectInfo = (guru == null) ? null : guru.getPipeConnectionInfo();
		String systemId = (connectInfo == null) ? null : connectInfo.getValFor("SYSTEMID");
		systemIds.add(systemId);
		CffReader din = null;
		SimpleChooser chooser = new SimpleChooser(guru, null, "Choose an RiAutoStart File", null, constraints, displayKeys, globalGuruScope);
		try {
			chooser.setSystemIds(systemIds);
			chooser.pack();
			chooser.setVisible(true);
			// The selection is read once setVisible returns; an empty or blank selection counts as
			// a cancel.
			String selection = chooser.getSelected();
			if (selection == null || selection.trim().length() == 0) {
				JOptionPane.showMessageDialog(null, "Manual RiAutoStart run cancelled", "Cancel", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if (guru == null) {
				return;
			}
			// Locked only after the user has chosen, so the dialog never holds the lock;
			// super-user mode and ALL scope apply to the read below.
			_runLock.lock();
			guru.setSuperUserMode(true);
			guru.setGuruScope("SCOPE=ALL");
			Query query = new Query(selection);
			din = CffReader.createReader(guru, query);
			if (din != null) {
				GuruAgentFunction agentFunction = createInitializeFromCff(din);
				String title = determineTheTitle(guru, query);
				agentFunction.setAgentTitle(title);
				AgentThread agentThread = new AgentThread(agentFunction);
				agentThread.start();
			} else {
				JOptionPane.showMessageDialog(null, "No content selected", "No Content", JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception e) {
			String msg = e.toString();
			Emit.out(msg);
			JOptionPane.showMessageDialog(null, msg, "RiAutoStart Run Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		} finally {
			// restoreGuruScope is used here instead of setting LOCAL, and the lock is released
			// only if it was taken, since an early return or exception can happen before lock().
			if (guru != null) guru.restoreGuruScope();
			if (_runLock.isHeldByCurrentThread()) _runLock.unlock();
			try {
				if (din != null) din.close();
			} catch (Exception e) {
			}
			if (chooser != null) chooser.dispose();
		}
	}// promptUserAndRun()

	/**
	 * A null address uses the local hookup, and any other value connects to that address.
	 * Registering makes this object receive the riri callbacks. LOCAL is the default scope that
	 * the run paths widen for a time. If connecting throws, _primaryGuru keeps its earlier value.
	 */
	public void setGuru(String ipAddr) {
		try {
			String appName;
			if (ipAddr == null) {
				_primaryGuru = GuruAccessDirect.localHookup(false);
				appName = "GuruAgent";
			} else {
				_primaryGuru = GuruAccessDirect.connect(ipAddr);
				appName = "Remote GuruAgent";
			}
			if (_primaryGuru != null) {
				_primaryGuru.registerRiriApp(this, appName);
				GuruAccessDirect.setInactivityTimeout(_primaryGuru, 0);
				_primaryGuru.setSuperUserMode(true);
				_primaryGuru.setGuruScope("SCOPE=LOCAL");
			}
		} catch (Exception e) {
			Emit.out("Error. Unable to set Guru to " + ipAddr);
		}
	}// setGuru()

	/**
	 * Synchronized so that concurrent first callers connect only once; it can still return null,
	 * and callers check for that.
	 */
	public synchronized GuruMgr getMyGuru() {
		if (_primaryGuru == null) {
			setGuru(null);
		}
		return _primaryGuru;
	}

	/**
	 * Returns the first ri.sys.Title value as text, or null when the query fails, gives nothing or
	 * its first value is null.
	 */
	private String getTitleFor(GuruMgr guru, Query query) {
		List list = null;
		try {
			list = guru.keyValuesQuery_1Key(query, "ri.sys.Title");
		} catch (Exception e) {
		}
		if (list == null || list.size() <= 0) {
			return null;
		}
		Object ob = list.get(0);
		if (ob == null) {
			return null;
		}
		return ob.toString();
	}

	/**
	 * The log level comes from the level key of the LOG section and defaults to 1 if the key is
	 * missing or not a number. The title is the given one, then LOG ri.sys.Name, then LOG Name,
	 * then DEFAULT_LOGNAME. For example, a null title with LOG Name=Nightly gives keys ending
	 * ",ri.sys.Title=Nightly".
	 */
	private static void setupForEventLogging(GuruMgr guru, RiInfo info, String title) {
		Logger logger = Logger.instance();
		logger.open(guru);
		String logMsg = "GuruAgent(new) ver. " + SW_VERSION_NUMBER + " log";
		logger.out(0, logMsg, true);
		OrderedMap logEntry = info.get("LOG");
		if (logEntry == null) logEntry = new OrderedMap();
		int logLevel = 1;
		try {
			logLevel = Integer.parseInt(logEntry.getValueAsStringIgnoreCase("level"));
		} catch (Exception e) {
		}
		logger.setLogLevel(logLevel);

		if (title == null) {
			title = logEntry.getValueAsStringIgnoreCase("ri.sys.Name");
			if (title == null || title.length() == 0) {
				title = logEntry.getValueAsStringIgnoreCase("Name");
			}
			if (title == null || title.length() == 0) {
				title = DEFAULT_LOGNAME;
			}
		}
		String keys = _RiErrorLogKeys + ",ri.sys.Title=" + title;
		logger.setGuruKeysFrom(keys);
	}

	/**
	 * Asks Guru for the launch CID matching this agent's part number and the
	 * version registered in Guru.
	 *
	 * @return String - CID of the selected RiAutoStart file, or null if none
	 */
	private String doInitialHandshake(GuruMgr guru) {
		// The version registered under this part number selects which launch CID Guru hands back.
		String vNo = GuruHelper.getVersionFor(guru, "ri.sys.Name=" + MY_PARTNUMBER);
		String launchCid = GuruHelper.getLaunchCidFor(guru, MY_PARTNUMBER, vNo);
		if (launchCid == null || launchCid.length() == 0) {
			return null;
		}
		return launchCid;
	}

	private static String determineTheTitle(GuruMgr guru, Query query) {
		String title = null;
		try {
			// Example: Title blank, Name "Copy1", RevisionOf "R7" gives "Copy1(RID=R7)". Any
			// failure here leaves whatever title was built so far, or "".
			KvqList kvqList = guru.keyValuesQuery(query, Arrays.asList("ri.sys.Title", "ri.sys.Name", "ri.sys.RevisionOf"));
			KeyValMap map = kvqList.getMap(0);
			title = map.getValFor("ri.sys.Title");
			if (title == null || title.trim().length() == 0) {
				title = map.getValFor("ri.sys.Name");
			}
			if (title == null || title.trim().length() == 0) {
				title = "";
			}
			String rid = map.getValFor("ri.sys.RevisionOf");
			if (rid != null) {
				title += "(RID=" + rid + ")";
			}
		} catch (Exception e) {
		}
		if (title == null) {
			title = "";
		}
		return title;
	}

	/**
	 * Used to fetch a CID as RiAutoStart file and test it's contents. Throws
	 * exception if: no guru, the entry is not a cff/RiAutoStart file, or upon
	 * failure. Returns contents as byte array if successful
	 */
	private byte[] fetchBytesIfIsRiAutoStart(GuruMgr guru, Query query) throws GuruException {
		// Either check is enough: format cff passes whatever the class is, and class RiAutoStart
		// passes whatever the format is. Only the first entry of the query result is checked.
		if (guru == null) {
			throw new GuruException("No guru connection");
		}
		byte[] bytes = null;
		try {
			KvqList list = guru.keyValuesQuery(query, Arrays.asList("ri.sys.ObjClass", "ri.sys.ObjFormat"));
			if (list == null || list.size() == 0) {
				throw new GuruException("Content unavailable for [" + query + "]");
			}
			KeyValMap entry = list.getMap(0);
			if (entry == null || entry.size() == 0) {
				throw new GuruException("No ObjClass or ObjFormat information in file [" + query + "]");
			}
			String fmt = entry.getValFor("ri.sys.ObjFormat");
			String type = entry.getValFor("ri.sys.ObjClass");
			boolean isOk = false;
			if (fmt != null && fmt.equalsIgnoreCase("cff")) {
				isOk = true;
			} else if (type != null && type.equalsIgnoreCase("RiAutoStart")) {
				isOk = true;
			}

			if (!isOk) {
				throw new GuruException("Fetched CID but got a file of type: " + type + ", " + fmt);
			}
			// objRetrieve may give null; each caller handles null bytes itself.
			bytes = guru.objRetrieve(query);
		} catch (GuruException e) {
			// GuruExceptions are rethrown as they are so their message survives; any other
			// exception is wrapped.
			throw e;
		} catch (Exception e) {
			throw new GuruException("Error fetching RiAutoStart bytes: " + e);
		}
		return bytes;
	}// fetchBytesIfIsRiAutoStart()

	//==========
	// SAFE - START A NEW AGENT FUNCTION
	//----------
	/**
	 * Works for RiAutoStart file or just a NVPL edi config file.
	 *
	 * @param din
	 *            - Input data stream for the NVPL config data (CFF format
	 *            expected)
	 * @return AgentFunction (throws exception upon failure to initialize configuration)
	 */
	public GuruAgentFunction createInitializeFromCff(CffReader din) throws GuruException {
		// The order matters. Reading INFO leaves the reader just past that section, so cffStreamIn
		// gets the rest. Logging is set up first so the creation message in createAgentFunction
		// goes to the new log. Logging always uses _primaryGuru.
		try {
			RiInfo info = extractInfoSectionFrom(din);
			if (info == null) {
				throw new GuruException("Error initializing agent function: No input configuration data found.");
			}
			setupForEventLogging(_primaryGuru, info, _errorlogTitle);

			GuruAgentFunction agentFunction = createAgentFunction(info);
			agentFunction.setRiInfo(info);
			agentFunction.cffStreamIn(din);
			return agentFunction;
		} catch (GuruException e) {
			throw e;	// simply rethrow exception
		} catch (Exception e) {
			// The full stack trace is put into the message because only the message is printed and
			// logged upstream.
			Writer stackTraceWriter = new StringWriter();
			PrintWriter pw = new PrintWriter(stackTraceWriter);
			e.printStackTrace(pw);
			throw new GuruException("Error initializing agent function: " + e +
					"\nStackTrace: " + stackTraceWriter.toString());
		}
	}// createInitializeFromCff()

	/**
	 * Only works on config file that has a function/agent. Throws exception if
	 * the class name cannot be found or if error occurs during instantiation.
	 */
	public static GuruAgentFunction createAgentFunction(RiInfo info) throws GuruException {
		// A name with no dot is put in this package; for example "FunctionCopy" becomes
		// "ri.core.guruagent.FunctionCopy". The class needs a public no-arg constructor. A missing
		// FUNCTIONCLASSNAME ends in the generic catch with the name shown as null.
		String functionName = null;
		try {
			functionName = info.getAsString("FUNCTIONCLASSNAME");

			if (functionName.indexOf('.') < 0) {		// false if the package name is already there
				functionName = GURU_AGENT_BASE_PACKAGE + "." + functionName;
			}

			@SuppressWarnings("unchecked")
			Class<GuruAgentFunction> funcClass = (Class<GuruAgentFunction>) Class.forName(functionName);
			GuruAgentFunction agentFunction = funcClass.getConstructor().newInstance();
			Logger.instance().out(2, "GuruAgent created function: [" + agentFunction.getClass().getName() + ']');
			return agentFunction;
		} catch (NoSuchMethodException e) {
			throw new GuruException("Unable to create guru agent function '" + functionName + "' because: wrong class type. Must be of type '" +
					GURU_AGENT_BASE_PACKAGE + ".GuruAgentFunction'");
		} catch (ClassCastException e) {
			throw new GuruException("Unable to create guru agent function '" + functionName + "' because: wrong class type. Must be of type '" +
					GURU_AGENT_BASE_PACKAGE + ".GuruAgentFunction'");
		} catch (Exception e) {
			throw new GuruException("Unable to create guru agent function: '" + functionName + "' because " + e);
		}
	}//createAgentFunction()

	/**
	 * Extracts the INFO section of a CFF config file input stream or RiAutoStart
	 * file input stream.
	 *
	 * @param din
	 *            CffReader
	 * @return INFO section if it exists in the file. Returns null if there is no
	 *         INFO section in the file.
	 */
	public static RiInfo extractInfoSectionFrom(CffReader din) throws IOException {
		// Items before INFO are read and thrown away, and the name is matched ignoring case. It
		// returns null when the reader has no more items or is no longer ready. RiInfo is built
		// from the reader at its current position.
		if (din == null) {
			return null;
		}
		// use the CFF reader to step through the items etc
		String itemName;
		while (true) {
			if (!din.ready()) {
				return null;
			}
			itemName = din.getNextItem();
			if (itemName == null) {
				return null;	// NOT FOUND!
			}
			if (itemName.equalsIgnoreCase("INFO")) {
				return new RiInfo(din);
			}
		}
	}// extractInfoSectionFrom()

	//===============
	// CALLBACKS
	//---------------

	/**
	 * Function calls this to clear itself from the list.
	 *
	 * @param agentFunction
	 */
	public void agentFunctionExited(GuruAgentFunction agentFunction) {
	}// agentFunctionExited()

	//===============
	// RiApp HANDLERS
	//---------------

	@Override
	public void ririExitApplication() {
		// Unregister errors are ignored so that closeDown always runs.
		try {
			getMyGuru().unregisterRiriApp(this);
		} catch (Exception e) {
		}
		closeDown();
	}

	@Override
	public void ririUserChanged(String cid) {
		Emit.out("GuruAgent: user changed: " + cid);
	}

	@Override
	public void ririZorderTop() {

	}

	// for RiApp2
	@Override
	public void receiveGuruSystemMessage(GuruSystemMessage sm) {
		Emit.out("GuruAgent recvd SM: " + sm);
	}

	/** Handles AS (launch cids) and AQ (report part number and version) messages */
	@Override
	public void ririMessage(String cmd, String[] values) {
		if (!_ririCommsEnabled) {
			return;	// disabled upon exit
		}
		Emit.out("GuruAgent: received ririMessage: cmd=[" + cmd + "] val=[" + RiriSep.convertRiriToAscii(values, ',') + "]");
		// Command names are matched ignoring case; any other command is only printed.
		if (cmd != null) {
			if (cmd.equalsIgnoreCase("AS")) {
				handleMsg_AS(values);
			} else if (cmd.equalsIgnoreCase("AQ")) {
				handleMsg_AQ(values);
			}
		}
	}//ririMessage()

	/**
	 * Each parameter is searched for "launchcid=" ignoring case, and the CID is everything after
	 * it; "x,LaunchCid=ABC" gives "ABC". It runs on the callback thread, so in sequential mode the
	 * joins hold that thread until each function ends. Errors are logged at level 2.
	 */
	private void handleMsg_AS(String[] parameters) {
		Emit.out("GuruAgent(" + (new Date()) + "): got riri AS: " + RiriSep.convertRiriToAscii(parameters, ','));
		ArrayList<String> launchCids = new ArrayList<String>();
		String keyname = "launchcid=";
		String aParam;
		int ndx, paramCnt = (parameters == null) ? 0 : parameters.length;
		for (int pNdx = 0; pNdx < paramCnt; pNdx++) {
			aParam = parameters[pNdx];
			ndx = aParam.toLowerCase().indexOf(keyname);
			if (ndx >= 0) {
				String cid = aParam.substring(ndx + keyname.length());
				launchCids.add(cid);
				Emit.out("  >>GuruAgent: need to launch cid=" + cid);
			}
		}

		// execute the cids found
		for (String cid : launchCids) {
			AgentThread agentThread = null;
			try {
				agentThread = runThisCid(cid);	// cid should be an RiAutoStart cid
			} catch (GuruException e) {
				Emit.out(e.getMessage());
				log(2, e.getMessage());
			}
			if (_runSequentially && agentThread != null) {
				try {
					agentThread.join();
				} catch (InterruptedException e) {
				}
			}
		}
	}//handleMsg_AS()

	/**
	 * Replies by setting appPn and appVer attributes on the Guru connection, with the version
	 * looked up fresh on each message.
	 */
	private void handleMsg_AQ(String[] values) {
		Emit.out("GuruAgent: got riri AQ: " + RiriSep.convertRiriToAscii(values, ','));
		GuruMgr guru = getMyGuru();
		String vNo = GuruHelper.getVersionFor(guru, "ri.sys.Name=" + MY_PARTNUMBER);
		setAppPnAndVer(guru, MY_PARTNUMBER, vNo);
	}//handleMsg_AQ()

	/**
	 * Each attribute is skipped when its value is null; a failure is printed and not thrown.
	 */
	private static void setAppPnAndVer(GuruMgr guru, String appPartNumber, String appVersion) {
		if (guru == null) {
			return;
		}
		try {
			if (appPartNumber != null) {
				guru.attributeSet(new KeyValPair("appPn", appPartNumber));
			}
			if (appVersion != null) {
				guru.attributeSet(new KeyValPair("appVer", appVersion));
			}
			Emit.out("AQ setAppPnAndVer sent appPn=" + appPartNumber + ", appVer=" + appVersion);
		} catch (Exception e) {
			System.out.println("Exception in setAppPnAndVer(): " + e);
		}
	}//setAppPnAndVer()

	//===============
	// OTHER
	//---------------
	private static void log(int level, String s) {
		Logger.instance().out(level, s);
	}

	//===============
	// MAIN APP
	//---------------
	private static void showUsage() {
		System.out.println("");
		System.out.println("GuruAgent usage:");
		System.out.println("java -cp GuruAgent.jar ri.core.guruagent.GuruAgent <command line parameters>");
		System.out.println("Command line parameters:");
		System.out.println("  -prompt: prompts user for file to execute");
		System.out.println("  -runFile <filename>: file to run (note: optional, can be repeated multiple times)");
		System.out.println("  -runCid <cid>: Guru CID to run (note: optional, can be repeated multiple times)");
		System.out.println("  -monitor: starts the continuous monitor (note: program keeps running)");
		System.out.println("  -runPending: checks for and runs pending guru tasks (note: this is default if no runFile or runCid)");
		System.out.println("  -noPending: Do not run the check for pending tasks (even for the default case of no runFiles or runCids)");
		System.out.println("  -guru <ip adress>: indicates which Guru to use for RiAutoStart files and logging (instead of local Guru)");
		System.out.println("  -help: shows this explanation");
		System.out.println("");
		System.out.println("Note: if no 'runFiles' or 'runCids' specified then 'runPending' is on by default.");
		System.out.println("");
		System.out.println("Example command line parameters:");
		System.out.println("  -runFile myFile.cff -runFile another.cff -runCid FEM4FSXAFRNKDW00");
		System.out.println("");
		System.exit(0);
	}

	/**
	 * Flag names ignore case; "-prompt" matches as a prefix, and any argument containing "help"
	 * shows the usage. A flag that needs a value but comes last is ignored. With no CIDs or files,
	 * pending runs by default, and -noPending always wins: "-runCid A -runPending -noPending" runs
	 * only A.
	 */
	public static void main(String args[]) {
		ArrayList<String> cids = new ArrayList<String>();
		ArrayList<File> files = new ArrayList<File>();
		boolean runPending = false;
		boolean noPending = false;
		boolean startMonitor = false;
		boolean promptUser = false;
		String guruAddr = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				continue;
			}
			if (args[i].toLowerCase().startsWith("-prompt")) {
				promptUser = true;
			} else if (args[i].equalsIgnoreCase("-runCid")) {
				i++;
				if (i < args.length) {
					cids.add(args[i]);
				}
			} else if (args[i].equalsIgnoreCase("-runFile")) {
				i++;
				if (i < args.length) {
					files.add(new File(args[i]));
				}
			} else if (args[i].equalsIgnoreCase("-runPending") || args[i].equalsIgnoreCase("-pending")) {
				runPending = true;
			} else if (args[i].equalsIgnoreCase("-noPending")) {
				noPending = true;
			} else if (args[i].equalsIgnoreCase("-monitor")) {
				startMonitor = true;
			} else if (args[i].equalsIgnoreCase("-noexit")) {
				_canSystemExit = false;
			} else if (args[i].equalsIgnoreCase("-guru")) {
				i++;
				if (i < args.length) {
					guruAddr = args[i];	// use this guru instead of local
				}
			} else if (args[i].toLowerCase().contains("help")) {
				showUsage();
			}
		}
		if (files.size() == 0 && cids.size() == 0) {
			runPending = true;
		}
		if (noPending) {
			runPending = false;
		}
		System.out.println("GuruAgent command line settings:");
		if (cids.size() > 0) {
			System.out.println("    Run: " + ((cids.size() == 0) ? "" : cids));
		}
		if (files.size() > 0) {
			System.out.println("    Run: " + ((files.size() == 0) ? "" : files));
		}
		if (runPending) {
			System.out.println("    Run pending tasks");
		}
		if (startMonitor) {
			System.out.println("    Monitor");
		}
		if (promptUser) {
			System.out.println("    Prompt user for launch CID");
		}
		if (guruAddr == null) {
			System.out.println("    Use local Guru");
		} else {
			System.out.println("    Use Guru " + guruAddr);
		}
		System.out.println("");
		// Built after parsing, with system exit allowed and sequential runs on.
		_guruAgent = new GuruAgent_NEW(true, true);
		if (guruAddr != null) {
			_guruAgent.setGuru(guruAddr);
		}
		if (promptUser) {
			String cid = null;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					_guruAgent.promptUserAndRun();
				}
			};
			// invokeLater returns at once, so the dialog can show while the CIDs and files below
			// run.
			SwingUtilities.invokeLater(runnable);	// launch this so that the prompt shows while execute cids and files
		}
		// Each execute call joins its thread before returning, because the agent runs
		// sequentially.
		for (String cid : cids) {
			_guruAgent.execute(cid, null, false);
		}
		for (File file : files) {
			_guruAgent.execute(null, file, false);
		}
		// run pending tasks last ensures that other fiddlings have happened before letting pending tasks occur
		if (runPending) {
			_guruAgent.execute(null, null, true);
		}
		// With canSystemExit true the thread is not a daemon, so the JVM keeps running in its idle
		// loop.
		if (startMonitor) {
			_guruAgent.start();
		}
	}//main()
}
