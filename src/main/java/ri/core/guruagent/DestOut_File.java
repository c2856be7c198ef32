/*
 * Writes a payload to a file in a destination directory and then optionally runs a post-copy shell
 * command. Each writeOut overload takes a byte array or a stream and follows the same steps. It
 * checks its inputs, takes the directory from the cached getPathname, creates that directory, and
 * writes the file under the name it was given or the one the parent builds. It then renames that
 * file to the name the parent's fixTempName returns, and passes the pre-rename name to
 * executePostScript. The directory string is cached in _pathname until locationChanged clears it.
 * executeShellCommand starts the command through the platform shell, logs its stdout and stderr,
 * waits for it to exit and logs the exit code.
 */
package ri.core.guruagent;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

import ri.core.container.KeyValMap;
import ri.core.guru.StreamAndByteArray;
import ri.core.util.Csv;

public class DestOut_File extends DestOut_
{
    public DestOut_File(Destination parent) {
        super(parent);
    }

    /**
     * Both isAlreadyExisting overloads return false whatever the input, so this destination never
     * reports an existing copy.
     */
    @Override
    public boolean isAlreadyExisting(KeyValMap kvm)
    {
        return false;
    }

    @Override
    public boolean isAlreadyExisting(GuruEntry guruEntry)
    {
        return false;
    }

    @Override
    public void writeOut(byte[] objBytes, byte[] objKeys, KeyValMap kvm) throws IOException
    { // This writes out as the destination name and filename the given keys look-up form of the destination name and filename.
        // A null kvm throws because the filename is built from it. Null bytes become an empty
        // array, so an empty file is still created, renamed and passed to the post script.
        if (kvm == null)
        {
            log(1, "Error: Write to file received no attributes with which to formulate a filename.");
            throw new IOException("No file attributes (so no filename)");
        }
        if (objBytes == null)
        {
            log(2, "Warning: Writing to file with no data. Ignoring...");
            objBytes = new byte[0];
        }
        // Passing true asks the parent for the name the data is first written under;
        // correctDestFilename later renames it. The directory is used as a plain prefix with no
        // separator added here.
        String tfname = _parent.makeNameFrom(kvm,true);
        String dirname = this.getPathname();
        String pathname = dirname + tfname;
        // The check comes after the concatenation so that the log message can show the attempted
        // path.
        if ((dirname==null) || (dirname.trim().length()==0))
        {
            String msg = "no destination directory supplied";
            log(3, "No File Copy of [" + kvm.toStringAbbrev() + "]\n    To [" + pathname + "] because: " + msg);
            throw new IOException(msg);
        }
        File f = new File(dirname);
        // mkdirs creates any missing parents, and its return value is ignored, so an existing
        // directory is not an error.
        f.mkdirs();
        // The cleaned form goes only into log text; the stream below opens the uncleaned pathname.
        String cleanPathname = cleanPathName(pathname);
        BufferedOutputStream out = null;
        try
        {
            // _append is false, so a file already present under this name is truncated and
            // replaced.
            out = new BufferedOutputStream(new FileOutputStream(pathname,_append));
            if (objBytes!=null) out.write(objBytes);
            log(2, "Copied [" + kvm.toStringAbbrev() + "]\n    To [" + cleanPathname + "]");
        }
        catch (IOException e)
        {
            log(3, "No Copy of [" + kvm.toStringAbbrev() + "]\n    To [" + cleanPathname + "] because: " + e);
            throw e;
        }
        finally { try { out.close();} catch (Exception ex) {};}

        // The catch rethrows, so the rename and the post script run only after a successful write,
        // once finally has closed the stream.
        correctDestFilename(dirname, tfname);
        // The post script receives the cleaned form of the pre-rename name tfname, not the name
        // produced by fixTempName.
        executePostScript(dirname,cleanPathName(tfname),kvm);
    }

    /** This writes out to the destination directory under the given filename. */
    @Override
    public void writeOut(byte[] objBytes, byte[] objKeys, String filename) throws IOException
    {
        // Unlike the kvm overload, the name is used exactly as given, and objKeys supply the only
        // attributes for the post script.
        if (filename == null)
        {
            log(1, "Error: Write to file with no filename. Ignoring...");
            throw new IOException("No file attributes (so no filename)");
        }
        if (objBytes == null)
        {
            log(2, "Warning: Writing to file with no data. Ignoring...");
            objBytes = new byte[0];
        }
        String tfname = filename;
        String dirname = this.getPathname();
        String pathname = dirname + tfname;
        if ((dirname==null) || (dirname.trim().length()==0))
        {
            String msg = "no destination directory supplied";
            log(3, "No File Copy of [" + filename + "]\n    To [" + pathname + "] because: " + msg);
            throw new IOException(msg);
        }
        File f = new File(dirname);
        f.mkdirs();
        String cleanPathname = cleanPathName(pathname);
        BufferedOutputStream out = null;
        try
        {
            out = new BufferedOutputStream(new FileOutputStream(pathname,_append));
            if (objBytes!=null) out.write(objBytes);
            log(2, "Copied [" + filename + "]\n    To [" + cleanPathname + "]");
        }
        catch (IOException e)
        {
            log(3, "No Copy of [" + filename + "]\n    To [" + cleanPathname + "] because: " + e);
            throw e;
        }
        finally { try { out.close();} catch (Exception ex) {};}

        correctDestFilename(dirname, tfname);
        // Rebuilding a KeyValMap from objKeys lets placeholders in the post script be filled from
        // the keys.
        KeyValMap kvm = new KeyValMap(objKeys);
        executePostScript(dirname,cleanPathName(tfname),kvm);
    }

    @Override
    public void writeOut(StreamAndByteArray snba, KeyValMap kvm) throws Exception
    {
        if (kvm == null)
        {
            log(1, "Error: Write to file received no attributes from which to formulate a filename. Ignoring...");
            throw new IOException("No file attributes (so no filename)");
        }
        // This overload copies a stream rather than a byte array; otherwise its naming, rename and
        // post-script steps match the byte overload.
        String tfname = _parent.makeNameFrom(kvm,true);
        String dirname = this.getPathname();
        String pathname = dirname + tfname;
        File f = new File(dirname);
        f.mkdirs();

        if ((dirname==null) || (dirname.trim().length()==0))
        {
            String msg = "no destination directory supplied";
            log(3, "No File Copy of [" + kvm.toStringAbbrev() + "]\n    To [" + pathname + "] because: " + msg);
            throw new IOException(msg);
        }

        String cleanPathname = cleanPathName(pathname);
        BufferedOutputStream out = null;
        try
        {
            out = new BufferedOutputStream(new FileOutputStream(pathname,_append));
            // A null snba or a null stream still produces an empty file, because opening the
            // FileOutputStream has already created it.
            InputStream din = (snba==null)? null : snba.getStream();
            if (din != null)
            {
                // Data is copied in chunks of up to 1000 bytes through _buf, and copying stops as
                // soon as available() reports 0.
                while (din.available() > 0)
                {
                    int cnt = din.read(_buf);
                    out.write(_buf, 0, cnt);
                }
                log(2, "Copied [" + kvm.toStringAbbrev() + "]\n    To [" + cleanPathname + "]");
            }
            else
            {
                // This zero-length write leaves the freshly created file empty; only the log line
                // differs from the data branch.
                out.write(new byte[0], 0, 0);
                log(2, "Warning: Wrote file with no data (" + kvm.toStringAbbrev() + ")\n    To [" + cleanPathname + "]");
            }
        }
        catch (IOException e)
        {
            log(3, "No Copy of [" + kvm.toStringAbbrev() + "]\n    To [" + cleanPathname + "] because: " + e);
            throw e;
        }
        finally { try { out.close();} catch (Exception ex) {};}
        correctDestFilename(dirname, tfname);

        executePostScript(dirname,cleanPathName(tfname),kvm);
    }

    /**
     * When false, every write replaces the target file's contents instead of adding to them.
     */
    private boolean _append = false;

    /**
     * The file written under tfname is renamed to the name fixTempName returns. Any file already
     * at the final name is deleted first, because File.renameTo onto an existing file is
     * platform-dependent. A false return from renameTo becomes an IOException that names the
     * temporary filename.
     */
    private void correctDestFilename(String dirname, String tfname) throws IOException
    {
        String pathname = dirname + tfname;
        String newFname = _parent.fixTempName(tfname);
        File tempFile = new File(pathname);
        File newFile = new File(dirname + newFname);
        try {if (newFile.exists()) newFile.delete();} catch (Exception e) {};
        try
        {
            boolean result = tempFile.renameTo(newFile);
            if (!result) throw new Exception();
        }
        catch (Exception e)
        {
            String msg = "Error renaming file from temporary filename (" + tfname + "): " + e.getMessage();
            throw new IOException(msg);
        }
    }

    private String _pathname = null;
    /**
     * Copy buffer for the stream overload; its length sets the chunk size of each read.
     */
    private byte[] _buf = new byte[1000];
    /**
     * The directory is computed once from the parent's location through createPathnameFrom and
     * reused until locationChanged resets it to null.
     */
    private String getPathname()
    {
        if (_pathname == null)
        {
            _pathname = this.createPathnameFrom(_parent.getLocation());
        }
        return _pathname;
    }
    /**
     * Clearing the cache makes the next write recompute the directory from the parent's current
     * location.
     */
    @Override
    public void locationChanged() { _pathname = null; }

    /**
     * A null or blank post script means nothing runs. A failure to start the command is only
     * logged, so the file copy itself still counts as done.
     */
    private void executePostScript(String dir, String filename, KeyValMap kvm)
    {
        String postScript = _parent.getPostScript();
        if ((postScript==null) || (postScript.trim().length()==0)) return;

        // on linux and mac the script runs in sh: every character of the file name that sh could read as syntax gets a backslash
        String shellName = (System.getProperty("os.name").toLowerCase().matches(".*(linux|mac).*"))? filename.replaceAll("(?U)[^\\w./+,=:@%-]", "\\\\$0") : filename;
        // Every <filename> token is replaced, and Matcher.quoteReplacement keeps the added
        // backslashes literal. For example, on Linux "my file(1).txt" becomes "my\ file\(1\).txt"
        // before substitution.
        String expandedName = postScript.replaceAll("\\<filename\\>", Matcher.quoteReplacement(shellName));
        // After the filename substitution, NameParser fills the rest of the command from the
        // entry's attributes.
        NameParser parser = new NameParser(expandedName);
        expandedName = parser.getNameFor(kvm,false);
        log(2, "Execute post-copy shell script: [" + expandedName + "]");
        try {executeShellCommand(dir,expandedName);}
        catch (IOException e) { log(1, "Error executing shell script: [" + expandedName + "]: " + e);}
    }

    /** Handle to the most recently started shell process. */
    Process _shellProcess = null;

    /** Execute an OS shell Command. Command string cmd should have any fully qualified executable
     * pathnames in \"double quotes\".
     */
    private void executeShellCommand(String dir, String cmd) throws IOException
    {
        // A null dir lets the process inherit the JVM's working directory. The exit value stays
        // 9999 if waitFor is interrupted.
        File fdir = (dir==null)? null : new File(dir);
        _shellProcess = null;
        int exitVal = 9999;
        Runtime _runtime = Runtime.getRuntime();
        String osName = System.getProperty("os.name").toLowerCase();
            // On Linux and macOS, the whole command string goes to /bin/sh -c, so sh handles
            // quoting and splitting.
            if (osName.indexOf("linux")>=0 || osName.indexOf("mac")>=0)
            {
                String cmdb[] = {"/bin/sh", "-c", cmd};    // sh -c takes the whole command line as one argument
                _shellProcess = _runtime.exec(cmdb,null,fdir);
            }
        else if (osName.indexOf("windows")>=0)
        {
            // On Windows, the command is split on spaces and placed after "cmd /c start" by
            // makeArray, with space-containing parts wrapped in double quotes.
            String cmdb[] = this.makeArray(new String[]{"cmd", "/c", "start"},cmd,'"');
            _shellProcess = _runtime.exec(cmdb,null,fdir);
        }
        else if (osName.indexOf("os/2")>=0)
        {
            // OS/2 uses the same cmd /c start form as Windows.
            String cmdb[] = this.makeArray(new String[]{"cmd", "/c", "start"},cmd,'"');
            _shellProcess = _runtime.exec(cmdb,null,fdir);
        }
        else
        {
            // Any other operating system name throws before a process is started.
            throw new IOException("Unable to execute shell script. Unknown operating system: "+System.getProperty("os.name"));
        }
        // Stdout is drained on a separate daemon thread while this thread reads stderr, so that
        // neither pipe fills and blocks the process. The daemon flag keeps the thread from holding
        // the JVM open.
        Thread gobbler1 = new Thread()
            {
                @Override
                public void run()
                {
                    BufferedReader stdout = new BufferedReader(new InputStreamReader(_shellProcess.getInputStream()));
                    String line;
                    try
                    {
                        while ((line = stdout.readLine()) != null)
                        {
                            log(2, "SHELL stdout: " +line);
                        }
                    }
                    catch (java.io.IOException exc)
                    {
                        return;
                    }
                }
            };
        gobbler1.setDaemon(true);
        gobbler1.start();

        // Stderr is read on the calling thread until end of stream, which normally arrives when
        // the process exits. Each line is logged at level 1.
        BufferedReader stderr = new BufferedReader(new InputStreamReader(_shellProcess.getErrorStream()));
        String line;
        try
        {
            while ((line = stderr.readLine()) != null)
            {
                log(1, "SHELL stderr: " +line);
            }
        }
        catch (java.io.IOException exc) {}
        try{Thread.sleep(10);} catch (java.lang.InterruptedException exc) {}
        // waitFor returns the process's exit code; on interruption exitVal keeps its initial 9999.
        try{exitVal = _shellProcess.waitFor();} catch (java.lang.InterruptedException exc) {}
        gobbler1.stop();
        // The process's remaining streams are closed so their handles are released; any close
        // errors are ignored.
        try { stderr.close(); _shellProcess.getInputStream().close(); _shellProcess.getOutputStream().close(); } catch (IOException exc) {}
        String msg = null;
        if (_shellProcess!=null)
        {
            // Exit code 0 is logged as normal termination; any other value, including 9999 after
            // an interruption, is logged as an error code.
            if (exitVal==0) msg = "SHELL terminated normally (exit code " + exitVal + ")";
            else msg = "SHELL terminated with error code " + exitVal;
            this.log(1,  msg);
        }
        else
        {
            msg = "SHELL error: no process created";
            this.log(1,  msg);
        }
    }

    /** Builds an argument array from the presub elements followed by the space-separated parts of text;
     * elements containing spaces are wrapped in the given quoteChar.
     */
    private String[] makeArray(String presub[], String text, char quoteChar)
    {
        // For example, if Csv.toArrayOnSpaces yields ["run.bat","arg1"] and presub is
        // {"cmd","/c","start"}, the result is {"cmd","/c","start","run.bat","arg1"}.
        String[] parts = Csv.toArrayOnSpaces(text);
        // A null presub or a null parts array counts as zero elements, so the result holds only
        // the other side.
        int prelen = (presub==null)? 0 : presub.length;
        int len = (parts==null)? 0 : parts.length;
        String args[] = new String[prelen+len];
        int j=0;
        for (int i=0; i<prelen; i++)
        {
            if (presub[i].indexOf(' ')>=0) args[j++] = quoteChar+presub[i]+quoteChar;
            else args[j++] = presub[i];
        }
        for (int i=0; i<len; i++)
        {
            if (parts[i].indexOf(' ')>=0) args[j++] = quoteChar+parts[i]+quoteChar;
            else args[j++] = parts[i];
        }
        return args;
    }

    /**
     * Runs one fixed command through executeShellCommand with no parent Destination, so only the
     * shell path is exercised. The working directory is the first argument or a built-in default.
     */
    public static void main(String[] args)
    {
        String runThis = "./OerTestScript gbgArg";
        System.out.println("Running script: [" +runThis+ "]");
        DestOut_File dof = new DestOut_File(null);
        try {dof.executeShellCommand(args.length > 0 ? args[0] : "/Users/devuser/Documents/workspace21a/RiApps", runThis);}
        catch (IOException e) {e.printStackTrace();}
        System.out.println("All Done");
    }
}
