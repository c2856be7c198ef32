/*
 * Starts a guru-connected agent that loads an autostart configuration and hands it to a pluggable
 * agent function for execution. The constructor runs init, which parses the command line and
 * attaches to a guru. It then gets a config reader from one of four sources: a CID named on the
 * command line, a file named on the command line, the launch CID registered for this part number,
 * or a chooser the user picks from. From that reader, init pulls the INFO section, sets up event
 * logging, builds the function named there, streams the rest of the config into it and calls
 * doExecute. Every fatal path goes through doExit, which unregisters from the guru and ends the
 * process unless -NOEXIT was given.
 */
package ri.core.guruagent;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import ri.core.cff.CffReader;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guru.chooser.SimpleChooser;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.panel.Emit;
import ri.core.riri.RiriApp;
import ri.core.riri.RiriApp2;

/**
 *This is the Guru Agent!
 *Call it with a CID of an Autostart object
*/
public class GuruAgent implements RiriApp, RiriApp2
{
	protected static final String SW_VERSION_NUMBER         = "107";

	public    static final String MY_PARTNUMBER             = "GFKF0X2A";
	protected static final String GURU_AGENT_BASE_PACKAGE   = "ri.core.guruagent";

  private static final String DEFAULT_LOGNAME = "CopyAgentLog";

  /**
   * Fixed guru keys for the error log object; setupForEventLogging appends a ri.sys.Title pair to
   * them.
   */
  private static final String _RiErrorLogKeys=  "ri.sys.Name=CopyAgentLog,ri.sys.ObjClass=RiErrorLog,ri.sys.SourceApp=GFKF0X2A,ri.sys.ObjFormat=text";

  /**
   * Static, so the settings carry across instances; init resets _canSystemExit to true on each run
   * but never resets _permanentOnMode.
   */
  private static boolean _permanentOnMode   = false;
  private static boolean _canSystemExit	    = true;
  
  private        boolean _debugMode         = false;
  private        String  _errorlogTitle     = null;
  private        String  _launchCid         = null;
  private		 GuruAgentFunction _agentFunction   = null;
  private        GuruMgr _primaryGuru       = null;
  private        CffReader _dinConfigFile     = null;
  
  public static  GuruAgentFunction[] functions = {
	 new FunctionAdiDeploy()
	,new FunctionCopy()
	,new FunctionGuruToGzp()
	,new FunctionGzpToDest()
	,new FunctionRiAdminToCsv()
	,new FunctionRiPatchCopy()
	,new FunctionStdfCopy()
	,new FunctionRitdbCopy()
  };
  
  public GuruAgent(GuruMgr useGuru, String [] args)
  {
	// Sets the shared static table to null, so after any instance is built, every read of
	// functions sees null.
	functions = null;

    init(useGuru,args);
  }

  /**
   * Nothing here throws an unchecked failure out of init: config and function errors go through
   * doExit. The function is executed only after the reader has been consumed and closed.
   */
  private void init(GuruMgr useGuru, String [] args)
  {
  	String runCid     = null;
  	
  	_canSystemExit = true;
  	_errorlogTitle = null;
  	
  	// Closes any reader left from an earlier init before a new source is chosen.
  	if (_dinConfigFile != null)
  	{
  		try { _dinConfigFile.close(); } catch (Exception ignore){}
  	}
  	_dinConfigFile = null;

	// Check for command line options
	// -NOEXIT -- do not call the system exit method
	// -RUNCID cidValue
	// -RUNFILE filePathToCffFile
	// -PERMANENTON
	// -DEBUG

    int argLen = (args == null) ? 0 : args.length;
    String lowercaseArg;
	for (int i=0;i<argLen;i++)
	{
		// Matching is case-insensitive and by substring, so "-RunCid" and "x-debug" both match.
		// The branch order decides which flag wins when one argument contains two of them.
		lowercaseArg = args[i].toLowerCase();
		
		if (lowercaseArg.indexOf("-permanenton") >= 0) 
		{
			_permanentOnMode = true;
			System.out.println("Permanent on mode: Enabled");
		}
		else if (lowercaseArg.indexOf("-runcid") >= 0) 
		{
			// A value flag consumes the next argument. For {"-runcid","42","-debug"}, i moves to
			// 1, runCid becomes "42", and the loop resumes at 2 with -debug.
			i++;
			if (i < args.length)
			{
				runCid = args[i].trim();
				System.out.println("Running command line CID: " + runCid);
			}
			else
			{
				System.out.println("No command line CID specified");
			}
		}
		else if (lowercaseArg.indexOf("-runfile") >= 0) 
		{
			i++;
			if (i < args.length)
			{
				String filename = args[i].trim();
		        File f = new File(filename);
		        try
		        {
					// A failed open leaves _dinConfigFile null, so the later handshake or chooser
					// steps still run.
					_dinConfigFile = new CffReader(new BufferedInputStream(new FileInputStream(f)));
					System.out.println("Running command line file: " + f);
		        }
		        catch(Exception e)
		        {
		        	System.out.println("Unable to run command line file: " +filename+ " because " + e);
		        	// Fall through to guru mode
		        }
			}
			else
			{
				System.out.println("No command line filename specified");
			}
		}
		else if (lowercaseArg.indexOf("-noexit") >= 0) 
		{
			_canSystemExit = false;
		}
		else if (lowercaseArg.indexOf("-debug") >= 0) 
		{
			_debugMode = true;
			System.out.println(">>>DEBUG MODE<<<");
		}
	}
		
	if (useGuru != null)
	{
	  _primaryGuru = useGuru;
	}
	else
	{
	  // A caller-supplied guru is used as is; otherwise the agent registers itself. In debug mode,
	  // if registration returns none, it falls back to a fixed host, and an IOException there
	  // leaves the guru null.
	  _primaryGuru = GuruAccess.hookupAndRegister(this,"Agent",false);
	  if (_debugMode && (_primaryGuru==null))
	  {
		try { _primaryGuru = GuruAccess.instance("192.168.1.143"); } catch (IOException ignore) {}
	  }
	}

    if (_primaryGuru != null)
    {
      // Sets a local default scope for other managers, while the primary guru gets super-user
      // rights and the ALL scope so launch objects on any system can be queried.
      GuruMgr.setDefaultGuruScope("SCOPE=LOCAL");
      GuruAccess.setInactivityTimeout(_primaryGuru,0);
      _primaryGuru.setSuperUserMode(true);
      _primaryGuru.setGuruScope("SCOPE=ALL");
    }

    try
    {
      if (runCid != null)
      {
    	if (_primaryGuru == null)
    	{
    		// With -NOEXIT this returns, and execution continues into the query below with a null
    		// guru.
    		doExit("GuruAgent: no guru available.", 2);
    	}

        Query query = new Query("ri.sys.Cid=" + runCid);
        byte [] fileBytes = fetchBytesIfIsRiAutoStart(_primaryGuru, query, true);
        // A command-line CID overrides a -RUNFILE reader, which is closed and replaced. The
        // object's title becomes the log title.
        if (fileBytes != null)
        {
		  if (_dinConfigFile != null)
		  {
		    try { _dinConfigFile.close(); } catch (Exception ignore){}
		  }
		  _dinConfigFile = new CffReader(new ByteArrayInputStream(fileBytes));
		  _errorlogTitle = getTitleFor(_primaryGuru, query);
        }
      }
    
      if (_dinConfigFile == null)
      {
        _dinConfigFile = doInitialHandshake(_primaryGuru,false); // don't exit on failure; the user may still select a file
      }

      if (_dinConfigFile == null)
      {
    	// Let the user choose an autostart file, on the event dispatch thread
		if(SwingUtilities.isEventDispatchThread()) _dinConfigFile = promptUserForConfigFile();
		else
		{		 
 		  try{
			SwingUtilities.invokeAndWait
  			(new Runnable()
  			  {
					@Override
					public void run()
					{
						_dinConfigFile = promptUserForConfigFile();
					}
  			  });
			 }
			 catch(InterruptedException e){}		 
		}
      }
     
      // Returns null for a null reader, so reaching here with no source ends in the "No INFO
      // section" exit.
      RiInfo info = extractInfoSectionFrom(_dinConfigFile);
      if (info == null)
      {
        doExit("Error Initializing Guru Agent: No INFO section found.",1);
      }

      setupForEventLogging(_primaryGuru, info, _errorlogTitle);

      _agentFunction = createAgentFunction(info);
      if (_agentFunction == null)
      {
        doExit("Error Initializing Guru Agent: No Agent Function Found",1);
      }
      else
      {
    	// The function receives the guru, launch CID and INFO first, and only then the remaining
    	// stream, positioned just after the INFO section.
    	_agentFunction.setParent(this);
    	_agentFunction.setGuru(_primaryGuru);
    	_agentFunction.setLaunchCid(_launchCid);
    	_agentFunction.setRiInfo(info);
    	_agentFunction.cffStreamIn(_dinConfigFile);
      }
    }
    catch(Exception e)
    {
		// Renders the stack trace into a string so it can be written to both the log and the
		// console through doExit.
		Writer stackTraceWriter = new StringWriter();
		PrintWriter pw = new PrintWriter(stackTraceWriter);

		try
		{
			e.printStackTrace(pw);
			String msg = "Error Initializing Guru Agent (#2): " + e +
					"\nStackTrace: " + stackTraceWriter.toString();
			doExit(msg,1);
		}
		catch (Exception ex)
		{
			doExit("Unable to show stacktrace (#2) because " + ex,1);
		}
    }
    finally
    {
		// Runs on every path, including a null reader, whose NullPointerException is swallowed
		// here.
		try{ _dinConfigFile.close(); } catch(Exception ignore){}
	}

    if (_agentFunction != null)
    {
      _agentFunction.doExecute(true);
    }
  }

  /**
   * Returns the first ri.sys.Title value of the matched object. It returns null when the query
   * fails, finds nothing or yields a null first entry.
   */
  public static String getTitleFor(GuruMgr guru, Query query)
  {
	String title = null;
	List list = null;
	
    try { list = guru.keyValuesQuery_1Key(query, "ri.sys.Title"); } catch(Exception ignore) { }
    if ((list != null) && (list.size() > 0))
    {
    	Object ob = list.get(0);
    	if (ob != null) title = ob.toString();
    }
    return(title);
  }

  /**
   * The level comes from LOG's "level" and falls back to 1 when LOG is missing or the value isn't
   * an integer. The title comes first from the passed one, then LOG's ri.sys.Name, then LOG's
   * Name, then DEFAULT_LOGNAME. For example, title "Nightly" yields keys ending in
   * ",ri.sys.Title=Nightly".
   */
  private void setupForEventLogging(GuruMgr guru, RiInfo info, String title)
  {
	Logger logger = Logger.instance();
	logger.open(guru);
	logger.out(0,"GuruAgent ver. " + SW_VERSION_NUMBER + " log", true);
	
	OrderedMap logEntry = info.get("LOG");
	if (logEntry == null) logEntry = new OrderedMap();
	int logLevel = 1;
	try{ logLevel = Integer.parseInt(logEntry.getValueAsStringIgnoreCase("level")); } catch (Exception ignore) {}
	logger.setLogLevel(logLevel);

	if (title == null)
	{
		title = logEntry.getValueAsStringIgnoreCase("ri.sys.Name");
		if (title == null || title.length() == 0)
			title = logEntry.getValueAsStringIgnoreCase("Name");
		if (title == null || title.length() == 0)
			title = DEFAULT_LOGNAME;
	}

	String keys = _RiErrorLogKeys
		+ ",ri.sys.Title=" + title

	;
	logger.setGuruKeysFrom(keys);	
  }
  
  /**
   * Returns the RiAutostart object to be used
   */
  private CffReader doInitialHandshake(GuruMgr guru, boolean doExit)
  {
  	// Looks up this part number's version, then its launch CID, then fetches that object if it is
  	// an autostart config. On success, _launchCid and _errorlogTitle are left set for init.
  	CffReader din = null;
	byte [] fileBytes = null;    
	// Only the guru scope is changed and restored here. The fetch below always passes true, so
	// with this method's doExit false, a wrong object type still calls doExit.
	if (guru != null) guru.setGuruScope("SCOPE=ALL");
    try
    {
      String vNo = GuruHelper.getVersionFor(guru, "ri.sys.Name=" + GuruAgent.MY_PARTNUMBER);
      _launchCid = GuruHelper.getLaunchCidFor(guru, GuruAgent.MY_PARTNUMBER, vNo);

	  if (_launchCid == null || _launchCid.length() == 0)
	  {
		return null;
	  }

	  Query query = new Query("ri.sys.Cid=" + _launchCid);
      fileBytes = fetchBytesIfIsRiAutoStart(guru, query, true);
      	  
	  if (fileBytes == null) 
	  {
		return(null);
	  }
	  
	  // Save the title
	  _errorlogTitle = getTitleFor(guru, query);

	  din = new CffReader(new ByteArrayInputStream(fileBytes));
    }
    catch(Exception e)
    {
		Writer stackTraceWriter = new StringWriter();
		PrintWriter pw = new PrintWriter(stackTraceWriter);

		log(1,"Error initializing GuruAgent: " + e);
		try
		{
			e.printStackTrace(pw);
			log(1,"StackTrace: " + stackTraceWriter.toString());
		}
		catch (Exception ex)
		{
			log(1,"Unable to print stacktrace (#1) because " + ex);
		}

		if (doExit)
        {
			doExit("GuruAgent exit (#6) because: " + e,2);
        }

		return(null);
    }
    finally
    {
    	// Every return path, including the early null returns, gives the guru back the scope it had.
    	if (guru != null)
    	{
    		guru.restoreGuruScope();
    	}
    }

	return(din);
  }

  private byte[] fetchBytesIfIsRiAutoStart(GuruMgr guru, Query query, boolean doExit)
  {
	byte [] bytes = null;
	
    // The object is accepted if its format is cff or its class is RiAutoStart. A zip object
    // returns null without exiting, and with doExit false every other failure also returns null.
    if (guru == null) return(null);

    try
    {
		KvqList list = guru.keyValuesQuery(query,Arrays.asList(
			new String [] {"ri.sys.ObjClass", "ri.sys.ObjFormat"}));
        if (list == null || list.size() ==0)
		{
    	  if (!doExit) return null;
	      doExit("GuruAgent exited (#2) because: launch cid contents unavailable for ["+query+"]",2);
		}

		// Only the first matched object's class and format are checked.
		KeyValMap entry = list.getMap(0);
		if (entry == null || entry.size() == 0)
		{
    	  if (!doExit) return null;
	      doExit("GuruAgent exited (#5) because: no ObjClass or ObjFormat information in the LaunchCid file: ["+query+"]",2);
		}

		String fmt     = entry.getValFor("ri.sys.ObjFormat");
		String type    = entry.getValFor("ri.sys.ObjClass");
		
		boolean isOk = false;
		if (fmt != null && fmt.equalsIgnoreCase("cff")) isOk = true;
		else if (type != null && type.equalsIgnoreCase("RiAutoStart")) isOk = true;
		
		if (isOk)
		{
		  // This is fine, OK, RiAutoStart config file.
		  bytes = guru.objRetrieve(query);
		}
		else if (fmt != null && fmt.equalsIgnoreCase("zip"))
		{
		  // zip files are skipped
		  return null;
		}
		else
		{
    	  if (!doExit) return null;
		  doExit("GuruAgent exited (#3) because: fetched launch CID but got a file of type: " + fmt,2);
		}
    }
    catch (Exception e)
    {
    	if (!doExit) return null;
      doExit("GuruAgent exited (#4) because: error fetching launch cid bytes: " + e,2);
    }

    return (bytes);
  }
  
  private static void log(int level, String s)
  {
  	Logger.instance().out(level,s);
  }

  private CffReader promptUserForConfigFile()
  {
    // The chooser lists only objects matching these constraints and shows these display keys as
    // columns.
    String constraints  = "ri.sys.ObjClass=RiAutoStart\u001eRiAutoStart_OFF,ri.sys.ObjFormat=cff";

    String displayKeys  = "ri.sys.Title,ri.sys.ObjClass,ri.sys.CreationDate";
                  	
    boolean globalGuruScope = true;
    
    ArrayList<String> systemIds = new ArrayList<>();
    KeyValMap connectInfo = (_primaryGuru == null) ? null : _primaryGuru.getPipeConnectionInfo();
    String systemId = (connectInfo == null) ? null : connectInfo.getValFor("SYSTEMID");

    // With no guru or no SYSTEMID, the list holds a single null entry.
    systemIds.add(systemId); // list is just the currently attached systemid.
    SimpleChooser c = 
			new SimpleChooser(_primaryGuru,null,"Choose an Autostart File",null,constraints,displayKeys,globalGuruScope);
	c.setSystemIds(systemIds);
    c.pack();
    c.setVisible(true);
    // A null selection returns null, as does having no guru. Either way init ends in the "No INFO
    // section" exit.
    String selection = c.getSelected();
    if (selection == null) return null;

	try
	{
		if(_primaryGuru != null)
		{
			// If createReader throws, the scope is restored in the catch block below.
			_primaryGuru.setSuperUserMode(true);
			_primaryGuru.setGuruScope("SCOPE=ALL");
	    	// Restores the scope right after a successful read, so the temporary ALL scope never
	    	// outlives this call.
	    	CffReader din = CffReader.createReader(_primaryGuru, new Query(selection));
			_primaryGuru.restoreGuruScope();
			return(din);
	    }
	}
	catch (Exception e)
	{
		log(1,"Unable to read the selected autostart file [" + selection + "] because " + e);
		System.out.println("Unable to read the selected autostart file [" + selection + "] because " + e);
		try { _primaryGuru.restoreGuruScope(); } catch (Exception ignore) {}
		// fall through to return null below
	}
    return(null);
  }

  /**
   * An unqualified name gets the base package: "FunctionCopy" becomes
   * "ri.core.guruagent.FunctionCopy". The class needs a public no-argument constructor. A missing
   * FUNCTIONCLASSNAME causes a NullPointerException, which is caught and turned into a null
   * return. A class of the wrong type logs two messages.
   */
  public static GuruAgentFunction createAgentFunction(RiInfo info)
  {
    String functionName = null;

	try
	{
      functionName = info.getAsString("FUNCTIONCLASSNAME");
      if (functionName.indexOf('.') < 0)
      {
      	functionName = GURU_AGENT_BASE_PACKAGE + "." + functionName;
      }
      Class<?> funcClass = Class.forName(functionName);
      Object ob = funcClass.getConstructor().newInstance();

      if (ob instanceof GuruAgentFunction)
      {
      	GuruAgentFunction af = (GuruAgentFunction) ob;
		Logger.instance().out(2,"GuruAgent created function: [" + af.getClass().getName() + ']');
        return(af);
      }
      Logger.instance().out(1,"Error. Unable to create guru agent function '" + functionName + "' because: wrong class type. Must be of type 'GuruAgentFunction'");
    }
    catch (Exception e)
    {
      // Just fall through to message below
    }

    Logger.instance().out(1,"Unable to create guru agent function: [" + functionName +"]");

    return (null);
  }

  /**
   * Skips items up to the first one named INFO, case-insensitively, and builds RiInfo from the
   * reader at that position. It returns null if the reader is null, not ready, or runs out first.
   */
  public static RiInfo extractInfoSectionFrom(CffReader din) throws IOException
  {
    if (din == null) return(null);
    
    String itemName;
    while (true)
    {
	  if (!din.ready()) return(null);

	  itemName = din.getNextItem();
	  if (itemName == null) return(null);

	  if (itemName.equalsIgnoreCase("INFO"))
	  {
		return(new RiInfo(din));
      }
    }
  }

  /**
   * Unregisters and closes the logger before any exit. When -NOEXIT was given, it returns and the
   * caller carries on with its next statement.
   */
  public void doExit(String msg, int exitCode)
  {
    ririExitApplication();

    if (msg != null && msg.length() > 0)
    {
		Logger.instance().out(1,msg);
		System.out.println(msg);
    }
    Logger.instance().close();

    if (_canSystemExit)
    {
      System.exit(exitCode);
    }
  }

  /**
   * An agent function calls back here when it finishes, which ends the agent with exit code 0.
   */
  public void agentFunctionExited(GuruAgentFunction agentFunction)
  {
    doExit(null,0);
  }
  
  //implements RiriApp @{
  @Override
  public void ririExitApplication()
  {
	// Any failure is ignored, including a NullPointerException when no guru was attached, so
	// doExit always continues to logging.
	try{
		_primaryGuru.unregisterRiriApp(this);
		}
		catch(Exception e)
		{
		}
  }

  @Override
  public void ririUserChanged(String cid)
  {
	Emit.out("GuruAgent: user changed: " + cid);
  }

  @Override
  public void ririZorderTop()
  {
	Emit.out("GuruAgent: Z order top");
  }
  
  @Override
  public void ririMessage(String cmd, String[] values)
  {
  }
  //@} implements RiriApp


// implements RiriApp2 @{
  @Override
  public void receiveGuruSystemMessage(GuruSystemMessage sm)
  {
	Emit.out("GuruAgent recvd SM: "+sm);
  }
  // @} implements RiriApp2


  /**
   * A command line may begin one of several run modes depending on the command line argument received.</br>
   * -RUNFILE [CffFileLocation/Name]</br>
   *          The agent will attempt to load the parameters supplied by the named file.</br>
   * -RUNCID  [CID]</br>
   *          The agent will retrieve the cff object with the given Cid from Guru and use the parameters supplied</br>
   *          by that file. If no CID is supplied, the system will attempt to discover the CID itself.
   * -NOEXIT -- do not call the system exit method
   * -PERMANENTON
   * -DEBUG
   * NO COMMAND LINE 
   *          The launch CID is looked up in Guru; if not available then the user selects an RiAutoStart file.
   */

  public static void main(String [] args)
  {
    // Passes a null guru so that init registers with one itself.
    new GuruAgent(null, args);
  }
}
