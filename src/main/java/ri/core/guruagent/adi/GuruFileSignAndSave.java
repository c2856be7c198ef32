/*
 * Builds and saves one RiPermissionUser Guru object for a deployed file. Its keys identify the
 * file by title and path, with the unique id stored under ri.sys.Type. Its CFF content holds the
 * user, the group RID and a SHA-256 hex digest of "user|passwd|title|filePath". The constructor
 * only stores the values, and savePermissionUser does all the work through the given GuruMgr.
 */
package ri.core.guruagent.adi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ri.core.cff.CffWriter;
import ri.core.container.KeyValMap;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.util.RiHexString;

/**
 * Stores the RiPermissionUser object of one deployed file: its keys name the file (title, path,
 * unique id); its CFF content holds the user, the group and a SHA-256 signature (never the
 * password itself).
 */
public class GuruFileSignAndSave
{
	private GuruMgr _guru;
	private String _user;
	private String _passwd;
	private String _groupRid;
	private String _title;
	private String _filePath;
	private String _uniqueId;

	public GuruFileSignAndSave(GuruMgr g, String user, String passwd, String groupRid, String title, String filePath, String uniqueId)
	{
		_guru = g;
		_user = user;
		_passwd = passwd;
		_groupRid = groupRid;
		_title = title;
		_filePath = filePath;
		_uniqueId = uniqueId;
	}

	public void savePermissionUser() throws GuruException
	{
		KeyValMap keys = new KeyValMap();
		keys.put("ri.sys.ObjClass", "RiPermissionUser");
		keys.put("ri.sys.Type", _uniqueId);
		keys.put("ri.sys.Title", _title);
		keys.put("ri.sys.FilePath", _filePath);
		keys.put("ri.sys.ObjFormat", "cff");
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			CffWriter out = new CffWriter(bout);
			// The CFF order is first line, item, lines, then checksum and close. The bytes are
			// taken only after close, so the checksum is included in what gets saved.
			out.writeFirstLine(_guru);
			out.putItem("PERMISSIONUSER");
			out.putLine("USER=" + _user);
			out.putLine("GROUPRID=" + _groupRid);
			// Example: user "u", password "p", title "t" and path "f" hash the UTF-8 bytes of
			// "u|p|t|f". The fields are joined with '|' and nothing else.
			out.putLine("SIGNATURE=" + sign(_user + "|" + _passwd + "|" + _title + "|" + _filePath));
			out.writeTheChecksum();
			out.close();
			_guru.objSave(keys, bout.toByteArray());
		}
		catch(GuruException e)
		{
			// A GuruException from objSave passes through unchanged, while I/O failures and a
			// missing SHA-256 provider are wrapped.
			throw e;
		}
		catch(IOException | NoSuchAlgorithmException e)
		{
			throw new GuruException("Cannot sign " + _title + ": " + e.getMessage(), e);
		}
	}

	private static String sign(String s) throws NoSuchAlgorithmException
	{
		return RiHexString.toHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
	}
}
