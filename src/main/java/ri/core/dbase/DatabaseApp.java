package ri.core.dbase;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

import ri.core.container.OrderedMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.GuruMgrListener;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.panel.Emit;
import ri.core.riri.Ripload;
import ri.core.riri.RiriApp;
import ri.core.riri.RiriAppExitListener;
import ri.core.rtpanel.DbManager;
import ri.core.util.Csv;
import ri.core.util.RiNumC;

/**
 * The database SmApp for processing table and index SM messages.
 */
public class DatabaseApp implements RiriApp, GuruMgrListener
{
	private long _timeOfLastFilePurge = -1;
	private static final String _appVersionNo = "1";

	private String pathChk = null;
	private String _smReceiveChannel = null;
	private String _cmdlineSM = null;
	private boolean _smEchoMode = false;
	private String dBaseNameChk = null;
	private String dbPath = null;
	private static int _instanceCntr = 0;
	private int _instanceNdx = -1;

	private SmDbHandler _smDbHandler = new SmDbHandler();
	private HashMap<String, Connection> _connections = new HashMap<String, Connection>();
	private ArrayList<RiriAppExitListener> _exitListeners = new ArrayList<RiriAppExitListener>();
    private SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSSS");
	private SmActionThread _smActionThread = null;
	private LinkedList<GuruSystemMessage> _smQueue = new LinkedList<GuruSystemMessage>();

	public DatabaseApp(String smDstFieldCsv, String[] args, boolean smEchoMode)
	{
		_smEchoMode = smEchoMode;

		// Instance numbers start at 1 and appear only in log output.
		_instanceNdx = ++_instanceCntr;

		// default receive channel, may be replaced by the command line
		_smReceiveChannel = new StringBuilder("db_").append(new RiNumC()).toString();
		String cmdLine = DbManager.getAsSpaceDelimitedString(args);
		_cmdlineSM = cmdLine;

		// Runs before the command line is parsed, so the UI title registered there carries the
		// generated channel even when the last argument replaces it.
		doReconnect(true);

		boolean isOk = executeCommandlineArgs(smDstFieldCsv);
		String msg = new StringBuilder("SmDatabase[").append(_instanceNdx).append("]. Version ").append(_appVersionNo).append(", channel ").append(_smReceiveChannel).toString();
		System.out.println(msg);
		Emit.out(msg);
		if (!isOk)
		{
			System.out.println(new StringBuilder("Error. Initialization Failed (issuing SM: ").append(_cmdlineSM).append(").").toString());
		}
	}

	private boolean executeCommandlineArgs(String smDstFieldCsv)
	{
		// command may look like:
		//
		// dispatcher = db -sm redshift results srcpath=dpDatabaseFiles\x100db,database=2910_db_merge.sqlite
		// or
		// SMAPP -ksm db -sm redshift results srcpath=dpDatabaseFiles\x100db,database=2910_db_merge.sqlite mychannel

		int argCnt, argNdx;
		String cmd, msg;
		String[] cmdLineArgs = Csv.toArray(_cmdlineSM, ' ');

		argCnt = cmdLineArgs==null? 0:cmdLineArgs.length;

		if (argCnt < 1)
		{
			return false;
		}

		argNdx = 0;
		// Only -sm is handled; any other first argument makes initialization report failure.
		cmd = cmdLineArgs[argNdx++].toLowerCase();
		if (cmd.equals("-sm"))
		{// assemble SM and issue
			String toChannel = cmdLineArgs[argNdx++];
			SmContent smc = new SmContent(cmdLineArgs[argNdx++], true);
			// Entries after the header, up to but excluding the last, are sub messages. For "-sm
			// redshift results srcpath=a,database=b mychannel" argCnt is 5: index 1 is the target
			// channel, 2 the header, 3 the only sub message and 4 the return channel.
			while (argNdx < (argCnt - 1))
			{// all the rest (except the last entry) are SM messages.
				smc.newMsg();
				msg = cmdLineArgs[argNdx++];
				String [] pairs = Csv.toArray(msg, ',');
				for (int j=0; j < pairs.length; j++)
				{
					// A later srcpath or database entry overrides an earlier one, so
					// doDatabaseAction sees the last value given.
					String [] keyVal = pairs[j].split("=");
					if(keyVal[0].equalsIgnoreCase("srcpath"))
					{
						pathChk = keyVal[1];
					}
					if(keyVal[0].equalsIgnoreCase("database"))
					{
						dBaseNameChk = keyVal[1];
					}
				}
			    System.out.println("path: " + pathChk);
			    System.out.println("dBaseName: " + dBaseNameChk);

				smc.addSubMsg(msg, true);
			}
			if (argCnt > 0)
			{
				smc.newMsg();
				msg = cmdLineArgs[argCnt - 1];// the last one is always the return channel
				// MYCHANNEL in any case keeps the generated channel; any other value becomes the
				// channel this app listens on.
				if (msg == null || msg.equalsIgnoreCase("MYCHANNEL"))
				{
					msg = _smReceiveChannel;// use my own channel
				}
				else
				{
					_smReceiveChannel = msg;// set my channel to this one
				}
				smc.addSubMsg(msg, true);
			}
			try
			{
				// we should use local guru address but we don't know what that address is
				// at this point. For the local guru the destination address is irrelevant
				// (the local guru will set it to be the local guru address by default when it
				// receives the SM).
				if (smDstFieldCsv == null)
				{
					smDstFieldCsv = "00000000";
				}
				sendSm(new GuruSystemMessage(smDstFieldCsv, null, toChannel, smc));
			}
			catch (Exception e)
			{
				System.out.println(new StringBuilder("Error sending initial SM: ").append(e).toString());
				e.printStackTrace();
				return false;
			}
		}
		else
		{// not supported
			return false;
		}
		return true;
	}

	private void doReconnect(boolean verbose)
	{
		GuruMgr guru = null;
		try
		{
			guru = GuruAccess.instance("local");
		}
		catch (Exception e)
		{
		}
		// Without a guru this object is not added as a listener, so no reconnect callback will
		// reach it.
		if (guru == null)
		{
			if(verbose)
			{
				System.out.println(new StringBuilder("SmDatabase[").append(_instanceNdx).append("] unable to connect to local guru").toString());
				Emit.out(new StringBuilder("doReconnectL SmDatabase[").append(_instanceNdx).append("] unable to connect to local guru").toString());
			}
			return;
		}

		guru.addGuruMgrListener(this);
		// Privilege is necessary to enable SM.
		guru.setSuperUserMode(true);

		//
		String uiTitle = new StringBuilder("Database on SM channel ").append(_smReceiveChannel).toString();
		guru.registerRiriApp(this, uiTitle);

		GuruAccess.setInactivityTimeout(guru, 0);

		try
		{
			guru.enableSM(true);
		}
		catch (Exception e)
		{
			String errMsg = new StringBuilder("SmDatabase[").append(_instanceNdx).append("] Enabling of SM failed because ").append(e).toString();
			if(verbose)
			{
				Emit.out(errMsg);
				System.out.println(errMsg);
			}
			System.out.println(new StringBuilder("SmDatabase[").append(_instanceNdx).append("] error enabling SM: ").append(errMsg).toString());
			return;
		}

		if(verbose)
		{
			Emit.out(new StringBuilder("SmDatabase[").append(_instanceNdx).append("] Connected to local guru, SM is enabled.").toString());
			System.out.println(new StringBuilder("SmDatabase[").append(_instanceNdx).append("] Connected to local guru, SM is enabled.").toString());
		}
	}

	public void addRiriAppExitListener(RiriAppExitListener l)
	{
		_exitListeners.add(l);
	}

	// RiriApp
	public void ririExitApplication()
	{
		// Listeners are told before the app unregisters and before the action thread is asked to
		// stop.
		for (RiriAppExitListener listener : _exitListeners)
		{
			listener.ririAppExited(this);
		}
		// unregister from local guru
		try { GuruAccess.instance().unregisterRiriApp(this); } catch (Exception e) {}
		if(_smActionThread!=null)
		{
			// closeIt only clears the flag. The thread leaves its loop once the queue is empty and
			// the 1 s wait has passed, so queued messages are still handled first.
			_smActionThread.closeIt();
			_smActionThread = null;
		}
	}

	// n/a
	public void ririUserChanged(String cid)
	{
	}

	public void ririZorderTop()
	{
	}

	// RiriApp
	public void receiveGuruSystemMessage(GuruSystemMessage sm)
	{
		if (sm == null)
		{
			return;
		}
		String channel = sm.getChannelAsString();
		if (channel == null)
		{
			return;
		}
		// Only messages on the current receive channel are queued; others are dropped silently.
		if (!channel.equals(_smReceiveChannel))
		{// ignore if given channel is not ours
			return;
		}

		if (_smEchoMode)
		{
			StringBuilder sb = new StringBuilder(new Ripload(sm.getAsRiriBytes()).toString());
			// handle msgs that have junk nulls at ends of msgs
			for (int i = sb.length() - 1; i >= 0; i--)
			{
				if (sb.charAt(i) == 0)
				{
					sb.deleteCharAt(i);
				}
			}
			System.out.println(new StringBuilder("DB SM IN[").append(_instanceNdx).append("]< ").append(sb.toString()).toString());
		}

		synchronized (_smQueue)
		{// protect the queue
			_smQueue.addLast(sm);

			// Only a warning; the queue has no cap and keeps every message.
			if (_smQueue.size() > 100)
			{// something wrong if we are getting this large
				System.out.println(new StringBuilder("DatabaseApp smQueue is piling up. size=").append(_smQueue.size()).toString());
			}
			// Wakes the action thread if it is waiting on the queue.
			_smQueue.notify();
			// check to see if action thread is running
			if (_smActionThread == null)
			{// no, we want to start it up running.
				_smActionThread = new SmActionThread();
				_smActionThread.setDaemon(true);
				_smActionThread.start();
			}
		}
	}

	class SmActionThread extends Thread
	{
		volatile boolean _keepGoing = true;

		// this is run on a different thread to be sure that database actions
		// are done in an organized (sequential) manner. This protects the 
		// data from corruption
		public SmActionThread()
		{
		}
		
		public void closeIt()
		{
			_keepGoing = false;
		}

		public void run()
		{
			long tstart, tstop, timeWaited;
			GuruSystemMessage smm;

			while (_keepGoing)
			{
				try
				{
					tstop = 0;
					// handle queued messages until the queue is empty
					for (;;)
					{// only get one at a time- release the queue lock asap
						smm = null;
						synchronized (_smQueue)
						{// protect the queue access
							if (_smQueue.size() > 0)
							{
								smm = _smQueue.removeFirst();
							}
						}
						if (smm == null)
						{// nothing to do, wait for it
							synchronized (_smQueue)
							{
								// wait for 1S max before checking again in case we have an error and there are no more messages coming in
								try
								{
									// The timed wait plus the break returns to the outer loop,
									// which is how closeIt takes effect within about a second when
									// idle.
									_smQueue.wait(1000);
								}
								catch (InterruptedException e)
								{
								}
							}
							break;
						}
						// we have something to do
						tstart = System.currentTimeMillis();
						try
						{//get lock up to 1 minute
							// Serializes database work with other users of CoordinateDbaseUse. The
							// unlock in finally runs after the action even if the wait was
							// interrupted.
							CoordinateDbaseUse.tryLock(1000 * 60);
							tstop = System.currentTimeMillis();
						}
						catch (InterruptedException e)
						{
							System.out.println(new StringBuilder("ERROR trying to acquire CoordinateDbaseUse: ").append(e).toString());
						}
						// If tryLock was interrupted, tstop still holds 0 or an earlier message's
						// time, so the difference is not positive and nothing is reported.
						timeWaited = tstop - tstart;
						// report any wait for the lock
						if (timeWaited > 0)
						{
							System.out.println(new StringBuilder("<<< DataBase App - CoordinateDbaseUse.Locked waited >>> ").append(timeWaited).append("ms  (").append(dateFmt.format(new Date())).append(")").toString());
						}
						try
						{
							doDatabaseAction(smm);
						}
						finally
						{
							CoordinateDbaseUse.unlock();
						}
					}
				}
				catch (RuntimeException | Error e)
				{
					System.out.println(new StringBuilder("UNEXPECTED ERROR. DatabaseApp action thread got unexpected aborting error: ").append(e).toString());
					// Clearing the field lets the next received message start a new action thread.
					synchronized (_smQueue)
					{
						if (_smActionThread == this)
						{
							_smActionThread = null;
						}
					}
					_keepGoing = false;
				}
			}
		}
	}

	/**
	 * Deletes the .sqlite and .ritdb files older than daysBack days from dirWay,
	 * and empty ones older than one day. Runs at most once per hour.
	 * 
	 * @param daysBack
	 *            Files older than this number of days will be deleted.
	 * @param dirWay
	 *            Directory holding the database files.
	 */
	public void deleteDbFilesOlderThanNdays(final int daysBack, String dirWay)
	{
		final File directory;
		long timeNow;
		long timeSinceLastPurge;
		long timeBetweenPurges;

		// purge only done at max once per hour
		timeNow = System.currentTimeMillis();
		timeSinceLastPurge = timeNow - _timeOfLastFilePurge;
		timeBetweenPurges = 60 * 60 * 1000L;// once / hour max
		if (_timeOfLastFilePurge != -1 && timeSinceLastPurge < timeBetweenPurges)
		{// too soon to purge
			return;
		}
		// start the purge
		_timeOfLastFilePurge = timeNow;
		directory = new File(dirWay);
		if (!directory.exists())
		{
			System.out.println(new StringBuilder("Error: unable to purge database files from ").append(dirWay).append(" because: directory does not exist").toString());
			return;// nothing to purge
		}
		// Collections of the files I want to delete.
		final File[] listFiles = directory.listFiles(new FileFilter()
		{
			public boolean accept(File file)
			{
				if (!file.getName().endsWith(".sqlite") && !file.getName().endsWith(".ritdb"))
					return false;
				else
					return true;
			}
		});

		int deleteCnt = 0;
		// Cast before multiplying so the product is a long: 30 days gives 2,592,000,000 ms, which
		// would overflow an int.
		long purgeTime = ((long) daysBack) * 24 * 60 * 60 * 1000;
		// wait 24 hours before delete any zero length files that are older than 0 days
		long waitToPurgeTime = 24 * 60 * 60 * 1000; 
	
		for (File listFile : listFiles)
		{
			// Calculate the last modified for each file, then delete the matching ones
			long diff = timeNow - listFile.lastModified();
			// Zero-length files go after one day whatever daysBack is; other files only once older
			// than daysBack days.
			if (diff > purgeTime || 
			   (listFile.length()==0 && diff > waitToPurgeTime) )	// Valid format plus older then N days
			{
				// Delete them
				if (listFile.delete())
				{
					deleteCnt++;
					System.out.println(new StringBuilder("Note: Deleted database file: ").append(listFile.getAbsolutePath()).append(" because: older than ").append(daysBack).append(" days").toString());
				}
				else
				{
					System.out.println(new StringBuilder("Warning: Unable to delete old database file: ").append(listFile.getAbsolutePath()).append(" (dated ").append(new Date(listFile.lastModified())).append(")").toString());
				}
			}
		}
		// The summary line is printed only when three or more files were deleted.
		if (deleteCnt > 2)
		{
			System.out.println(new StringBuilder("    Deleted ").append(deleteCnt).append(" database files older than ").append(daysBack).append(" days from ").append(dirWay).toString());
		}
	}

	// action thread
	public void doDatabaseAction(GuruSystemMessage sm)
	{
		// The default file is td_<channel>.sqlite, resolved against the working directory.
		String dbName = new StringBuilder("td_").append(_smReceiveChannel).append(".sqlite").toString();

		if (pathChk != null && _smReceiveChannel.equals(dBaseNameChk))
		{
			// Keeps all but the last 15 characters of srcpath: a 20-character srcpath leaves its
			// first 5, a shorter one nothing. dbPath is set only when srcpath is given and the channel
			// equals the database value from the command line; otherwise it keeps its earlier value.
			dbPath = pathChk.substring(0, Math.max(0, pathChk.length() - 15));
		}
		// Unless srcpath is missing or exactly "results", the file becomes dbPath followed by the
		// channel and ".sqlite" instead of the td_ name.
		if (pathChk != null && !pathChk.equals("results"))
		{
			dbName =  new StringBuilder().append(dbPath).append(_smReceiveChannel).append(".sqlite").toString();
		}
		Connection sqlConnection = null;

		try
		{
			// If no db-file remote address defined, no db action can take place
			if (dbName != null)
			{
				// find connection for this file: throws sqlexc
				sqlConnection = _connections.get(dbName);
				
				if (sqlConnection == null)
				{
					//purge here because sqlConnection == null is true only very first time and maybe 
					//after device reconnection the first time for a new database file
					//Files older than 30 days (number of days passed into this method) will be deleted, also all new empty databases over a day old.
					if (dbPath != null)
					{
						deleteDbFilesOlderThanNdays(30, dbPath);
					}
					// connection pooling, open a new one unless one is found
					sqlConnection = openOn(dbName);
					_connections.put(dbName, sqlConnection);
					//should speed up DB work on slow machines
					try
					{
						SmDbHandler.doExecuteUpdate(sqlConnection, "PRAGMA synchronous = OFF;");
						SmDbHandler.doExecuteUpdate(sqlConnection, "PRAGMA journal_mode = OFF;");
						//check if busy wait up to 500ms
						SmDbHandler.doExecuteUpdate(sqlConnection, "PRAGMA busy_timeout = 500;");
					}
					catch (Exception e) {}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(new StringBuilder("DatabaseApp Error: Unable to fetch dbase file because: ").append(e).toString());
		}

		//now continue only if the file is open and the channel is OK
		//here it also broke down if we was unable to create file
		if (sqlConnection == null)
		{
			return;
		}
		try
		{
			// default state for connections.
			sqlConnection.setAutoCommit(false);
		}
		catch (Exception e) {}

		SmContent smc = sm.getMessageContent();
		int msgCnt = smc == null ? 0:smc.getMsgCnt();
 		OrderedMap map;
		String cmd, val;
		int subMsgCnt;

		for (int ndxMsg = 0; ndxMsg < msgCnt; ndxMsg++)
		{
			// The first entry names the command; when its key is null, its value is used instead.
			map = smc.getMsgAsOrderedMap(ndxMsg, true);
			subMsgCnt = map == null ? 0 : map.size();
			if (subMsgCnt == 0)
			{ // nothing to do
				continue;
			}
			// cmdVal is required (first into the msg)
			cmd = map.getKeyAtAsString(0);
			val = map.getValueAtAsString(0);
			if (cmd == null)
			{
				cmd = val;
			}
			if (cmd == null)
			{
				continue;// nothing to do
			}

			try
			{
				// Commits, closes the file and shuts the app down; any later sub messages in this
				// SM are not processed.
				if (cmd.equalsIgnoreCase("unsubscribe"))
				{
					sqlConnection.commit();
					closeup(dbName);
					ririExitApplication();
					return;
				}
				else
				//check reconnect SM
				if (cmd.equalsIgnoreCase("reconnect"))
				{// only reconnect after guru reconnect
					// explicitly close this connection
					if (sqlConnection != null)
					{
						// Closed without a commit; the reopened connection serves the remaining
						// messages of this SM.
						sqlConnection.close();
						sqlConnection = null;
					}
					try
					{ // no connection found or was closed, open a new one
						if (dbName != null)
						{
							sqlConnection = openOn(dbName);
							_connections.put(dbName, sqlConnection);
						}
					}
					catch (Exception e)
					{
						System.out.println(new StringBuilder("DatabaseApp Error: Unable to fetch dbase file because: ").append(e).toString());
					}
					if (sqlConnection == null)
					{
						return;
					}

					try
					{
						SmDbHandler.doExecuteUpdate(sqlConnection, "PRAGMA synchronous = OFF;");
					}
					catch (Exception e) {}
					try
					{
						SmDbHandler.doExecuteUpdate(sqlConnection, "PRAGMA journal_mode = OFF;");
					}
					catch (Exception e) {}
					try
					{
						sqlConnection.setAutoCommit(false);
					}
					catch (Exception e) {}
					continue;
				}
				sqlConnection.setAutoCommit(false);
				_smDbHandler.parseSmMsgDB(dbName, sqlConnection, map, sm, _smEchoMode);
			}
			catch (Exception e)
			{
				System.out.println(new StringBuilder("SmDatabase: Exception [").append(e).append("] msg [").append(map).append("]").toString());
				e.printStackTrace();
			}
			catch (Error e)
			{
				System.out.println(new StringBuilder("SmDatabase: Error [").append(e).append("] msg [").append(map).append("]").toString());
				e.printStackTrace();
				System.out.println(new StringBuilder("Error from SmDbHandler:").append(e).toString());
			}
		}
	}

	public static void vacuumIt(Connection sqlConnection)
	{
		// A null connection is ignored, and VACUUM failures are only printed.
		if (sqlConnection==null)
		{
			return;
		}

		Statement statement = null;
		try
		{
			statement = sqlConnection.createStatement();
			statement.executeUpdate("VACUUM");
		}
		catch (Exception e)
		{
			System.out.println(new StringBuilder("Error vacuuming the database: ").append(e).toString());
		}
		finally
		{
			try
			{
				statement.close();
			}
			catch (Exception e) {}
		}
	}

	public void sendSm(GuruSystemMessage sm) throws GuruException
	{
		GuruMgr guru = GuruAccess.instance();
		if (guru == null)
		{
			GuruAccess.localHookup(true);// THIS THROWS WHEN ERROR
			guru = GuruAccess.instance();
		}
		// After a hookup the manager is fetched again; it is still null when the hookup failed.
		if (guru != null)
		{
			if (_smEchoMode)
			{
				System.out.println(new StringBuilder("DB SM OUT[").append(_instanceNdx).append("]> ").append(new Ripload(sm.getAsRiriBytes()).toString()).toString());
			}
			guru.systemMessageBroadcast(sm);
		}
		else
		{
			if (_smEchoMode)
			{
				System.out.println(new StringBuilder("Error no Guru. DB Cannot send SM [").append(new Ripload(sm.getAsRiriBytes()).toString()).append("]").toString());
			}
		}
	}

	public void guruMgrClosed(GuruMgr guru)
	{
		System.out.println("Guru is gone.");
	}

	public void guruMgrReconnected(GuruMgr guru)
	{
		doReconnect(false);
	}

	private Connection openOn(String dbName) throws SQLException, ClassNotFoundException
	{
		Connection sqlConnection = null;
		File dbFile = new File(dbName);
		// close any connection already open on this file
		closeup(dbName);

		try
		{
			sqlConnection = DbaseUtil.doConnectTo("sqlite",
													null,
													false,
													dbFile.getAbsolutePath(),
													null,
													null,
													false);
		}
		catch (SQLException e)
		{
			closeup(dbName);
			throw e;
		}
		catch (ClassNotFoundException e)
		{
			closeup(dbName);
			throw e;
		}
		// A null from the driver becomes an exception, so callers never store a null connection.
		if (sqlConnection == null)
		{
			throw new SQLException("SmDatabase Error: Unable to establish a database connection");
		}
		return sqlConnection;
	}

	public void closeup(String dbName)
	{
		if (dbName == null)
		{
			return;
		}
		Connection sqlConnection = _connections.get(dbName);
		if (sqlConnection == null)
		{
			return;// nothing to close
		}
		try
		{
			sqlConnection.close();
		}
		catch (Exception e) {}
		// The entry is removed even if close failed.
		_connections.remove(dbName);
	}

	/**
	 * -sm &lt;toChannel&gt; &lt;stem&gt; srcpath=&lt;path&gt;,database=&lt;name&gt; &lt;channel|MYCHANNEL&gt;
	 */
	public static void main(String[] args) throws InterruptedException
	{
		final CountDownLatch exited = new CountDownLatch(1);
		DatabaseApp app = new DatabaseApp(null, args, false);
		app.addRiriAppExitListener(a -> exited.countDown());
		// the Guru and action threads are daemons: stay up while the Guru connection lives
		if (GuruAccess.instance() != null)
		{
			exited.await();
		}
	}
}
