/*
 * Uploads a payload over FTP into a directory taken from the parent Destination's location,
 * through an RiFtpWrapper connection kept in _ftp. Each writeOut overload first loads the
 * connection settings from the parent once and connects if there is no open connection. It then
 * builds the path with forward slashes and sets the transfer type and passive mode. Next it
 * creates the directory unless it is a root form, uploads under the name it was given or the one
 * the parent builds, and renames the upload through correctDestFilename. The connection stays open
 * across writes until close, and any later write after close reconnects. No post-copy script is
 * run here.
 */
package ri.core.guruagent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ri.core.container.KeyValMap;
import ri.core.guru.StreamAndByteArray;
import ri.core.panel.Emit;
import ri.core.web.ftp.RiFtpWrapper;

public class DestOut_Ftp extends DestOut_
{
    public DestOut_Ftp(Destination parent)
    {
        super(parent);
    }

    /**
     * Both isAlreadyExisting overloads return false whatever the input, so this destination never
     * reports an existing file.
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
    {
        // In this overload, a null kvm is logged and the call returns without an exception, unlike
        // the stream overload, which throws.
        if (kvm == null)
        {
            log(1, "Error: Write to file received no attributes with which to formulate a filename. Ignoring...");
            return;
        }
        if (objBytes == null)
        {
            log(2, "Warning: Wrote file with no data.");
            objBytes = new byte[0];
        }

        // Connection settings are read from the parent only on the first write. After that,
        // _connectInfoInitialized stays true and later changes to the parent's settings are not
        // applied.
        if (!this._connectInfoInitialized) this.setConnectInfoFrom(_parent.getConnectInfo());
        // The connection is opened on first use, or again after close or after a failed connect
        // has set _ftp to null.
        if (_ftp==null) this.initializeFtpConnection();
        String tfname = _parent.makeNameFrom(kvm,true);
        String dirname = this.getPathname();
        String pathname = dirname + tfname;
        // Backslashes become forward slashes for the FTP path; for example, "out\sub\a.tmp"
        // becomes "out/sub/a.tmp".
        pathname = pathname.replace('\\','/');
        // The path is printed to standard output in addition to the log.
        System.out.println("DestFtp Writing [" + pathname + "]");

        if (_ftp == null)
        {
            log(1, "No FTP of [" + kvm.toStringAbbrev() + "]\n    To [" + pathname + "]. Unable to Connect Destination.");
            throw new IOException("No FTP destination");
        }

        String cleanPathname = cleanPathName(pathname);
        try
        {
            // Ascii mode is chosen only when the type is "ascii", ignoring case; anything else,
            // including null, selects binary. Passive mode is set again on every write.
            if ((_ftpType!=null) && _ftpType.equalsIgnoreCase("ascii")) _ftp.ascii();
            else _ftp.binary();
                _ftp.setPassiveMode(_usePasvMode);
            // The root forms null, ".", "./" and "/" skip directory creation; any other directory
            // is requested on every write.
            if ((dirname==null) || dirname.equals("./") || dirname.equals("/") || dirname.equals("."))
            {
                // done(this root directory)
            }
            else
            {
                _ftp.makeDirectory(dirname);
            }
            // The upload goes under the pre-rename name and is then renamed. A rename failure
            // arrives as an IOException, which is logged and rethrown below.
            if (objBytes!=null) _ftp.uploadFile(pathname, objBytes);
            this.correctDestFilename(dirname, tfname);
            log(2, "FTP Copied [" + kvm.toStringAbbrev() + "]\n    To [" + cleanPathname + "]");
        }
        catch (IOException e)
        {
            log(1, "No FTP of [" + kvm.toStringAbbrev() + "]\n    To [" + cleanPathname + "] because: " + e);
            throw e;
        }
    }

    /** This writes out the (non keys look-up) file form of the destination name and filename. */
    @Override
    public void writeOut(byte[] objBytes, byte[] objKeys, String filename) throws IOException
    {
        // The given filename is used as is, and a null filename is logged and ignored without an
        // exception.
        if (filename == null)
        {
            log(1, "Error: Write to file with no filename. Ignoring...");
            return;
        }
        if (objBytes == null)
        {
            log(2, "Warning: Wrote file with no data.");
            objBytes = new byte[0];
        }

        if (!this._connectInfoInitialized) this.setConnectInfoFrom(_parent.getConnectInfo());
        if (_ftp==null) this.initializeFtpConnection();
        String tfname = filename;
        String dirname = this.getPathname();
        String pathname = dirname + tfname;
        pathname = pathname.replace('\\','/');
        System.out.println("DestFtp Writing [" + pathname + "]");

        if (_ftp == null)
        {
            log(1, "No FTP of [" + filename + "]\n    To [" + pathname + "]. Unable to Connect Destination.");
            throw new IOException("No FTP destination");
        }

        String cleanPathname = cleanPathName(pathname);
        try
        {
            if ((_ftpType!=null) && _ftpType.equalsIgnoreCase("ascii")) _ftp.ascii();
            else _ftp.binary();
                _ftp.setPassiveMode(_usePasvMode);
            if ((dirname==null) || dirname.equals("./") || dirname.equals("/") || dirname.equals("."))
            {
                // done(this root directory)
            }
            else
            {
                _ftp.makeDirectory(dirname);
            }
            if (objBytes!=null) _ftp.uploadFile(pathname, objBytes);
            this.correctDestFilename(dirname, tfname);
            log(2, "FTP Copied [" + filename + "]\n    To [" + cleanPathname + "]");
        }
        catch (IOException e)
        {
            log(1, "No FTP of [" + filename + "]\n    To [" + cleanPathname + "] because: " + e);
            throw e;
        }
    }

    @Override
    public void writeOut(StreamAndByteArray snba, KeyValMap kvm) throws Exception
    {
        // This overload throws on a null kvm, whereas the two byte-array overloads only log and
        // return.
        if (kvm == null)
        {
            log(1, "Error: Write to file received no attributes from which to formulate a filename.");
            throw new IOException("No file attributes (so no filename)");
        }

        if (!this._connectInfoInitialized) this.setConnectInfoFrom(_parent.getConnectInfo());
        if (_ftp==null) this.initializeFtpConnection();
        String tfname = _parent.makeNameFrom(kvm,true);
        String dirname = this.getPathname();
        String pathname = dirname + tfname;
        pathname = pathname.replace('\\','/');
        System.out.println("DestFtp Writing [" + pathname + "]");

        if (_ftp == null)
        {
            log(1, "No FTP of [" + kvm.toStringAbbrev() + "]\n    To [" + pathname + "]. Unable to Connect Destination.");
            throw new IOException("No FTP destination");
        }

        String cleanPathname = cleanPathName(pathname);
        try
        {
            if ((_ftpType!=null) && _ftpType.equalsIgnoreCase("ascii")) _ftp.ascii();
            else _ftp.binary();
                _ftp.setPassiveMode(_usePasvMode);
            if ((dirname==null) || dirname.equals("./") || dirname.equals("/") || dirname.equals("."))
            {
                // done(this root directory)
            }
            else
            {
                _ftp.makeDirectory(dirname);
            }

            // A null snba or a null stream uploads an empty array, so an empty file still appears
            // and is renamed.
            InputStream din = (snba==null)? null : snba.getStream();
            if (din==null)
            {
                _ftp.uploadFile(pathname, new byte[0]);
                this.correctDestFilename(dirname, tfname);
                log(2, "Warning: Wrote file with no data (" + kvm.toStringAbbrev() + ").\n    To [" + cleanPathname + "]");
            }
            else
            {
                // The stream is handed straight to the wrapper, so the data is not buffered into a
                // byte array here.
                _ftp.uploadFile(pathname, din);
                this.correctDestFilename(dirname, tfname);
                log(2, "FTP Copied [" + kvm.toStringAbbrev() + "]\n    To [" + cleanPathname + "]");
            }
        }
        catch (IOException e)
        {
            log(1, "No FTP of [" + kvm.toStringAbbrev() + "]\n    To [" + cleanPathname + "] because: " + e);
            throw e;
        }
    }

    /**
     * Both the pre-rename path and the final path are built with forward slashes, and the final
     * name comes from the parent's fixTempName.
     */
    private void correctDestFilename(String dirname, String tfname) throws IOException
    {
        String oldPathname = dirname + tfname;
        oldPathname = oldPathname.replace('\\','/');
        String newFname = _parent.fixTempName(tfname);
        String newPathname = dirname + newFname;
        newPathname = newPathname.replace('\\','/');

        // No existence test on the server; any previous file with the final name is simply deleted (failures ignored).
        _ftp.setPassiveMode(_usePasvMode);
        try {_ftp.deleteFile(newPathname);} catch (Exception e) {}
        try
        {
            // A false result from rename becomes an IOException whose message names the pre-rename
            // filename.
            boolean result = _ftp.rename(oldPathname, newPathname);
            if (!result) throw new Exception("Unable to Rename file");
        }
        catch (Exception e)
        {
            String msg = "Error renaming file from temporary filename (" + tfname + "): " + e.getMessage();
            throw new IOException(msg);
        }
    }

    private String _pathname = null;
    private String _ftpHostname = null;
    private String _ftpFilename = null;
    private String _ftpUsername = null;
    private String _ftpPassword = null;
    /**
     * The defaults are binary transfers and passive mode; setConnectInfoFrom may override both.
     */
    private String _ftpType = "binary";
    private boolean _usePasvMode = true;
    private boolean _connectInfoInitialized = false;

    /**
     * This sets the fields directly but leaves _connectInfoInitialized false. The first write
     * therefore still overlays any values present in the parent's connect info.
     */
    public void setFtpInfo(String hostname, String username, String password, String type, boolean usePasvMode)
    {
        _ftpHostname = hostname;
        _ftpUsername = username;
        _ftpPassword = password;
        _ftpType = type;
        _usePasvMode = usePasvMode;
    }

    /**
     * Keys that are missing leave the current values in place, and the map must be non-null. TYPE
     * is reduced to "ascii" or "binary". PASV turns passive mode off only for "false", "no" or
     * "0", ignoring case; for example, "No" gives false, while "off" gives true.
     */
    private void setConnectInfoFrom(Map<?, ?> connectInfo)
    {
        Object ob = connectInfo.get("HOSTNAME");
        if (ob!=null) _ftpHostname = ob.toString();
        ob = connectInfo.get("USERNAME");
        if (ob!=null) _ftpUsername = ob.toString();
        ob = connectInfo.get("PASSWORD");
        if (ob!=null) _ftpPassword = ob.toString();
        ob = connectInfo.get("TYPE");
        if (ob!=null) _ftpType = ob.toString();
        if ((_ftpType==null) || !_ftpType.equalsIgnoreCase("ascii")) _ftpType = "binary";
        ob = connectInfo.get("PASV");
        String pasv = (ob==null)? String.valueOf(_usePasvMode) : ob.toString();
        if (pasv.equalsIgnoreCase("false") || pasv.equalsIgnoreCase("no") || pasv.equalsIgnoreCase("0"))
                _usePasvMode = false;
        else _usePasvMode = true;
        _connectInfoInitialized = true;
    }

    private RiFtpWrapper _ftp = null;

    /**
     * Each call creates a new wrapper and replaces the previous _ftp. A refused login throws an
     * IOException naming the host and user. Any other failure is wrapped in an IOException with
     * the same details. In both cases the wrapper is disconnected and _ftp is reset to null, so
     * the next write tries again.
     */
    public void initializeFtpConnection() throws IOException
    {
        try
        {
            _ftp = new RiFtpWrapper();
            _ftp.connect(_ftpHostname);
            if (!_ftp.login(_ftpUsername,_ftpPassword))
            {
                String msg = "Unable to establish FTP connection to: Host=[" + _ftpHostname + "], User=[" + _ftpUsername + "]";
                throw new IOException(msg);
            }
            Emit.out("FTP log in: Successful.");
        }
        catch (IOException e)
        {
            try {_ftp.disconnect();} catch (Exception ex) {}
            _ftp = null;
            throw e;
        }
        catch (Exception e)
        {
            String msg = "Error trying to establish Ftp Connection to Host=[" + _ftpHostname + "], User=[" + _ftpUsername + "] because " + e.getMessage();
            try {_ftp.disconnect();} catch (Exception ex) {}
            _ftp = null;
            throw new IOException(msg);
        }
    }

    /**
     * Logout and disconnect errors are ignored, including when _ftp is already null; resetting
     * _ftp makes the next write reconnect.
     */
    @Override
    public void close()
    {
        try {_ftp.logout();} catch (Exception e) {};
        try {_ftp.disconnect();} catch (Exception e) {};
        _ftp = null;
    }

    /**
     * The directory is cached as with the file destination: it is computed once from the parent's
     * location and cleared by locationChanged.
     */
    private String getPathname()
    {
        if (_pathname == null) _pathname = this.createPathnameFrom(_parent.getLocation());
        return _pathname;
    }
    @Override
    public void locationChanged() { _pathname = null; }
}
