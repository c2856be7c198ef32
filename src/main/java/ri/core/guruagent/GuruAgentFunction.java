/*
 * Runs one agent function inside a Swing frame and manages the run's life cycle. cffStreamIn reads
 * settings from the INFO section set by setRiInfo: visibility, auto-close, window placement,
 * persistence name, the conversion flag and email. doExecute allows one run at a time and
 * optionally builds the GUI on the event thread. It then runs the subclass's doYourThing and, once
 * per run, handles exit. Exit handling stores the next run time in the guru, closes the shared
 * Logger (which ships the log and sends email), notifies the parent and disposes a visible window.
 * Helpers load and save a persistent state object kept in the guru under the persistence name.
 */
package ri.core.guruagent;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamIn;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.guru.QuerySingle;
import ri.core.panel.Emit;
import ri.core.panel.RiMessageDialog;

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//                 R I   G U R U A G E N T   B A S E   C L A S S   F O R   F U N C T I O N S
//
// DESCRIPTION: This class serves as a base class for Functions run under the GuruAgent utility.
//
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
public abstract class GuruAgentFunction extends JFrame implements CffStreamIn
  {
   /**
    * Floor, in seconds, on how far past the current guru time the next run may be scheduled.
    */
   final static private int MINIMUM_NEXTRUN_DELTA = 60;
   /**
    * Shared by every instance and created lazily on the event thread; it supplies the placement
    * jitter in doVisibility.
    */
   private static Random _random = null;
   /**
    * Default position, replaced by SCREENLOCATION. doVisibility adds jitter to this same Point, so
    * the offsets build up over repeated runs.
    */
   private Point _frmLocation = new Point(50,50);
   /**
    * Default size, replaced by SCREENSIZE; doVisibility raises it to at least 200x100 before
    * showing the window.
    */
   private Dimension _frmSize = new Dimension(600,400);

   /**
    * Toggles both word and line wrapping of the Emit text area; added to the button panel in
    * doGuiInitialize.
    */
   private JToggleButton _butnWrap = new JToggleButton("Wrap");
   /**
    * Mirrors _autoClose in the GUI; its listener writes the choice back to _autoClose.
    */
   private JCheckBox _chkAutoClose = new JCheckBox("AutoClose");

   /**
    * Gets agentFunctionExited(this) at the end of exit handling; when null, that callback is
    * skipped.
    */
   private GuruAgent _parent = null;

   /**
    * Must be set before cffStreamIn, getInfoEntry or exit handling runs, since those read it
    * without a null check.
    */
   private RiInfo _info = null;
   /**
    * While null, isFunctionEnabled reports false.
    */
   private KeyValMap _cachedKeyVals = null;
   /**
    * Comes from VISIBLE (default false) and decides whether the GUI is built, shown and disposed.
    */
   private boolean _makeVisible = false;
   /**
    * Volatile because the checkbox writes it on the event thread and the worker's finally block
    * reads it; it comes from AUTOCLOSE (default true).
    */
   private volatile boolean _autoClose = true;

   private String _title = "<Unknown>";

   /**
    * Exit handling uses the guru manager with _launchCid to store the next run time; if either is
    * null, a GuruException is raised and logged as an error.
    */
   private GuruMgr _myGuru = null;
   private String _launchCid = null;
   /**
    * Run start in milliseconds; while it is still -1, exit handling subtracts no run duration from
    * the next run time.
    */
   private long _startTime = -1L;

   /**
    * Guards doExecute so that only one run is active; the worker's finally block clears it.
    */
   private AtomicBoolean _currentlyRunning = new AtomicBoolean(false);
   /**
    * Set by the first exit handling of a run and cleared when a new run starts, so exit handling
    * happens once per run.
    */
   private AtomicBoolean _exitHandled = new AtomicBoolean(false);
   /**
    * Cooperative stop flag; it is set true at run start and false by Stop or exit handling, and
    * doYourThing is expected to poll keepGoing().
    */
   private volatile boolean _keepGoing = false;

   /**
    * Name of the persistent state object in the guru; when null, getPersistenceFile and
    * savePersistence do nothing.
    */
   private String _persistenceFilename = null;
   /**
    * Attributes of the loaded state object, so that savePersistence targets the same object; if
    * none was loaded, it is built from the persistence name.
    */
   private KeyValMap _persistenceGuruAttribs = null;

   private boolean _convertStdfToSdlp = false;

   /**
    * Updated from the EMAIL section and handed to the Logger at each run start, so error-level log
    * lines go into this function's email.
    */
   private EmailInfo _emailInfo = new EmailInfo();

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // CONSTRUCTOR:
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public GuruAgentFunction() {
      super();
      // Enables window events so processWindowEvent sees WINDOW_CLOSING and runs exit handling
      // without a registered listener.
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
   }

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Function Title:
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public String getFunctionTitle()    // SUBCLASS OVERRIDE
    {return "Guru Agent: <no-name> Function";}

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // isFunctionEnabled():
   // RETURN: false means disabled, null means couldn't tell for sure (Guru?), true means enabled.
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public Boolean isFunctionEnabled() 
    {
     // Without guru keys the function is disabled. With keys but no ri.sys.ObjClass the answer is
     // unknown (null). Otherwise it is enabled unless the class is RiAutoStart_OFF, compared
     // ignoring case.
     if (_cachedKeyVals == null) return false;
     String val = _cachedKeyVals.getValFor("ri.sys.ObjClass");
     if (val == null) return null;
     return !val.equalsIgnoreCase("RiAutoStart_OFF");
    }

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // setRiInfo():
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public void setRiInfo(RiInfo info) 
    {
     _info = info;
    }
   public RiInfo getRiInfo() 
    {
     return _info;
    }

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // setGuruKeys():
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public void setGuruKeys(KeyValMap keyVals) 
    {
     _cachedKeyVals = keyVals;
    }
   public KeyValMap getGuruKeys() 
    {
     return _cachedKeyVals;
    }

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Locate particular grouped item from INFO section:
   // RETURN: Returns null if not found.
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public OrderedMap getInfoEntry(String key) 
    {return _info.get(key);}

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // getEmailInfo():
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public EmailInfo getEmailInfo() 
    {return _emailInfo;}

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // isConvertStdfToSdlp():
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public boolean isConvertStdfToSdlp() 
    {return _convertStdfToSdlp;}

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Save reference to GuruAgent object that is managing us:
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public void setParent(GuruAgent ga) 
    {_parent = ga;}

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // <ACCESSOR>
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public void setGuru(GuruMgr guru) 
    {_myGuru = guru;}

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // <ACCESSOR>
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public void setLaunchCid(String launchCid) 
    {_launchCid = launchCid;}

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // keepGoing():
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public boolean keepGoing() 
    {return _keepGoing;}

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // keepGoing():
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public void keepGoing(boolean b) 
    {_keepGoing = b;}

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // doYourThing():
   // DESCRIPTION: Perform the function. Must not return until done.
   //              Runs in different thread than awt/swing - so don't update GUI directly.
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   protected abstract void doYourThing();    // SUBCLASS OVERRIDE

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // doExecute():
   // DESCRIPTION: This causes the agent function to execute (do it's thing... the custom part).
   // PARMS:      separateThread - if true then executes in separate thread. If false then executes in-line.
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public void doExecute(boolean separateThread)
    {
     // ENSURE NOT ALREADY RUNNING:
     if (_currentlyRunning.compareAndSet(false, true) == false)
      { // ALREADY RUNNING:
       // A second call during a run only shows this notice; the first run's state is left
       // untouched.
       new RiMessageDialog(this, "Command Ignored", "Already Executing", 10, false);
       return;
      }

     // SETUP:
     _exitHandled.set(false);
     // Recorded so that exit handling can subtract the run's duration from the next scheduled
     // time.
     _startTime = System.currentTimeMillis();
     // The Logger is a singleton, so each run points it at this function's email collector.
     Logger.instance().setEmailInfo(getEmailInfo());
     // GUI work is posted to the event thread because doExecute can be called from non-GUI
     // threads; doGuiInitialize builds the components only once per frame.
     if (isMakeVisible())
      SwingUtilities.invokeLater
       (new Runnable() {
         public void run() 
          {
           doGuiInitialize();
           doVisibility();
          }
        });
     // Set before the worker starts so that doYourThing sees true from its first check.
     keepGoing(true);

     // EXECUTE:
     Emit.out("Agent Running...");
     // The Thread is created either way; without separateThread, run() is called directly, so
     // doExecute blocks the caller until doYourThing and its cleanup finish.
     Thread t = new Thread() {
       public void run() 
        {
         try {doYourThing();}
         finally 
          { // NO MATTER WHAT - THIS MUST ALWAYS BE EXECUTED:
           Emit.out("-Agent Done-");
           // Exit handling runs before the running flag is cleared, so an "Again" press cannot
           // start a new run while the old one is still scheduling and closing the log. With
           // auto-close off, exit handling waits for Exit or a window close.
           if (_autoClose) agentFunctionExited();
           // Cleared in finally so that an exception from doYourThing still allows later runs.
           _currentlyRunning.set(false);
          }
        }
      };
     // With separateThread true, doExecute returns at once.
     if (separateThread) t.start();
     else t.run();
    }

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // log():
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   protected static void log(int level, String s)
    {Logger.instance().out(level, s);}

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // agentFunctionExited():
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   private void agentFunctionExited()
    {
     // Only the first exit trigger of a run proceeds (auto-close, Exit button or window closing);
     // doExecute resets the guard.
     if (_exitHandled.compareAndSet(false, true) == false) return;
     keepGoing(false);

     // Set up next run:
     int runInterval = _info.getAsInt("RUNINTERVAL", 0);
     int offsetTime = -1;
     // Elapsed run time in whole seconds; for example, 95,400 ms becomes 95.
     if (_startTime > 0L) offsetTime = (int)(System.currentTimeMillis() - _startTime) / 1000;    // Get in seconds.
     // Scheduling failures are only logged, so the log close, the parent callback and window
     // disposal still happen.
     try {setNextRuntime(_myGuru, _launchCid, runInterval, offsetTime);}
     catch (GuruException e)
      {
       log(Logger.LOG_ERROR_MESSAGE, e.getMessage());
      }

     // Closing sends the log file and email; after this, log calls only echo to Emit because no
     // file is open.
     Logger.instance().close();

     // Update some parent stuff, then exit up here:
     if (_parent != null) _parent.agentFunctionExited(this);
     // Only a visible window is torn down; the text area taken from Emit in doGuiInitialize is
     // handed back before dispose.
     if (_makeVisible)
      {
       setVisible(false);
       Emit.checkinTextArea(getContentPane());
       dispose();
      }
    }

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // isMakeVisible():
   // RETURN: true if our GUI is "visible".
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public boolean isMakeVisible() 
    {return _makeVisible;}

   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // doVisibility():
   /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   private void doVisibility()
    {
     // Queues a further event-thread task, so placement happens after doGuiInitialize has added
     // the components.
     if (_makeVisible)
      SwingUtilities.invokeLater(new Runnable() {public void run() {
         // POSSIBLE LOCATION ADJUST:
         Dimension scnSz = Toolkit.getDefaultToolkit().getScreenSize();
         if (_random == null) _random = new Random(); // Make if need be.
         // nextInt(50) - 10 shifts each axis by -10 to 39 pixels, so windows from successive runs
         // do not land exactly on top of each other.
         _frmLocation.x += _random.nextInt(50) - 10;
         _frmLocation.y += _random.nextInt(50) - 10;
         if (_frmSize.width < 200) _frmSize.width = 200;
         if (_frmSize.height < 100) _frmSize.height = 100;
         // Clamps the window onto the screen: at least 5 px from the left and top, 10 px from the
         // right and 50 px from the bottom. For example, with a 1920-wide screen and width 600, an
         // x of 1400 becomes 1310.
         if (_frmLocation.x < 5) _frmLocation.x = 5;
         if (_frmLocation.x > ((scnSz.width - _frmSize.width) - 10)) _frmLocation.x = (scnSz.width - _frmSize.width) - 10;
         if (_frmLocation.y < 5) _frmLocation.y = 5;
         if (_frmLocation.y > ((scnSz.height - _frmSize.height) - 50)) _frmLocation.y = (scnSz.height - _frmSize.height) - 50;
         setLocation(_frmLocation);
         setSize(_frmSize);
         validate();
         setVisible(true);
        }});
    }
   ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // doGuiInitialize():
   ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   private boolean _guiInitialized = false;
   /**
    * Builds the frame contents once: the Emit text area in the center and a button panel in the
    * south. The buttons are wired to run again, stop, clear, exit, wrap and auto-close.
    */
   private void doGuiInitialize()
    {
     // An invisible function never builds components, and later runs reuse the ones already built.
     if (_makeVisible == false) return;
     if (_guiInitialized) return;
     _guiInitialized = true;
     setTitle(getFunctionTitle());

     // SOUTH:
     JPanel pnlS = new JPanel();
     JButton butnExecute = new JButton("Again");
     JButton butnStop = new JButton("Stop");
     JButton butnClear = new JButton("Clear");
     JButton butnExit = new JButton("Exit");
     pnlS.add(butnExecute);
     pnlS.add(butnStop);
     pnlS.add(butnClear);
     pnlS.add(butnExit);
     pnlS.add(_butnWrap);
     pnlS.add(_chkAutoClose);
     butnExecute.setToolTipText("Executes the agent action again, from the beginning.");
     butnStop.setToolTipText("Stops the currently executing action.");
     butnClear.setToolTipText("Clear the screen.");
     butnExit.setToolTipText("Exit this program.");
     _butnWrap.setToolTipText("Wrap displayed text to window");
     _chkAutoClose.setToolTipText("Automatically close window/terminate application when agent completes its task.");

     // MAIN:
     getContentPane().setLayout(new BorderLayout());
     // Borrows Emit's shared text area; if none is available, only the button panel is added.
     Component emit = Emit.checkoutTextArea(true);
     if (emit != null) getContentPane().add(emit, BorderLayout.CENTER);
     getContentPane().add(pnlS, BorderLayout.SOUTH);
     // Shows the AUTOCLOSE value read by cffStreamIn.
     _chkAutoClose.setSelected(_autoClose);

     // CONTROLS:
     butnExecute.addActionListener(new ActionListener() {
       // Starts a new threaded run; while one is active, doExecute shows its notice instead.
       public void actionPerformed(ActionEvent e)
        {doExecute(true);}
      });
     butnStop.addActionListener(new ActionListener() {
       // Only clears the stop flag; the run ends when doYourThing next checks keepGoing().
       public void actionPerformed(ActionEvent e)
        {keepGoing(false);}
      });
     butnExit.addActionListener(new ActionListener() {
       // Runs exit handling on the event thread without waiting for a running doYourThing to
       // finish.
       public void actionPerformed(ActionEvent e)
        {agentFunctionExited();}
      });
     butnClear.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e)
        {Emit.clear();}
      });
     _butnWrap.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e)
        {Emit.setWrapStyleWord(_butnWrap.isSelected()); Emit.setLineWrap(_butnWrap.isSelected());}
      });
     _chkAutoClose.addActionListener(new ActionListener() {
       // The worker reads _autoClose in its finally block, so a change made during a run applies
       // when that run ends.
       public void actionPerformed(ActionEvent e)
        {_autoClose = _chkAutoClose.isSelected();}
      });
    }

   ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // <CffStreamIn Interface>:
   // PARAMETER: din - if null, this is a request for template order info (RETURN true).
   //                  Otherwise settings are read from the INFO section.
   ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public Boolean cffStreamIn(CffReader din) throws IOException
    {
     // SIMPLE REQUEST FOR PROVIDING OUTPUT TEMPLATE ORDER INFO:
     if (din == null) return true;

     // REST OF UNIT:
     _title = _info.getTitle();
     // Values such as "yes" or "1" count as true, and unrecognised text keeps the default: false
     // for VISIBLE, true for AUTOCLOSE.
     _makeVisible = checkIfRepresentsTrue(_info.getAsString("VISIBLE"), false);
     _autoClose = checkIfRepresentsTrue(_info.getAsString("AUTOCLOSE"), true);
     // A missing section, a missing X or Y, or non-numeric text throws, and the exception is
     // swallowed, keeping the previous location; the size block below behaves the same way.
     try {
      OrderedMap m = _info.get("SCREENLOCATION");
      int x = Integer.parseInt(m.get("X").toString().trim());
      int y = Integer.parseInt(m.get("Y").toString().trim());
      _frmLocation = new Point(x, y);
     } catch (Exception e) {}
     try {
      OrderedMap m = _info.get("SCREENSIZE");
      int w = Integer.parseInt(m.get("WIDTH").toString().trim());
      int h = Integer.parseInt(m.get("HEIGHT").toString().trim());
      _frmSize = new Dimension(w, h);
     } catch (Exception e) {}

     // PERSISTENCE:
     _persistenceFilename = null;
     // Only the first value of PERSISTENCEFILENAME is used, and an empty string counts as no name.
     OrderedMap m = _info.get("PERSISTENCEFILENAME");
     if ((m != null) && (m.size() > 0)) 
      {
       _persistenceFilename = m.getValueAtAsString(0);
       if ((_persistenceFilename != null) && (_persistenceFilename.length() == 0)) _persistenceFilename = null;    // Empty is no filename.
      }

     // STDF to SDLP CONVERT FLAG:
     _convertStdfToSdlp = checkIfRepresentsTrue(_info.getAsString("CONVERTSTDFTOSDLP"), false);

     // EMAIL:
     m = _info.get("EMAIL");
     // Called even when EMAIL is absent, in which case m is null.
     _emailInfo.updateFrom(m);

     // Only a template request (null reader) returns true; a real read returns null.
     return null;
    }

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // toString():
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public String toString()
    {
     StringBuilder sb = new StringBuilder();
     sb.append("title=").append(_title);
     sb.append(",visible=").append(_makeVisible);
     sb.append(",INFO=[").append(_info).append("]");
     return sb.toString();
    }

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // getAgentTitle():
   // DESCRIPTION: Return agent (not function within agent) title.
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public String getAgentTitle() 
    {return _title;}

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // getAgentName():
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   protected String getAgentName() 
    {return getAgentTitle();}

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // setAgentTitle():
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public void setAgentTitle(String title) 
    {_title = title;}

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // <ACCESSOR>
   // DESCRIPTION: Save "next good runtime" into guru attributes of our agent object.
   // PARM:        runInterval - how much time (seconds) to add to current guru time to arrive
   //                            at proposed next runtime. Values <= 0 mean nothing is set.
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   static public void setNextRuntime
    (GuruMgr guru,
     String cid,                    // Found in launching keys of our utility(agent)
     int runInterval,               // Interval to add to current Guru time
     int offsetTime_Sec)            // What to subtract from next runtime (such as approximate run duration)
                       throws GuruException
    {
     // A non-positive interval returns quietly, before the cid or guru is checked, so no error is
     // logged.
     if (runInterval <= 0) return;    // Nothing sensible.

     String keyName = "local.ri.sys.NextRun";

     // Check dependencies, throw error if not met:
     if (cid == null)
      throw new GuruException("GuruAgent not setting next runtime ("+keyName+") because: no CID");
     if (guru == null)
      throw new GuruException("GuruAgent not setting next runtime ("+keyName+") because: no guru");

     // Retrieve Guru's clock:
     String timeVal = null;
     // Any failure of the GuruTime query is replaced by a generic "unable to reach Guru" error.
     try {
      KeyValPair kvp = (guru == null) ? null : guru.attributeQuery("GuruTime");
      timeVal = (kvp == null) ? null : kvp.getVal();
     } catch (GuruException e) 
      {
       throw new GuruException("WARNING. GuruAgent not setting next runtime ("+keyName+") because: unable to reach Guru");
      }
     if (timeVal == null) 
      throw new GuruException("WARNING. GuruAgent not setting next runtime ("+keyName+") because: unable to establish current Guru Time");

     // Figure out current Guru time, add to it, and set that as time for next run:
     final int current_gtime = parseInt(timeVal, 0);
     if (current_gtime <= 0)
      throw new GuruException("WARNING. GuruAgent not setting next runtime ("+keyName+") because: illegal value ("+timeVal+") received for current Guru Time");
     else log(Logger.LOG_INFO_MESSAGE, "GuruAgent: current Guru time="+current_gtime);
     // For example, guru time 1,000,000 with interval 3600 and offset 95 gives 1,003,505. Interval
     // 120 with offset 100 gives 1,000,020, which is raised to the 60-second floor, giving
     // 1,000,060.
     int next_gtime = current_gtime + runInterval;
     if (offsetTime_Sec > 0) next_gtime -= offsetTime_Sec;
     if (next_gtime < (current_gtime + MINIMUM_NEXTRUN_DELTA)) next_gtime = current_gtime + MINIMUM_NEXTRUN_DELTA;
     log(Logger.LOG_INFO_MESSAGE, "                   Guru Time set for next run ("+keyName+") of GuruAgent: "+next_gtime);
     String keyVal = Integer.toString(next_gtime);

     // Update it (need to do here because purpose is to store next runtime against object in guru):
     try {guru.keySet(new QuerySingle(cid), new KeyValMap(new KeyValPair(keyName, keyVal)));}
     catch (GuruException e)
      {
       // A failure to store the key is rethrown with the key name added to its message.
       throw new GuruException("GuruAgent not setting next runtime ("+keyName+") because "+e.getMessage());
      }
    }

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // checkIfRepresentsTrue():
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   static public boolean checkIfRepresentsTrue(String s, boolean defaultVal)
    {
     // Matching ignores case: true/yes/1 give true and false/no/0 give false. Anything else, such
     // as "on", and null both return the default.
     if (s == null) return defaultVal;
     if (      s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("1")) return true;
     else if ((s.equalsIgnoreCase("false")|| s.equalsIgnoreCase("no")  || s.equalsIgnoreCase("0"))) return false;
     else return defaultVal;
    }

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // parseInt():
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   static private int parseInt(String s, int defaultVal)
    {
     // Null or non-numeric input returns the default instead of throwing.
     try {return Integer.parseInt(s);}
     catch (Exception e) {return defaultVal;}
    }

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // verifyChecksum():
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   protected void verifyChecksum(CffReader din)
    {
    }

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // getPersistenceFile():
   // RETURN: null if no persistence file available.
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   protected CffReader getPersistenceFile(GuruMgr guru)
    {
     // Returns null when there is no persistence name, no guru, or a GuruException; that exception
     // is printed to standard output.
     if (_persistenceFilename == null) return null;
     if (guru == null) return null;

     try {
      // CONFIRM STORED IN GURU:
      Query query = new Query("ri.sys.ObjClass=RiPersistentState,ri.sys.ObjFormat=cff,ri.sys.Type=guruagent,ri.sys.Name="+_persistenceFilename);
      // Captures the stored object's attributes so that a later savePersistence writes back to the
      // same object.
      _persistenceGuruAttribs = GuruHelper.getKeyValsFor_single(guru, query);

      // RETRIEVE STREAM:
      byte[] contents = guru.objRetrieve(query);
      return new CffReader(new ByteArrayInputStream(contents));
     } catch (GuruException e) {System.out.println("Guru access error in getPersistenceFile: "+e); return null;}
    }

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // savePersistence():
   // PARM:        state - null means delete existing persistence.
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   protected void savePersistence(GuruMgr guru, String state)
    {
     // Does nothing without a persistence name. A null state deletes the stored object; otherwise
     // the state's bytes are saved in the platform default charset.
     if (_persistenceFilename == null) return;
     if (guru == null) 
      {
       log(Logger.LOG_ERROR_MESSAGE, "Unable to save persistence: no Guru found.");
       return;
      }

     // GURU SPEC:
     if (_persistenceGuruAttribs == null)
      _persistenceGuruAttribs = new KeyValMap("ri.sys.ObjClass=RiPersistentState,ri.sys.ObjFormat=cff,ri.sys.Type=guruagent,ri.sys.Name="+_persistenceFilename+",ri.sys.Title="+_persistenceFilename, true);

     // SAVE/DELETE:
     if (state == null) 
      {
       // Deletes objects matching the saved attributes; failures are only logged.
       try {guru.objDelete(new Query(_persistenceGuruAttribs, -1));}
       catch (Exception e)
        {
         log(Logger.LOG_ERROR_MESSAGE, "Unable to remove GuruAgent persistent state ["+_persistenceGuruAttribs.toStringAbbrev(true)+"] from Guru because "+e);
        }
      }
     else 
      {
       // Failures are logged rather than thrown, so the caller continues.
       try {guru.objSave(_persistenceGuruAttribs, state.getBytes());}
       catch (Exception e)
        {
         log(Logger.LOG_ERROR_MESSAGE, "Unable to update GuruAgent persistent state ["+_persistenceGuruAttribs.toStringAbbrev(true)+"] because "+e);
        }
      }
    }

   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // processWindowEvent():
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////
   protected void processWindowEvent(WindowEvent e)
    {
     // Default handling runs first; exit handling on close is ignored if this run's exit was
     // already handled.
     super.processWindowEvent(e);
     // MUST EXPLICITLY cause event-saving/storing for SYSTEM Termination events:
     if (e.getID() == WindowEvent.WINDOW_CLOSING)
      {
       agentFunctionExited();
      }
    } 
  }
