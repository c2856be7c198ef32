package ri.core.guruagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import ri.core.cff.CffReader;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.dbase.DbUtilitiesFromRtalk;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.GuruTestSupport;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guruagent.gzptodest.GzpExtractor;
import ri.stub.guru.GuruStandIn;

/** Each agent function run from a config against stand-in Gurus (source: the local one; dest2: a second one). */
class GuruAgentTest
{
  @TempDir static Path tmp;
  static GuruStandIn server, server2;
  static GuruMgr guru, guru2;

  @BeforeAll
  static void startGurus() throws Exception
  {
    server2 = GuruTestSupport.startStandIn(tmp.resolve("store2").toFile());
    server = GuruTestSupport.startStandIn(tmp.resolve("store").toFile());  // the local Guru
    guru = GuruAccess.localHookup(true);
    // guru2 reaches the second store by its explicit address.
    guru2 = GuruAccess.instance("127.0.0.1:" + server2.getPort());
    guru.setSuperUserMode(true);
    guru2.setSuperUserMode(true);
  }

  @AfterAll
  static void stopGurus()
  {
    server.close();
    server2.close();
    // Deletes two fixed-name files from the JVM's working directory once all tests are done.
    new File("$$ritdbcopy.ritdb$$").delete();
    new File("$tempInputFile.ritdb$").delete();
  }

  static String save(String keys, byte[] content) throws GuruException
  {
    // Saves to the local Guru and returns the Cid it assigned.
    return guru.objSave(new KeyValMap(keys, false), content).getValFor("ri.sys.Cid");
  }

  static String save(String keys, String content) throws GuruException
  {
    // ISO-8859-1 maps each char to one byte, so read gives the same text back.
    return save(keys, content.getBytes(StandardCharsets.ISO_8859_1));
  }

  static KvqList find(GuruMgr g, String query)
  {
    // Only Cid, Title and FilePath are asked for; a GuruException yields an empty list, so a count
    // of zero covers both no match and a failed query.
    try { return g.keyValuesQuery(new Query(query, 0), Arrays.asList("ri.sys.Cid", "ri.sys.Title", "ri.sys.FilePath")); }
    catch (GuruException e) { return new KvqList(); }
  }

  /** The way GuruAgent joins a config to its function, run in line. */
  static GuruAgentFunction run(String cff) throws Exception
  {
    // Same steps as GuruAgent: read the INFO section, create the function named there, hand it the
    // info, let it read the remaining sections from the same reader, then execute.
    CffReader din = new CffReader(new StringReader(cff));
    RiInfo info = GuruAgent.extractInfoSectionFrom(din);
    GuruAgentFunction f = GuruAgent.createAgentFunction(info);
    f.setRiInfo(info);
    f.cffStreamIn(din);
    f.doExecute(false);
    return f;
  }

  static String cff(String function, String source, String dest)
  {
    // A config with one Source s1 and one Dest d1 fed from s1; source and dest are pasted in as
    // text, so they can carry extra lines or whole sections such as a second :Dest, and function
    // can carry more INFO lines.
    return ":INFO\nFUNCTIONCLASSNAME=" + function + "\n:Source\nNAME=s1\n" + source + "\n:Dest\nNAME=d1\nSOURCENAME=s1\n" + dest + "\n";
  }

  static void writeGzp(File f, String cid, String keys, String data) throws Exception
  {
    f.getParentFile().mkdirs();
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f)))
    {
      // Each object is a pair of entries, cid.keys with one key per line and cid.data, while
      // readme.txt is an entry that belongs to no object.
      z.putNextEntry(new ZipEntry(cid + ".keys"));
      z.write(keys.replace(',', '\n').getBytes(StandardCharsets.UTF_8));
      z.putNextEntry(new ZipEntry(cid + ".data"));
      z.write(data.getBytes(StandardCharsets.UTF_8));
      z.putNextEntry(new ZipEntry("readme.txt"));
      z.write("not a Guru object".getBytes(StandardCharsets.UTF_8));
    }
  }

  static String read(Path p) throws Exception { return new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1); }

  // FunctionCopy to a folder: names from the template (keys, #Date), a POSTSCRIPT run on each file;
  // tagged objects are skipped next time.
  @Test
  void copyToFolderWithTemplateAndTag(@TempDir Path out) throws Exception
  {
    save("ri.sys.ObjClass=TplDoc,ri.sys.ObjFormat=text,ri.sys.Title=Alpha", "alpha text");
    save("ri.sys.ObjClass=TplDoc,ri.sys.ObjFormat=text,ri.sys.Title=Beta", "beta text");
    String config = cff("FunctionCopy", "MATCHON=ri.sys.ObjClass=TplDoc,ri.sys.ObjFormat=text\nTAGKEYCOPIED=local.Copied=yes",
        "TYPE=file\nLOCATION=" + out + "\nRENAMETEMPLATE=<ri.sys.Title>_#Date<ri.sys.CreationDate>.txt\nPOSTSCRIPT=cp <filename> <filename>.bak");
    run(config);
    // Today's date, because #Date reads the CreationDate that the Guru gave both objects when they
    // were saved.
    String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
    assertEquals("alpha text", read(out.resolve("Alpha_" + day + ".txt")));
    assertEquals("beta text", read(out.resolve("Beta_" + day + ".txt")));
    // The .bak file comes from the POSTSCRIPT, with both <filename> markers replaced by the
    // written file.
    assertEquals("alpha text", read(out.resolve("Alpha_" + day + ".txt.bak")));
    // TAGKEYCOPIED put local.Copied=yes on each copied source.
    assertEquals(2, find(guru, "ri.sys.ObjClass=TplDoc,local.Copied=yes").size());

    for (File f : out.toFile().listFiles()) f.delete();
    // The second run finds both objects tagged and writes nothing, so the emptied folder stays
    // empty.
    run(config);
    assertEquals(0, out.toFile().list().length);
  }

  // A POSTSCRIPT gets a file name that the shell would read as syntax ("(" and ")") as one plain name.
  @Test
  void postScriptOnAFileNameWithParentheses(@TempDir Path out) throws Exception
  {
    save("ri.sys.ObjClass=ParenDoc,ri.sys.ObjFormat=text,ri.sys.Title=Lot(A)", "lot a");
    run(cff("FunctionCopy", "MATCHON=ri.sys.ObjClass=ParenDoc",
        "TYPE=file\nLOCATION=" + out + "\nRENAMETEMPLATE=<ri.sys.Title>.txt\nPOSTSCRIPT=cp <filename> <filename>.bak"));
    assertEquals("lot a", read(out.resolve("Lot(A).txt")));
    assertEquals("lot a", read(out.resolve("Lot(A).txt.bak")));
  }

  // A RENAMETEMPLATE's #Date and #Time read a slash-separated date (four-digit year, one-digit month, afternoon hour).
  @Test
  void templateDateAndTimeFromASlashDate(@TempDir Path out) throws Exception
  {
    save("ri.sys.ObjClass=DlogDoc,ri.sys.ObjFormat=text,local.Made=1/15/2009 1:01:26 PM", "dlog");
    run(cff("FunctionCopy", "MATCHON=ri.sys.ObjClass=DlogDoc",
        "TYPE=file\nLOCATION=" + out + "\nRENAMETEMPLATE=#Date<local.Made>_#Time<local.Made>.txt"));
    // 1/15/2009 1:01:26 PM becomes 20090115 for #Date and 130126 for #Time.
    assertEquals("dlog", read(out.resolve("20090115_130126.txt")));
  }

  // FunctionCopy to an FTP server and to another Guru at once; "Again" reconnects to the FTP server.
  @Test
  void copyToFtpAndGuru() throws Exception
  {
    FakeFtpServer ftp = new FakeFtpServer();
    // Port 0 lets the FTP server choose a free control port, which is read back for the config.
    ftp.setServerControlPort(0);
    ftp.addUserAccount(new UserAccount("agent", "secret", "/"));
    UnixFakeFileSystem fs = new UnixFakeFileSystem();
    fs.add(new DirectoryEntry("/upload"));
    ftp.setFileSystem(fs);
    ftp.start();
    try
    {
      String cid = save("ri.sys.ObjClass=NetDoc,ri.sys.Title=Net", "net bytes");
      // Two destinations fed from s1: d1 by FTP into /upload, and d2 into the second Guru.
      GuruAgentFunction copy = run(cff("FunctionCopy", "MATCHON=ri.sys.ObjClass=NetDoc",
          "TYPE=ftp\nLOCATION=/upload\nCONNECTINFO,HOSTNAME=127.0.0.1:" + ftp.getServerControlPort() + ",USERNAME=agent,PASSWORD=secret"
          + "\n:Dest\nNAME=d2\nSOURCENAME=s1\nTYPE=guru\nLOCATION=127.0.0.1:" + server2.getPort()));
      // The FTP file is named by the object's Cid.
      FileEntry f = (FileEntry) fs.getEntry("/upload/" + cid);
      assertNotNull(f);
      assertEquals("net bytes", new String(f.createInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
      assertEquals(1, find(guru2, "ri.sys.ObjClass=NetDoc,ri.sys.Title=Net").size());
      assertEquals("net bytes", new String(guru2.objRetrieve(new Query("ri.sys.ObjClass=NetDoc")), StandardCharsets.ISO_8859_1));
      fs.delete("/upload/" + cid);
      // No TAGKEYCOPIED is set, so a second doExecute on the same function object matches the
      // object again and writes the deleted file once more.
      copy.doExecute(false);
      assertNotNull(fs.getEntry("/upload/" + cid));
    }
    finally { ftp.stop(); }
  }

  // FunctionGuruToGzp: all matches in one .gzp, which GzpExtractor reads back.
  @Test
  void guruToGzp(@TempDir Path out) throws Exception
  {
    save("ri.sys.ObjClass=PackDoc,ri.sys.Title=P1", "one");
    save("ri.sys.ObjClass=PackDoc,ri.sys.Title=P2", "two");
    run(cff("FunctionGuruToGzp", "MATCHON=ri.sys.ObjClass=PackDoc", "TYPE=file\nLOCATION=" + out));
    File[] files = out.toFile().listFiles();
    assertEquals(1, files.length);
    assertTrue(files[0].getName().endsWith(".gzp"));
    GzpExtractor gx = new GzpExtractor(files[0]);
    assertEquals(2, gx.getGuruEntries().size());
    // Each entry's data matches the title it was saved with.
    for (GuruEntry e : gx.getGuruEntries().values())
      assertEquals(e.getKeyValMap().getValFor("ri.sys.Title").equals("P1") ? "one" : "two", new String(e.getData(), StandardCharsets.ISO_8859_1));
  }

  // FunctionGzpToDest: the Guru objects in .gzp files (found in subfolders) go into the destination Guru,
  // except those whose CID it already has.
  @Test
  void gzpToDest(@TempDir Path in) throws Exception
  {
    // guru2 already holds an object with this Cid.
    String there = guru2.objSave(new KeyValMap("ri.sys.ObjClass=FromGzp,ri.sys.Title=Old", false), "old".getBytes()).getValFor("ri.sys.Cid");
    // The first .gzp sits in a subfolder and repeats that Cid under the title Again.
    writeGzp(in.resolve("sub/a.gzp").toFile(), there, "ri.sys.Cid=" + there + ",ri.sys.ObjClass=FromGzp,ri.sys.Title=Again", "again");
    writeGzp(in.resolve("b.gzp").toFile(), "GZPCID0000000001", "ri.sys.Cid=GZPCID0000000001,ri.sys.ObjClass=FromGzp,ri.sys.Title=New", "gzp content");
    run(cff("FunctionGzpToDest", "LOCATION=" + in, "TYPE=guru\nLOCATION=127.0.0.1:" + server2.getPort()));
    // Two objects: the one saved as Old and the one from b.gzp; Again was skipped because its Cid
    // was present.
    assertEquals(2, find(guru2, "ri.sys.ObjClass=FromGzp").size());
    assertEquals(0, find(guru2, "ri.sys.Title=Again").size());
    assertEquals("gzp content", new String(guru2.objRetrieve(new Query("ri.sys.Title=New")), StandardCharsets.UTF_8));
  }

  // FunctionAdiDeploy: installs each new .gzp with an RiPermissionUser; removes the entry once the file is gone.
  @Test
  void adiDeploy(@TempDir Path in) throws Exception
  {
    File gzp = in.resolve("v1/pkg.gzp").toFile();
    writeGzp(gzp, "ADICID0000000001", "ri.sys.Cid=ADICID0000000001,ri.sys.ObjClass=AdiThing", "adi content");
    // The ADI_ settings feed the RiPermissionUser entry, and ADI_UNIQUEID shows up as its
    // ri.sys.Type.
    String config = cff("FunctionAdiDeploy", "LOCATION=" + in + "\nADI_UNIQUEID=u1\nADI_USERNAME=bob\nADI_PASSWD=pw\nADI_GROUPRID=G7",
        "TYPE=guru\nLOCATION=127.0.0.1:" + server2.getPort());
    run(config);
    assertEquals(1, find(guru2, "ri.sys.ObjClass=AdiThing").size());
    KvqList perm = find(guru2, "ri.sys.ObjClass=RiPermissionUser,ri.sys.Type=u1");
    assertEquals(1, perm.size());
    // The entry's title is the .gzp name without its extension, and its FilePath is the folder
    // holding the file.
    assertEquals("pkg", perm.get(0).getValFor("ri.sys.Title"));
    assertEquals(gzp.getParentFile().getAbsolutePath(), perm.get(0).getValFor("ri.sys.FilePath"));

    assertTrue(gzp.delete());
    // With the file gone, the next run removes the RiPermissionUser entry.
    run(config);
    assertEquals(0, find(guru2, "ri.sys.ObjClass=RiPermissionUser,ri.sys.Type=u1").size());
  }

  // FunctionRiPatchCopy: a summary (GURUKEYS, the metadata items, the marker, the rest) plus <cid>.gzp.
  @Test
  void riPatchCopy(@TempDir Path out) throws Exception
  {
    String cid = save("ri.sys.ObjClass=RiPatch,ri.sys.ObjFormat=cff,ri.sys.Title=Fix1",
        ":INFO\nNAME=fix1\n:DESCRIPTION\nfixes things\n:FILES\nfile1\n");
    run(cff("FunctionRiPatchCopy", "MATCHON=ri.sys.ObjClass=RiPatch,ri.sys.Title=Fix1\nTAGKEYCOPIED=local.Sent=1", "TYPE=file\nLOCATION=" + out));
    // The summary file is named by the Cid, and the package beside it is cid.gzp.
    String summary = read(out.resolve(cid));
    assertTrue(summary.startsWith(":GURUKEYS"), summary);
    assertTrue(summary.contains("ri.sys.Title=Fix1"), summary);
    assertTrue(summary.contains(":DESCRIPTION\nfixes things\n$$$END_METADATA$$$\n:FILES\nfile1"), summary);
    assertEquals(1, new GzpExtractor(out.resolve(cid + ".gzp").toFile()).getGuruEntries().size());
    // The source received the TAGKEYCOPIED tag.
    assertEquals(1, find(guru, "ri.sys.Cid=" + cid + ",local.Sent=1").size());
  }

  /**
   * Builds a one-row RITdb file holding the given value and returns its bytes, to be saved as one
   * piece.
   */
  static byte[] ritdbPiece(Path dir, String name, String value) throws Exception
  {
    File f = dir.resolve(name).toFile();
    try (Connection c = DbUtilitiesFromRtalk.openDb(f))
    {
      DbUtilitiesFromRtalk.createRITdbTable("ritdb1", false, false, false, c);
      // Both pieces use the same sequence, entity and index, so only the value tells them apart
      // after the merge.
      try (PreparedStatement ps = c.prepareStatement("INSERT INTO ritdb1 (sequence,entityID,indexID,name,value) VALUES (1,1,1,'result',?)"))
      {
        ps.setString(1, value);
        ps.executeUpdate();
      }
    }
    return Files.readAllBytes(f.toPath());
  }

  // FunctionRitdbCopy: the pieces of one PartOf, ordered by SortOrder, merged into one RITdb.
  @Test
  void ritdbCopy(@TempDir Path out, @TempDir Path work) throws Exception
  {
    save("ri.sys.ObjClass=RITdb.datalog,ri.sys.PartOf=LOT42,ri.sys.SortOrder=1,ri.sys.Type=Begin", ritdbPiece(work, "p1.ritdb", "first"));
    String end = save("ri.sys.ObjClass=RITdb.datalog,ri.sys.PartOf=LOT42,ri.sys.SortOrder=2,ri.sys.Type=End", ritdbPiece(work, "p2.ritdb", "second"));
    // Only the End piece matches, yet both pieces with the same PartOf end up in the output.
    run(cff("FunctionRitdbCopy", "MATCHON=ri.sys.ObjClass=RITdb.datalog,ri.sys.Type=End", "TYPE=file\nLOCATION=" + out));
    // The merged file is named by the matched End piece's Cid.
    File merged = out.resolve(end).toFile();
    assertTrue(merged.exists());
    try (Connection c = DbUtilitiesFromRtalk.openDb(merged);
         ResultSet rs = c.createStatement().executeQuery("SELECT value FROM ritdb1 ORDER BY rowid"))
    {
      assertTrue(rs.next());
      // Rows follow SortOrder: first comes from piece 1 and second from piece 2.
      assertEquals("first", rs.getString(1));
      assertTrue(rs.next());
      assertEquals("second", rs.getString(1));
      assertFalse(rs.next());
    }
  }

  // FunctionRiAdminToCsv: the events of all logs in one CSV, sorted by time, with lot/sublot per exec.
  @Test
  void riAdminToCsv(@TempDir Path out) throws Exception
  {
    // The first log has a start at 1000 and a stop at 3000 for exec te1, plus a STATS line with
    // count 5 and sum 100.
    save("ri.sys.ObjClass=RiAdminLog,ri.sys.ObjFormat=cff", ":INFO\nSEQUENCE=1\nSTOPDATE=2020-1-2-10.00.00.\n:EVENTS\n"
        + "name=Testexec,action=start,id=h1,time=1000,exec=te1,lot=L1,sublot=S1,plan=P1\n"
        + "name=Testexec,action=stop,id=h1,time=3000,exec=te1,lot=L1,sublot=S1,plan=P1\n"
        + ":STATS\nStatistics,name=Testexec,id=h1,count=5,sum=100\n");
    save("ri.sys.ObjClass=RiAdminLog,ri.sys.ObjFormat=cff", ":INFO\nSEQUENCE=2\nSTOPDATE=2020-1-3-10.00.00.\n:EVENTS\n"
        + "name=Testexec,action=open,id=h2,time=2000,exec=te2,lot=L2,sublot=S2,plan=P2\n");
    run(cff("FunctionRiAdminToCsv", "MATCHON=ri.sys.ObjClass=RiAdminLog", "TYPE=file\nLOCATION=" + out));
    File[] files = out.toFile().listFiles();
    assertEquals(1, files.length);
    assertTrue(files[0].getName().endsWith(".csv"));
    String[] rows = read(files[0].toPath()).split("\n");
    // A header, three events and one summary row made from the STATS line.
    assertEquals(5, rows.length);
    assertTrue(rows[0].startsWith("Timestamp,seq. no.,Date,Time,Action"));
    // Events from both logs interleave by time (1000, 2000, 3000), each carrying its own log's
    // SEQUENCE, while lot, sublot and plan come from its exec.
    assertTrue(rows[1].startsWith("1000,1,") && rows[1].contains(",start,,,h1,te1,L1,S1,P1"), rows[1]);
    assertTrue(rows[2].startsWith("2000,2,") && rows[2].contains(",open,,,h2,te2,L2,S2,P2"), rows[2]);
    assertTrue(rows[3].startsWith("3000,1,"), rows[3]);
    // The summary row carries count and sum in the two columns that events leave empty.
    assertTrue(rows[4].contains(",summary,5,100,h1,te1,L1,S1,"), rows[4]);
  }

  // In a zone with daylight saving the summary row keeps the STOPDATE's time.
  @Test
  void riAdminToCsvStopDateInADaylightSavingZone(@TempDir Path out) throws Exception
  {
    TimeZone zone = TimeZone.getDefault();
    // The default zone is JVM-wide, so it is restored in finally for the other tests.
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    try
    {
      // A July STOPDATE falls in daylight saving time in New York.
      save("ri.sys.ObjClass=RiAdminLogDst,ri.sys.ObjFormat=cff", ":INFO\nSEQUENCE=1\nSTOPDATE=2020-7-2-10.00.00.\n:EVENTS\n"
          + ":STATS\nStatistics,name=Testexec,id=h1,count=5,sum=100\n");
      run(cff("FunctionRiAdminToCsv", "MATCHON=ri.sys.ObjClass=RiAdminLogDst", "TYPE=file\nLOCATION=" + out));
      String csv = read(out.toFile().listFiles()[0].toPath());
      // The summary row shows 10:00:00, the STOPDATE's own time.
      assertTrue(csv.contains(",7/2/2020,10:00:00,summary,5,100,"), csv);
    }
    finally
    {
      TimeZone.setDefault(zone);
    }
  }

  // FunctionStdfCopy copies STDF objects as they are (the SDLP conversion does not exist).
  @Test
  void stdfCopy(@TempDir Path out) throws Exception
  {
    byte[] stdf = { 2, 0, 0, 10, 1, 4 };
    String cid = save("ri.sys.ObjClass=STDF,ri.sys.ObjFormat=stdf", stdf);
    run(":INFO\nFUNCTIONCLASSNAME=FunctionStdfCopy\nCONVERTSTDFTOSDLP=true\n:Source\nNAME=s1\nMATCHON=ri.sys.ObjClass=STDF\n:Dest\nSOURCENAME=s1\nTYPE=file\nLOCATION=" + out + "\n");
    // The copy is named by the Cid and matches the stored bytes exactly.
    assertTrue(Arrays.equals(stdf, Files.readAllBytes(out.resolve(cid))));
  }

  // A config naming a class that is no agent function gives no function (one that does not exist: guruAgentProgram).
  @Test
  void unknownFunctionClass() throws Exception
  {
    // java.lang.Object is no agent function, so createAgentFunction returns null.
    assertNull(GuruAgent.createAgentFunction(GuruAgent.extractInfoSectionFrom(new CffReader(new StringReader(":INFO\nFUNCTIONCLASSNAME=java.lang.Object\n")))));
  }

  /** Accepts one SMTP session and returns what the client sent. */
  static CompletableFuture<String> smtpSink(ServerSocket ss)
  {
    // Runs on the common pool and accepts a single connection on ss.
    return CompletableFuture.supplyAsync(() -> {
      StringBuilder sb = new StringBuilder();
      try (Socket s = ss.accept())
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
        // Greets with 220, as an SMTP server does before the client speaks.
        w.write("220 sink\r\n");
        w.flush();
        boolean data = false;
        for (String line; (line = in.readLine()) != null; )
        {
          sb.append(line).append('\n');
          // Inside DATA the lines are only recorded; the lone "." ends data mode and gets 250.
          if (data && !line.equals(".")) continue;
          String cmd = line.toUpperCase();
          // DATA gets 354, which switches to data mode, QUIT gets 221, and any other command gets
          // 250.
          String reply = data ? "250 ok" : cmd.startsWith("DATA") ? "354 go" : cmd.startsWith("QUIT") ? "221 bye" : "250 ok";
          data = reply.startsWith("354");
          w.write(reply + "\r\n");
          w.flush();
          if (cmd.startsWith("QUIT")) break;
        }
      }
      catch (Exception e) { sb.append(e); }
      return sb.toString();
    });
  }

  /** Starts the program main (with args) in dir, on the local Guru, its output in dir/console.txt. */
  static Process program(Path dir, String main, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dri.guru=127.0.0.1:" + server.getPort(),
        "-cp", System.getProperty("java.class.path"), main));
    cmd.addAll(Arrays.asList(args));
    // Stderr is merged into stdout and both go to console.txt in dir, which is also the child's
    // working directory.
    return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile()).start();
  }

  /**
   * Writes the config as run.cff in dir, runs GuruAgent on it with -RUNFILE, fails if the run
   * passes 60 seconds, and returns the exit code.
   */
  static int agent(Path dir, String config) throws Exception
  {
    Files.writeString(dir.resolve("run.cff"), config);
    Process p = program(dir, "ri.core.guruagent.GuruAgent", "-RUNFILE", "run.cff");
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), "agent did not end");
    return p.exitValue();
  }

  // The GuruAgent program: a config without LOG runs, exits 0, keeps its log in the working folder
  // and in the Guru, and mails its errors; an unknown function class exits 1.
  @Test
  void guruAgentProgram(@TempDir Path dir) throws Exception
  {
    String cid = save("ri.sys.ObjClass=AgentDoc,ri.sys.Title=Doc", "agent doc");
    try (ServerSocket ss = new ServerSocket(0))
    {
      CompletableFuture<String> mail = smtpSink(ss);
      // The second source, lonely, is named by no Dest, which gives the error that gets mailed;
      // the EMAIL line points at the sink.
      int rc = agent(dir, ":INFO\nFUNCTIONCLASSNAME=FunctionCopy\nTITLE=program test\nEMAIL,TO=ops@example.com,FROM=agent@example.com,HOST=127.0.0.1,PORT=" + ss.getLocalPort()
          + "\n:Source\nNAME=s1\nMATCHON=ri.sys.ObjClass=AgentDoc\n:Source\nNAME=lonely\nMATCHON=ri.sys.ObjClass=AgentDoc\n:Dest\nSOURCENAME=s1\nTYPE=file\nLOCATION=out\n");
      // The console output is the failure message.
      assertEquals(0, rc, read(dir.resolve("console.txt")));
      assertEquals("agent doc", read(dir.resolve("out").resolve(cid)));
      assertTrue(read(dir.resolve("RiGuruAgent.log")).contains("GuruAgent ver. 107 log"));
      // The run also stores its log in the Guru as an RiErrorLog titled CopyAgentLog.
      List<String> logs = guru.keyValuesQuery_1Key(new Query("ri.sys.ObjClass=RiErrorLog,ri.sys.SourceApp=GFKF0X2A,ri.sys.Title=CopyAgentLog"), "ri.sys.Cid");
      assertEquals(1, logs.size());
      String sent = mail.get(30, TimeUnit.SECONDS);
      assertTrue(sent.contains("ops@example.com") && sent.contains("No destination specified"), sent);
    }
    // An unknown function class makes the program exit 1.
    assertEquals(1, agent(dir, ":INFO\nFUNCTIONCLASSNAME=NoSuchFunction\n"));
  }

  // Started without arguments, the agent runs the pending RiAutoStart config the Guru hands it, on its
  // connection in ALL scope as with -RUNFILE.
  @Test
  void guruAgentRunsThePendingConfig(@TempDir Path dir) throws Exception
  {
    String cid = save("ri.sys.ObjClass=PendingDoc", "pending doc");
    // LOCATION=out is relative to dir, the agent's working directory.
    save("ri.sys.ObjClass=RiAutoStart,ri.sys.ObjFormat=cff,local.ri.sys.NextRun=0",
        cff("FunctionCopy", "MATCHON=ri.sys.ObjClass=PendingDoc", "TYPE=file\nLOCATION=out"));
    // Started with no arguments, so the agent has to take its config from the Guru.
    assertTrue(program(dir, "ri.core.guruagent.GuruAgent").waitFor(60, TimeUnit.SECONDS), "agent did not end");
    String console = read(dir.resolve("console.txt"));
    assertEquals("pending doc", read(dir.resolve("out").resolve(cid)), console);
    // The console shows the query with SCOPE=ALL.
    assertTrue(console.contains(",SCOPE=ALL]"), console);
  }

  // A Dest without TYPE writes a file; one of an unknown TYPE writes nothing, logs why and leaves the object untagged.
  @Test
  void destinationType(@TempDir Path dir) throws Exception
  {
    String cid = save("ri.sys.ObjClass=TypeDoc", "typed");
    // The function argument slips a LOG line into INFO; d1 has no TYPE and d2 has TYPE=bogus.
    assertEquals(0, agent(dir, cff("FunctionCopy\nLOG,Name=TypeLog", "MATCHON=ri.sys.ObjClass=TypeDoc\nTAGKEYCOPIED=local.Copied=yes",
        "LOCATION=out\n:Dest\nNAME=d2\nSOURCENAME=s1\nTYPE=bogus\nLOCATION=out2")), read(dir.resolve("console.txt")));
    assertEquals("typed", read(dir.resolve("out").resolve(cid)));
    assertTrue(read(dir.resolve("RiGuruAgent.log")).contains("Undefined destination."));
    // The failed destination keeps the object from being tagged.
    assertEquals(0, find(guru, "ri.sys.ObjClass=TypeDoc,local.Copied=yes").size());
  }

  // A monitoring GuruAgent_NEW runs the RiAutoStart config that an AS riri command names
  // (sent until the agent has registered).
  @Test
  void monitorRunsTheConfigOfAnAsCommand(@TempDir Path dir) throws Exception
  {
    String cid = save("ri.sys.ObjClass=MonitorDoc", "monitored doc");
    String config = save("ri.sys.ObjClass=RiAutoStart,ri.sys.ObjFormat=cff,ri.sys.Title=Monitor test",
        cff("FunctionCopy", "MATCHON=ri.sys.ObjClass=MonitorDoc", "TYPE=file\nLOCATION=" + dir.resolve("out")));
    Process p = program(dir, "ri.core.guruagent.GuruAgent_NEW", "-monitor");
    try
    {
      // Up to 60 tries, one second apart, stopping once the copy appears.
      for (int i = 0; i < 60 && !dir.resolve("out").resolve(cid).toFile().exists(); i++)
      {
        GuruStandIn.main(new String[] { "--send", "127.0.0.1:" + server.getPort(), "riri", "GuruAgent", "AS", "launchcid=" + config });
        Thread.sleep(1000);
      }
      // The console output is the failure message, and finally destroys the monitor whether or not
      // the copy appeared.
      assertEquals("monitored doc", read(dir.resolve("out").resolve(cid)), read(dir.resolve("console.txt")));
    }
    finally { p.destroy(); }
  }
}
