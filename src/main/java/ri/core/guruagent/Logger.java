/*
 * Keeps one shared operational log for the agent program. out drops messages above the current
 * level, echoes the rest to Emit and, while a file is open, writes timestamped lines and copies
 * error-level messages into the email collector. open rolls any existing log file to a single .bak
 * and starts a fresh file. close shuts the file, stores its contents in the guru as an RiErrorLog
 * text object with an expiry key, and then sends any collected email. open must come before out
 * for anything to reach the file.
 */
package ri.core.guruagent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.panel.Emit;

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//                             O P E R A T I O N A L   M E S S A G E   L O G
//
// DESCRIPTION: Operational message log for the Agent program. On close, the log file is
//              sent to the Guru and any collected email is sent.
// NOTE:        Singleton object.
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
public class Logger
  {
   /**
    * Lower numbers are more severe; a message passes only when its level is at or below the
    * current level.
    */
   public static int LOG_ERROR_MESSAGE = 1;
   public static int LOG_INFO_MESSAGE = 2;
   public static int LOG_DEBUG_MESSAGE = 3;

   /**
    * Relative path, so the file lands in the process's working directory.
    */
   public final static String DEFAULT_LOG_FILENAME = "RiGuruAgent.log";

   private String _filename = null;
   private BufferedWriter _dout = null;

   /**
    * Keys for the stored log object; setGuruKeysFrom adds to them, and the required ri.sys keys
    * are added at send time.
    */
   private KeyValMap _guruKeys = new KeyValMap();
   private EmailInfo _emailInfo = null;

   private GuruMgr _guru = null;
   /**
    * Expiry delta in seconds passed to the guru helper; zero or negative omits the expiry key.
    */
   private int _expireOnTimeDelta = 14*24*60*60;   // Intention: 2 weeks.

   /**
    * By default only error-level messages pass.
    */
   private int _currentLogLevel = LOG_ERROR_MESSAGE;
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Singleton:
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   private static Logger _instance = null;
   public static Logger instance()
    {
     // Created on first call and shared after that.
     if (_instance == null) _instance = new Logger();
     return _instance;
    }
   private Logger() {}

   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   // setExpireOnTimeDelta():
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   public void setExpireOnTimeDelta(int sec)
    {_expireOnTimeDelta = sec;}

   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   // setLogLevel():
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   public void setLogLevel(int n)
    {
     // Clamped to 0..3; for example, level 2 lets error and info messages through and drops debug.
     if (n < 0) n = 0;
     if (n > 3) n = 3;
     _currentLogLevel = n;
    }
   public int getLogLevel()
    {return _currentLogLevel;}

   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   // setGuruKeysFrom():
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   public void setGuruKeysFrom(String reqdKeys)
    {GuruHelper.ensureHaveAllRequiredFields(_guruKeys, reqdKeys, true);}

   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   // setEmailInfo():
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   public void setEmailInfo(EmailInfo e)
    {_emailInfo = e;}

   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   // out():
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   public void out(int level, String s)
    {out(level, s, true);}
   public void out(int level, String msg, boolean emitEcho)
    {
     // Out-of-range levels are clamped the same way before the level filter is applied.
     if (level < 0) level = 0;
     if (level > 3) level = 3;
     if (level > _currentLogLevel) {return;}
       
     final String dateString = new Date().toString();
     // The echo happens before the file check, so messages still reach Emit when no log file is
     // open.
     if (emitEcho) Emit.out(msg);

     // With no open file, the method returns here, so error messages are not added to the email
     // either.
     if (_dout == null) return;
     try {
      // Each line is the Date's toString, a comma, then the message.
      _dout.write(dateString+","+msg);
      _dout.newLine();
     } catch (Exception e) 
      {Emit.out("GuruAgent: Error writing to log file.");}

     // IF TOP ERROR LEVEL - ALSO APPEND TO EMAIL:
     if (level == LOG_ERROR_MESSAGE)
      if (_emailInfo != null) _emailInfo.addToMessage(msg);
    }

   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   // open():
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   public void open(GuruMgr guru)
    {
     // Remembered so that close can store the log in this guru.
     _guru = guru;

     // Reopening first closes the current file, which also sends it to the guru and sends email.
     if (_dout != null) close();

     // PREP / ROLLOVER FILE:
     if (_filename == null) _filename = DEFAULT_LOG_FILENAME;
     File f = new File(_filename);
     // Keeps one generation: any older .bak is deleted and the current log is renamed to .bak.
     if (f.exists())
      {
       File fileBak = new File(_filename+".bak");
       if (fileBak.exists()) fileBak.delete();
       f.renameTo(fileBak);
      }

     // GET STREAM:
     try {_dout = new BufferedWriter(new FileWriter(_filename));}
     catch (Exception e)
      {
       // If the file cannot be opened, _dout stays null and out only echoes to Emit.
       Emit.out("GuruAgent: Unable to open log file: "+_filename);
      }
    }

   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   // close():
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   public void close()
    {
     // Without an open file, close does nothing: no guru save and no email.
     if (_dout == null) return;
     try {_dout.close();}
     catch (Exception e) {}
     // Cleared before sending so that later out calls cannot write to the closed writer.
     _dout = null;

     // AFTER CLOSING OF FILE DO SAVE & SEND (OR SOME SUCH):
     sendLogFileToGuru(_filename);
    }

   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   // sendLogFileToGuru():
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   private void sendLogFileToGuru(String logFilename)
    {
     if (logFilename == null) return;

     // (SAFETY) ALTERNATE WAY OF GETTING A GURU (FOR NOW USING):
     if (_guru == null)
      {
       // If open received no guru, a local connection is tried and given super-user mode.
       _guru = GuruAccess.localHookup(false);
       if (_guru != null) _guru.setSuperUserMode(true);

      }

     // LOCATE INPUT FILE:
     File logFile = new File(logFilename);

     // STORE FILE INTO GURU (TEXT FORMAT):
     try {
      // RETRIEVE CONTENT:
      byte[] content = GuruMgr.objRetrieveFromFileSystem(new File(logFilename));
      // Empty or very short logs (under 5 bytes) are not stored; the finally block still sends the
      // email.
      if (content == null) return;
      if (content.length < 5) return;
      System.out.println("ErrorLog file ("+logFile+") is "+content.length+" bytes long");

      // CALL GURU:
      if (_guru != null)
       {
        // SPECIFY DESTINATION, KEYS:
        String reqdKeys = "ri.sys.Name,ri.sys.ObjClass=RiErrorLog,ri.sys.ObjFormat=text,ri.sys.Title";
        // Fills in the required keys, including the RiErrorLog class and text format.
        GuruHelper.ensureHaveAllRequiredFields(_guruKeys, reqdKeys, false);
        if (_expireOnTimeDelta > 0)
         {
          // Expiry is computed through the guru from _expireOnTimeDelta.
          String expireOn = GuruHelper.getExpireOnKeyValFor(_guru, _expireOnTimeDelta);
          GuruHelper.ensureHaveAllRequiredFields(_guruKeys, expireOn, true);
         }

        // ANNOUNCE:
        String msg = "Sending Guru Log. Keys=["+_guruKeys+"] to Guru: "+_guru;
        System.out.println(msg);
        Emit.out(msg);

        // SAVE TO GURU:
        String matchOn = null;
        // A null result means the save failed.
        KeyValMap result = GuruHelper.save_NoDialogs(_guru, _guruKeys, content, matchOn);

        // REPORT:
        if (result == null)
         {
          msg = "**ERROR: Saving of GuruAgent Log file (to Guru) Failed.";
          System.out.println(msg);
          Emit.out(msg);

          // MAKE FILE INFORMATION AVAILABLE:
          msg = "         The most recent error log can be found at: ["+logFile+"]";
          System.out.println(msg);
          Emit.out(msg);
         }
        else
         { // SUCCESS:
          msg = "Log saved to Guru "+_guru.getIpAndPortAsString()+". The most recent error log can be found at: ["+logFile+"]";
          System.out.println(msg);
          Emit.out(msg);
         }
       }
      else
       {
        String msg = "GuruAgent: Unable to contact Guru to save event log file.";
        System.out.println(msg);
        Emit.out(msg);
        // MAKE FILE INFORMATION AVAILABLE:
        msg = "         The most recent error log can be found at: ["+logFile+"]";
        System.out.println(msg);
        Emit.out(msg);
       }
     } catch (Exception e) 
     {
       String reason;
      // A NullPointerException is reported as "no Guru found"; other exceptions use their own
      // text.
      if (e instanceof NullPointerException) reason = "no Guru found";
      else reason = e.toString();
      String msg = "GuruAgent unable to save log file to Guru because "+reason;
      System.out.println(msg);
      Emit.out(msg);
      // MAKE FILE INFORMATION AVAILABLE:
      msg = "         The most recent error log can be found at: ["+logFile+"]";
      System.out.println(msg);
      Emit.out(msg);
     } finally
      {
       // SEND EMAIL IF ANY INFORMATION:
       if (_emailInfo != null)
        _emailInfo.send();
      }
    }
  }
