// Stands in for the Guru object server, which can't be had here: a small server on 127.0.0.1
// speaking the frames of ri.core.guru.GuruMgr. It stores objects and their keys on disk, answers
// queries, hands out due RiAutoStart launches, relays every SM to every SM-enabled connection and
// forwards riri commands to the registered applications by title.
package ri.stub.guru;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ri.core.guru.Query;

/**
 * Stand-in Guru server. Start: GuruStandIn --port N --store DIR [--seed DIR]; send one SM and print
 * the replies: GuruStandIn --send host:port sm CHANNEL SRCLIST CONTENT [REPLYCHANNEL [SECS]]; send a
 * riri command to the apps whose title starts with TITLE (* = all): --send host:port riri TITLE CMD [VALUE...].
 */
public class GuruStandIn {
	private static final char GS = '\u001d';
	private static final String CID = "ri.sys.Cid";

	private final ServerSocket _server;
	private final File _store;
	private final TreeMap<String, LinkedHashMap<String, String>> _objects = new TreeMap<String, LinkedHashMap<String, String>>();  // cid -> keys
	private final List<Conn> _conns = new CopyOnWriteArrayList<Conn>();
	private long _lastCidNum = 0;

	private GuruStandIn(ServerSocket server, File storeDir) throws IOException {
		_server = server;
		_store = storeDir;
		_store.mkdirs();
		File[] files = _store.listFiles((d, n) -> n.endsWith(".keys"));
		for(File f : files) {
			LinkedHashMap<String, String> keys = parseKeys(Files.readAllBytes(f.toPath()));
			_objects.put(keys.get(CID), keys);
		}
		Thread t = new Thread(this::acceptLoop, "GuruStandIn-accept");
		t.setDaemon(true);
		t.start();
	}

	/** Starts a server on 127.0.0.1:port (0 = a free port) keeping its objects in storeDir. */
	public static GuruStandIn start(int port, File storeDir) throws IOException {
		return new GuruStandIn(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), storeDir);
	}

	public int getPort() {
		return _server.getLocalPort();
	}

	public void close() {
		try {
			_server.close();
		}
		catch(IOException ignored) {
		}
		for(Conn c : _conns) {
			c.close();
		}
	}

	private void acceptLoop() {
		while(!_server.isClosed()) {
			try {
				Conn c = new Conn(_server.accept());
				_conns.add(c);
				Thread t = new Thread(c, "GuruStandIn-conn");
				t.setDaemon(true);
				t.start();
			}
			catch(IOException e) {
				// closed
			}
		}
	}

	/** One client connection: its requests are answered in order. */
	private class Conn implements Runnable {
		private final Socket _socket;
		private final DataOutputStream _out;
		private final HashMap<String, String> _attrs = new HashMap<String, String>();
		private final Map<String, String> _titles = new ConcurrentHashMap<String, String>();  // regId -> title of a registered app
		private int _lastRegId = 0;
		private volatile boolean _smOn = false;

		Conn(Socket s) throws IOException {
			_socket = s;
			_out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(_socket.getInputStream()));
				while(true) {
					ArrayList<byte[]> fields = new ArrayList<byte[]>();
					int reqId = readFrame(in, fields);
					List<byte[]> answer;
					try {
						answer = handle(this, str(fields.get(0)), fields.subList(1, fields.size()));
						answer.add(0, bytes("OK"));
					}
					catch(GuruError e) {
						answer = new ArrayList<byte[]>(List.of(bytes("ERR"), bytes(String.valueOf(e._code)), bytes(e.getMessage())));
					}
					catch(RuntimeException | IOException e) {  // e.g. a srcpath that is not there: an answer, not a lost connection
						answer = new ArrayList<byte[]>(List.of(bytes("ERR"), bytes("101"), bytes(String.valueOf(e))));
					}
					send('A', reqId, answer);
				}
			}
			catch(IOException e) {
				close();
			}
		}

		synchronized void send(char kind, int reqId, List<byte[]> fields) throws IOException {
			writeFrame(_out, kind, reqId, fields);
		}

		void close() {
			_conns.remove(this);
			try {
				_socket.close();
			}
			catch(IOException ignored) {
			}
		}
	}

	/** Reads one frame into fields (kind skipped); returns its request id. */
	private static int readFrame(DataInputStream in, List<byte[]> fields) throws IOException {
		byte[] frame = new byte[in.readInt()];
		in.readFully(frame);
		DataInputStream fin = new DataInputStream(new ByteArrayInputStream(frame));
		fin.readByte();
		int reqId = fin.readInt();
		while(fin.available() > 0) {
			byte[] f = new byte[fin.readInt()];
			fin.readFully(f);
			fields.add(f);
		}
		return reqId;
	}

	private static void writeFrame(DataOutputStream out, char kind, int reqId, List<byte[]> fields) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		dout.writeByte(kind);
		dout.writeInt(reqId);
		for(byte[] f : fields) {
			dout.writeInt(f.length);
			dout.write(f);
		}
		out.writeInt(bout.size());
		bout.writeTo(out);
		out.flush();
	}

	private static class GuruError extends Exception {
		private static final long serialVersionUID = 1L;
		final int _code;

		GuruError(int code, String msg) {
			super(msg);
			_code = code;
		}
	}

	private List<byte[]> handle(Conn conn, String verb, List<byte[]> args) throws GuruError, IOException {
		ArrayList<byte[]> out = new ArrayList<byte[]>();
		switch(verb) {
		case "ATTR":
			String name = str(args.get(0));
			String val = name.equals("GuruTime") ? String.valueOf(System.currentTimeMillis() / 1000)
					: name.equals("SYSTEMID") ? systemId()
					: conn._attrs.getOrDefault(name, "");
			out.add(bytes(val));
			return out;
		case "ATTRSET":
			conn._attrs.put(str(args.get(0)), str(args.get(1)));
			return out;
		case "SMON":
			conn._smOn = str(args.get(0)).equals("1");
			return out;
		case "SM":
			for(Conn c : _conns) {
				if(c._smOn) {
					try {
						c.send('S', 0, List.of(args.get(0)));
					}
					catch(IOException e) {
						c.close();
					}
				}
			}
			return out;
		case "REG":
			String regId = String.valueOf(++conn._lastRegId);
			conn._titles.put(regId, str(args.get(0)));
			out.add(bytes(regId));
			return out;
		case "UNREG":
			conn._titles.remove(str(args.get(0)));
			return out;
		case "RIRI":  // target (title prefix or *), cmd, values...: to each app it names, as an R push
			String target = str(args.get(0));
			int count = 0;
			for(Conn c : _conns) {
				for(Map.Entry<String, String> e : c._titles.entrySet()) {
					if(target.equals("*") || e.getValue().startsWith(target)) {
						ArrayList<byte[]> push = new ArrayList<byte[]>(args.subList(1, args.size()));
						push.add(0, bytes(e.getKey()));
						try {
							c.send('R', 0, push);
							count++;
						}
						catch(IOException ex) {
							c.close();
						}
					}
				}
			}
			out.add(bytes(String.valueOf(count)));
			return out;
		case "SAVE":
			out.add(bytes(encodeKeys(save(parseKeys(args.get(0)), args.get(1)))));
			return out;
		case "LAUNCH":
			out.add(bytes(launch()));
			return out;
		}
		synchronized(this) {
			List<String> cids = match(new Query(str(args.get(0))));
			if(cids.isEmpty()) {
				throw new GuruError(102, "nothing matched " + str(args.get(0)));
			}
			switch(verb) {
			case "GET":
				out.add(bytes(encodeKeys(_objects.get(cids.get(0)))));
				out.add(Files.readAllBytes(new File(_store, cids.get(0) + ".obj").toPath()));
				return out;
			case "KEYS":
				LinkedHashSet<String> names = new LinkedHashSet<String>();
				for(String cid : cids) {
					names.addAll(_objects.get(cid).keySet());
				}
				for(String n : names) {
					out.add(bytes(n));
				}
				return out;
			case "KVQ":
				for(String cid : cids) {
					for(byte[] key : args.subList(1, args.size())) {
						out.add(bytes(_objects.get(cid).getOrDefault(str(key), "")));
					}
				}
				return out;
			case "KEYSET":
				for(String cid : cids) {
					LinkedHashMap<String, String> keys = _objects.get(cid);
					for(Map.Entry<String, String> e : parseKeys(args.get(1)).entrySet()) {
						if(e.getValue().length() == 0) {
							keys.remove(e.getKey());
						}
						else {
							keys.put(e.getKey(), e.getValue());
						}
					}
					writeKeys(keys);
				}
				out.add(bytes(String.valueOf(cids.size())));
				return out;
			case "DEL":
				for(String cid : cids) {
					_objects.remove(cid);
					new File(_store, cid + ".keys").delete();
					new File(_store, cid + ".obj").delete();
				}
				out.add(bytes(String.valueOf(cids.size())));
				return out;
			}
		}
		throw new GuruError(101, "unknown verb " + verb);
	}

	/** Cids of the objects matching q, newest first. */
	private List<String> match(Query q) {
		ArrayList<String> cids = new ArrayList<String>();
		for(Map.Entry<String, LinkedHashMap<String, String>> e : _objects.descendingMap().entrySet()) {
			if(q.matches(e.getValue())) {
				cids.add(e.getKey());
			}
		}
		return cids;
	}

	/**
	 * Stores a new object and returns its keys. ri.sys.Cid and ri.sys.CreationDate are set here, and
	 * ri.sys.SystemID when absent;
	 * when the incoming Cid names a stored object the new one is its revision (ri.sys.RevisionOf).
	 * A "srcpath" key with content of at most 1 byte takes the content from that file.
	 * An incoming Cid that is not stored yet is kept (a copy from another Guru keeps its Cid).
	 */
	private synchronized LinkedHashMap<String, String> save(LinkedHashMap<String, String> keys, byte[] content) throws IOException {
		String oldCid = keys.remove(CID);
		keys.remove("ri.sys.RevisionOf");
		LinkedHashMap<String, String> old = oldCid == null ? null : _objects.get(oldCid);
		String cid;
		if(old != null) {
			String rev = old.get("ri.sys.RevisionOf");
			keys.put("ri.sys.RevisionOf", rev == null ? oldCid : rev);
			cid = newCid();
		}
		else {
			cid = oldCid != null && oldCid.length() > 0 ? oldCid : newCid();
		}
		if(keys.containsKey("srcpath") && content.length <= 1) {
			content = Files.readAllBytes(new File(keys.get("srcpath")).toPath());
		}
		LinkedHashMap<String, String> stored = new LinkedHashMap<String, String>();
		stored.put(CID, cid);
		stored.putAll(keys);
		stored.put("ri.sys.CreationDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
		stored.putIfAbsent("ri.sys.SystemID", systemId());
		Files.write(new File(_store, cid + ".obj").toPath(), content);
		writeKeys(stored);
		_objects.put(cid, stored);
		return stored;
	}

	private static String systemId() {
		return System.getProperty("ri.guru.systemId", "standin");
	}

	/** 16 upper-case base-36 chars, increasing with creation time. */
	private String newCid() {
		_lastCidNum = Math.max(_lastCidNum + 1, System.currentTimeMillis() * 1000);
		String s = Long.toString(_lastCidNum, 36).toUpperCase();
		return "0000000000000000".substring(s.length()) + s;
	}

	/**
	 * The RiAutoStart object with the smallest numeric local.ri.sys.NextRun that is due; handing it
	 * out removes that key. "" when none is due.
	 */
	private synchronized String launch() throws IOException {
		long now = System.currentTimeMillis() / 1000;
		String best = "";
		long bestRun = Long.MAX_VALUE;
		for(Map.Entry<String, LinkedHashMap<String, String>> e : _objects.entrySet()) {
			if(!"RiAutoStart".equals(e.getValue().get("ri.sys.ObjClass"))) {
				continue;
			}
			try {
				long run = Long.parseLong(e.getValue().get("local.ri.sys.NextRun").trim());
				if(run <= now && run < bestRun) {
					best = e.getKey();
					bestRun = run;
				}
			}
			catch(RuntimeException notNumeric) {
			}
		}
		if(best.length() > 0) {
			_objects.get(best).remove("local.ri.sys.NextRun");
			writeKeys(_objects.get(best));
		}
		return best;
	}

	private void writeKeys(LinkedHashMap<String, String> keys) throws IOException {
		String lines = encodeKeys(keys).replace(GS, '\n');
		Files.write(new File(_store, keys.get(CID) + ".keys").toPath(), lines.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Keys encoding: key=value pairs separated by GS (or one per line), split at the first '='. */
	private static LinkedHashMap<String, String> parseKeys(byte[] b) {
		LinkedHashMap<String, String> keys = new LinkedHashMap<String, String>();
		for(String pair : str(b).split("[\u001d\r\n]+")) {
			int pos = pair.indexOf('=');
			if(pos > 0) {
				keys.put(pair.substring(0, pos), pair.substring(pos + 1));
			}
		}
		return keys;
	}

	private static String encodeKeys(Map<String, String> keys) {
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String, String> e : keys.entrySet()) {
			if(sb.length() > 0) {
				sb.append(GS);
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * Imports each NAME.keys + NAME.obj pair of dir; a given ri.sys.Cid already stored is skipped, and
	 * without a Cid so is a pair whose keys a stored object has (seeding the same store again).
	 */
	private void seed(File dir) throws IOException {
		File[] files = dir.listFiles((d, n) -> n.endsWith(".keys"));
		if(files == null) {
			throw new IOException("no seed directory " + dir);
		}
		for(File f : files) {
			LinkedHashMap<String, String> keys = parseKeys(Files.readAllBytes(f.toPath()));
			List<String> same = keys.containsKey(CID) ? List.of(keys.get(CID)) : match(new Query(encodeKeys(keys).split(String.valueOf(GS))));
			if(!same.isEmpty() && _objects.containsKey(same.get(0))) {
				System.out.println("seed " + f.getName() + ": " + same.get(0) + " already stored");
				continue;
			}
			File obj = new File(dir, f.getName().replaceAll("\\.keys$", ".obj"));
			byte[] content = obj.exists() ? Files.readAllBytes(obj.toPath()) : new byte[0];
			System.out.println("seed " + f.getName() + ": " + save(keys, content).get(CID));
		}
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String str(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/** Admin client: --send HOST:PORT riri TITLE CMD [VALUE...]; prints how many apps it reached. */
	private static void sendRiri(String[] args) throws IOException {
		String[] hostPort = args[0].split(":");
		try(Socket s = new Socket()) {
			s.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
			ArrayList<byte[]> request = new ArrayList<byte[]>(List.of(bytes("RIRI")));
			for(int i = 2; i < args.length; i++) {
				request.add(bytes(args[i]));
			}
			writeFrame(new DataOutputStream(new BufferedOutputStream(s.getOutputStream())), 'Q', 1, request);
			ArrayList<byte[]> answer = new ArrayList<byte[]>();
			readFrame(new DataInputStream(new BufferedInputStream(s.getInputStream())), answer);
			System.out.println("riri " + args[3] + " to " + args[2] + ": " + (str(answer.get(0)).equals("OK")
					? "reached " + str(answer.get(1)) + " app(s)" : "error " + str(answer.get(answer.size() - 1))));
		}
	}

	public static void main(String[] args) throws Exception {
		int port = 50010;
		File store = new File("guru-store");
		File seed = null;
		for(int i = 0; i < args.length; i++) {
			switch(args[i]) {
			case "--port":
				port = Integer.parseInt(args[++i]);
				break;
			case "--store":
				store = new File(args[++i]);
				break;
			case "--seed":
				seed = new File(args[++i]);
				break;
			case "--send":
				String[] sendArgs = java.util.Arrays.copyOfRange(args, i + 1, args.length);
				if(sendArgs.length >= 4 && sendArgs[1].equals("riri")) {
					sendRiri(sendArgs);
				}
				else {
					SmSend.main(sendArgs);
				}
				return;
			default:
				System.err.println("usage: GuruStandIn [--port N] [--store DIR] [--seed DIR]\n"
						+ "       GuruStandIn --send HOST:PORT sm CHANNEL SRCLIST CONTENT [REPLYCHANNEL [SECS]]\n"
						+ "       GuruStandIn --send HOST:PORT riri TITLE|* CMD [VALUE...]");
				System.exit(1);
			}
		}
		GuruStandIn guru = start(port, store);
		System.out.println("Guru stand-in on 127.0.0.1:" + guru.getPort() + ", store " + store.getAbsolutePath());
		if(seed != null) {
			guru.seed(seed);
		}
		System.out.println(guru._objects.size() + " objects stored");
		Thread.currentThread().join();
	}
}
