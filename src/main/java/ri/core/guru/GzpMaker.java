package ri.core.guru;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ri.core.container.KeyValMap;

/**
 * Builds a .gzp package: a ZIP holding, per Guru object, the entries "&lt;cid&gt;.keys" (keys
 * encoding) and "&lt;cid&gt;.data" (content). Read back by guruagent.gzptodest.GzpExtractor.
 */
public class GzpMaker {
	private GuruMgr _guru;
	private File _file;
	private ZipOutputStream _zip;

	public GzpMaker(GuruMgr g, String tempFilePath) throws IOException {
		_guru = g;
		_file = new File(tempFilePath);
		_zip = new ZipOutputStream(new FileOutputStream(_file));
	}

	/** Appends the object named by the map's ri.sys.Cid. */
	public void fetchAndAppend(KeyValMap kvm) throws IOException {
		fetchAndAppend(kvm.getValFor("ri.sys.Cid"));
	}

	public void fetchAndAppend(String cid) throws IOException {
		byte[][] obj = _guru.guruRetrieve(new QuerySingle(cid));
		add(cid + ".keys", obj[0]);
		add(cid + ".data", obj[1]);
	}

	private void add(String name, byte[] bytes) throws IOException {
		_zip.putNextEntry(new ZipEntry(name));
		_zip.write(bytes);
		_zip.closeEntry();
	}

	/** Closes the package and returns its bytes; the temporary file is deleted. */
	public byte[] finalizeAndFetchBytes() throws IOException {
		_zip.close();
		try {
			return Files.readAllBytes(_file.toPath());
		}
		finally {
			_file.delete();
		}
	}
}
