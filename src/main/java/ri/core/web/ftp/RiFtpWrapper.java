/*
 * Wraps the commons-net FTP client. connect splits an optional port off the address, and when the
 * greeting is not a positive completion it disconnects and throws an IOException. uploadFile turns
 * a failed store into an IOException carrying the server reply, and the remaining methods switch
 * the transfer type and the passive or active data mode.
 */
package ri.core.web.ftp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP client for the agent's ftp destinations (commons-net), taking "host" or "host:port".
 */
public class RiFtpWrapper extends FTPClient
{
    public RiFtpWrapper()
    {
        super();
    }

    @Override
    public void connect(String hostOrHostPort) throws SocketException, IOException
    {
        String host = hostOrHostPort.trim();
        int port = getDefaultPort();
        // Splits only when there is exactly one colon past the first character, so "host:2121"
        // gives port 2121, while text with several colons is passed whole with the default port.
        int p = host.lastIndexOf(':');
        if (p > 0 && host.indexOf(':') == p)
        {
            port = Integer.parseInt(host.substring(p + 1));
            host = host.substring(0, p);
        }
        super.connect(host, port);
        if (!FTPReply.isPositiveCompletion(getReplyCode()))
        {
            // Read before disconnect so that the exception keeps the server's text.
            String reply = getReplyString();
            disconnect();
            throw new IOException("FTP server " + hostOrHostPort + " refused the connection: " + reply);
        }
    }

    public void ascii() throws IOException
    {
        setFileType(FTP.ASCII_FILE_TYPE);
    }

    public void binary() throws IOException
    {
        setFileType(FTP.BINARY_FILE_TYPE);
    }

    public void setPassiveMode(boolean pasv)
    {
        if (pasv) enterLocalPassiveMode();
        else enterLocalActiveMode();
    }

    public void uploadFile(String path, byte[] data) throws IOException
    {
        uploadFile(path, new ByteArrayInputStream(data));
    }

    public void uploadFile(String path, InputStream in) throws IOException
    {
        if (!storeFile(path, in))
            throw new IOException("FTP upload of " + path + " failed: " + getReplyString());
    }
}
