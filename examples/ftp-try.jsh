// An FTP server for trying the agent's ftp destination: MockFtpServer (in memory) on 127.0.0.1:2121,
// user agent / password secret, folder /upload. Lists /upload every 5 s for 2 minutes, then stops.
import org.mockftpserver.fake.*; import org.mockftpserver.fake.filesystem.*;
FakeFtpServer ftp = new FakeFtpServer(); ftp.setServerControlPort(2121); ftp.addUserAccount(new UserAccount("agent", "secret", "/"));
UnixFakeFileSystem fs = new UnixFakeFileSystem(); fs.add(new DirectoryEntry("/upload")); ftp.setFileSystem(fs); ftp.start();
System.out.println("FTP server on 127.0.0.1:" + ftp.getServerControlPort());
for (int i = 0; i < 24; i++) { Thread.sleep(5000); for (Object o : fs.listFiles("/upload")) if (o instanceof FileEntry e) System.out.println(e.getPath() + ": " + new String(e.createInputStream().readAllBytes()).trim()); }
ftp.stop();
/exit
