// A CFF file written with the Guru's time stamp, saved into the Guru, and read back through a query.
import ri.core.guru.*; import ri.core.cff.*; import ri.core.container.*;
GuruMgr guru = GuruAccess.instance("local");
CffWriter.writeEntireFile(guru, "plan.cff", ":INFO\r\nTITLE=demo plan\r\n:SECTION,name=main\r\na,b,c\r\n", false);
guru.objSave(new KeyValMap("ri.sys.ObjClass=RiTestplan,ri.sys.ObjFormat=cff,ri.sys.Title=demo plan", false), java.nio.file.Files.readAllBytes(java.nio.file.Path.of("plan.cff")));
CffReader r = CffReader.createReader(guru, new Query("ri.sys.Title=demo plan"));
String item; while ((item = r.getNextItem()) != null) System.out.println(item + ": " + java.util.Arrays.toString(r.getNextLine()));
/exit
