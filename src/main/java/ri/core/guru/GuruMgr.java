package ri.core.guru;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.pipe.PipeClientTimeoutException;
import ri.core.riri.RiriApp;

/**
 * Client of one Guru server over one socket. A frame is: int32 length of the rest, byte kind
 * ('Q' request, 'A' answer, 'S' SM push, 'R' riri push), int32 request id (0 for pushes), then
 * fields, each int32 n + n bytes (text in ISO-8859-1). A request's first field is its verb; an
 * answer starts with "OK" or with "ERR", code, message. A reader thread matches answers to
 * requests; pushed SMs go to the registered apps, and a riri push (regId, command, values) to the
 * app registered under that id, on a separate dispatcher thread, so an app may call this GuruMgr
 * again from its callback.
 */
public class GuruMgr {
	private static final int TIMEOUT_SECS = 30;
	private static final int RETRY_SECS = 5;
	private static final char GS = '\u001d';

	private static String _defaultScope = "SCOPE=LOCAL";

	private final String _host;
	private final int _port;
	private Socket _socket;
	private DataOutputStream _out;
	private final AtomicInteger _nextReqId = new AtomicInteger(1);
	private final Map<Integer, CompletableFuture<byte[][]>> _pending = new ConcurrentHashMap<Integer, CompletableFuture<byte[][]>>();
	private final ExecutorService _dispatcher = Executors.newSingleThreadExecutor(r -> daemon(r, "GuruMgr-dispatch"));
	private final CopyOnWriteArrayList<RiriApp> _apps = new CopyOnWriteArrayList<RiriApp>();
	private final Map<String, RiriApp> _regIds = new ConcurrentHashMap<String, RiriApp>();  // the Guru's regId -> app
	private final List<GuruMgrListener> _listeners = new CopyOnWriteArrayList<GuruMgrListener>();
	private final ArrayList<String> _scopes = new ArrayList<String>();
	private String _scope = _defaultScope;
	private boolean _superUser = false;
	private String _systemId = "";

	/** Connects to host:port; a GuruException when the server is not there. */
	GuruMgr(String host, int port) throws GuruException {
		_host = host;
		_port = port;
		try {
			open();
		}
		catch(IOException e) {
			throw new GuruException("Cannot reach Guru " + getIpAndPortAsString() + ": " + e.getMessage(), e);
		}
		try {
			_systemId = attributeQuery("SYSTEMID").getVal();
		}
		catch(GuruException | RuntimeException e) {
			Socket s;
			synchronized(this) {
				s = _socket;
				_socket = null;
				_out = null;
			}
			if(s != null) {
				try {
					s.close();
				}
				catch(IOException ignored) {
				}
			}
			throw e;
		}
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private void open() throws IOException {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(_host, _port), TIMEOUT_SECS * 1000);
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		synchronized(this) {
			_socket = s;
			_out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		}
		daemon(() -> readLoop(s, in), "GuruMgr-reader " + getIpAndPortAsString()).start();
	}

	private void readLoop(Socket s, DataInputStream in) {
		try {
			while(true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				DataInputStream fin = new DataInputStream(new ByteArrayInputStream(frame));
				byte kind = fin.readByte();
				int reqId = fin.readInt();
				ArrayList<byte[]> fields = new ArrayList<byte[]>();
				while(fin.available() > 0) {
					byte[] f = new byte[fin.readInt()];
					fin.readFully(f);
					fields.add(f);
				}
				byte[][] fa = fields.toArray(new byte[fields.size()][]);
				if(kind == 'A') {
					CompletableFuture<byte[][]> answer = _pending.remove(reqId);
					if(answer != null) {
						answer.complete(fa);
					}
				}
				else if(kind == 'S') {
					_dispatcher.execute(() -> dispatch(fa[0]));
				}
				else if(kind == 'R') {
					_dispatcher.execute(() -> riri(fa));
				}
			}
		}
		catch(IOException e) {
			dropped(s);
		}
	}

	/** The socket is gone: fail waiting requests, tell the listeners, retry every 5 s. */
	private void dropped(Socket s) {
		synchronized(this) {
			if(_socket != s) {
				return;
			}
			_socket = null;
			_out = null;
			_regIds.clear();  // the Guru forgot them; registering again tells it anew
		}
		try {
			s.close();
		}
		catch(IOException ignored) {
		}
		for(Iterator<CompletableFuture<byte[][]>> it = _pending.values().iterator(); it.hasNext(); ) {
			it.next().completeExceptionally(new IOException("connection lost"));
			it.remove();
		}
		_dispatcher.execute(() -> {
			for(GuruMgrListener l : _listeners) {
				l.guruMgrClosed(this);
			}
		});
		daemon(() -> {
			while(true) {
				try {
					Thread.sleep(RETRY_SECS * 1000L);
					open();
					_dispatcher.execute(() -> {
						for(GuruMgrListener l : _listeners) {
							l.guruMgrReconnected(this);
						}
					});
					return;
				}
				catch(InterruptedException e) {
					return;
				}
				catch(IOException e) {
					// not back yet
				}
			}
		}, "GuruMgr-reconnect").start();
	}

	/** Hands a pushed SM to every registered app. */
	private void dispatch(byte[] smBytes) {
		GuruSystemMessage sm = new GuruSystemMessage(smBytes);
		for(RiriApp app : _apps) {
			try {
				app.receiveGuruSystemMessage(sm);
			}
			catch(RuntimeException e) {
				System.err.println("GuruMgr: error in app callback: " + e);
				e.printStackTrace();
			}
		}
	}

	/** Hands a riri push (regId, command, values) to the app registered under regId. */
	private void riri(byte[][] fields) {
		RiriApp app = _regIds.get(str(fields[0]));
		if(app == null) {
			return;
		}
		String[] values = strings(fields, 2).toArray(new String[0]);
		switch(str(fields[1])) {
		case "EXIT":
			app.ririExitApplication();
			break;
		case "ZTOP":
			app.ririZorderTop();
			break;
		case "USER":
			app.ririUserChanged(values[0]);
			break;
		default:
			app.ririMessage(str(fields[1]), values);
		}
	}

	/** Sends one request and waits for its answer; returns the fields after "OK". */
	byte[][] request(String verb, Object... args) throws GuruException {
		int reqId = _nextReqId.getAndIncrement();
		CompletableFuture<byte[][]> answer = new CompletableFuture<byte[][]>();
		_pending.put(reqId, answer);
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeByte('Q');
			dout.writeInt(reqId);
			writeField(dout, bytes(verb));
			for(Object arg : args) {
				writeField(dout, arg instanceof byte[] ? (byte[]) arg : bytes(String.valueOf(arg)));
			}
			synchronized(this) {
				if(_out == null) {
					throw new IOException("not connected");
				}
				_out.writeInt(bout.size());
				bout.writeTo(_out);
				_out.flush();
			}
			byte[][] fields = answer.get(TIMEOUT_SECS, TimeUnit.SECONDS);
			if(str(fields[0]).equals("ERR")) {
				throw new GuruException(verb + ": " + str(fields[2]), Integer.parseInt(str(fields[1])));
			}
			return Arrays.copyOfRange(fields, 1, fields.length);
		}
		catch(GuruException e) {
			throw e;
		}
		catch(TimeoutException e) {
			throw new GuruException("No reply from Guru " + getIpAndPortAsString() + " to " + verb,
					new PipeClientTimeoutException("no reply in " + TIMEOUT_SECS + " s"));
		}
		catch(ExecutionException e) {
			throw new GuruException("Guru " + getIpAndPortAsString() + ": " + e.getCause().getMessage(), (Exception) e.getCause());
		}
		catch(IOException | InterruptedException e) {
			throw new GuruException("Guru " + getIpAndPortAsString() + ": " + e.getMessage(), e);
		}
		finally {
			_pending.remove(reqId);
		}
	}

	private static void writeField(DataOutputStream dout, byte[] b) throws IOException {
		dout.writeInt(b.length);
		dout.write(b);
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String str(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/** Keys encoding: key=value pairs separated by GS. */
	private static byte[] keysToBytes(KeyValMap keys) {
		StringBuilder sb = new StringBuilder();
		int len = keys == null ? 0 : keys.size();
		for(int i=0; i<len; i++) {
			if(i > 0) {
				sb.append(GS);
			}
			String v = keys.getValueAtAsString(i);
			sb.append(keys.getKeyAt(i)).append('=').append(v == null ? "" : v);
		}
		return bytes(sb.toString());
	}

	private static List<String> strings(byte[][] fields, int from) {
		ArrayList<String> list = new ArrayList<String>();
		for(int i=from; i<fields.length; i++) {
			list.add(str(fields[i]));
		}
		return list;
	}

	/** The newest match's content; empty when it has none. */
	public byte[] objRetrieve(Query q) throws GuruException {
		return guruRetrieve(q)[1];
	}

	/** [0] = the newest match's keys (keys encoding), [1] = its content. */
	public byte[][] guruRetrieve(Query q) throws GuruException {
		return request("GET", q.toCsvString(false));
	}

	public StreamAndByteArray guruRetrieveAsStream(Query q) throws GuruException {
		byte[][] r = guruRetrieve(q);
		return new StreamAndByteArray(new ByteArrayInputStream(r[1]), r[0]);
	}

	/** As objRetrieve; the stand-in Guru keeps one store for all scopes. */
	public byte[] localObjectRetrieve(Query q) throws GuruException {
		return objRetrieve(q);
	}

	/** Stores a new object; returns its keys as stored (with ri.sys.Cid). */
	public KeyValMap objSave(KeyValMap keys, byte[] content) throws GuruException {
		return new KeyValMap(request("SAVE", keysToBytes(keys), content == null ? new byte[0] : content)[0]);
	}

	public KeyValMap objSave(KeyValMap keys, InputStream content) throws GuruException {
		try {
			return objSave(keys, content.readAllBytes());
		}
		catch(IOException e) {
			throw new GuruException("Cannot read content: " + e.getMessage(), e);
		}
	}

	public void objDelete(Query q) throws GuruException {
		request("DEL", q.toCsvString(false));
	}

	/** Names of all keys of the matching objects. */
	public List<String> keysQuery(Query q) throws GuruException {
		return strings(request("KEYS", q.toCsvString(false)), 0);
	}

	/** The given keys of each matching object, newest first. */
	public KvqList keyValuesQuery(Query q, List<String> keys) throws GuruException {
		Object[] args = new Object[keys.size() + 1];
		args[0] = q.toCsvString(false);
		for(int i=0; i<keys.size(); i++) {
			args[i+1] = keys.get(i);
		}
		return new KvqList(keys, strings(request("KVQ", args), 0));
	}

	/** One key's value of each matching object, newest first. */
	public List<String> keyValuesQuery_1Key(Query q, String key) throws GuruException {
		return strings(request("KVQ", q.toCsvString(false), key), 0);
	}

	/** Sets the keys on every matching object; an empty value removes the key. */
	public void keySet(Query q, KeyValMap keys) throws GuruException {
		request("KEYSET", q.toCsvString(false), keysToBytes(keys));
	}

	public KeyValPair attributeQuery(String name) throws GuruException {
		return new KeyValPair(name, str(request("ATTR", name)[0]));
	}

	public void attributeSet(KeyValPair kvp) throws GuruException {
		request("ATTRSET", kvp.getKey(), kvp.getVal());
	}

	public void systemMessageBroadcast(GuruSystemMessage sm) throws GuruException {
		systemMessageBroadcast(sm.getAsRiriBytes());
	}

	/** Sends the SM to every SM-enabled connection of the Guru, this one included. */
	public void systemMessageBroadcast(byte[] smBytes) throws GuruException {
		request("SM", smBytes);
	}

	/** Receiving SMs needs super-user mode. */
	public void enableSM(boolean on) throws GuruException {
		if(on && !_superUser) {
			throw new GuruException("SM needs super-user mode", GuruException.NOT_ALLOWED);
		}
		request("SMON", on ? "1" : "0");
	}

	/**
	 * Registers app: the SMs this GuruMgr receives reach it, and the Guru learns its title for riri
	 * commands. A second call for the same app does nothing while the connection lasts.
	 */
	public void registerRiriApp(RiriApp app, String title) {
		_apps.addIfAbsent(app);
		if(_regIds.containsValue(app)) {
			return;
		}
		try {
			_regIds.put(str(request("REG", title)[0]), app);
		}
		catch(GuruException e) {
			System.err.println("GuruMgr: cannot register " + title + ": " + e.getMessage());
		}
	}

	public void unregisterRiriApp(RiriApp app) {
		_apps.remove(app);
		for(Map.Entry<String, RiriApp> e : _regIds.entrySet()) {
			if(e.getValue() == app) {
				_regIds.remove(e.getKey());
				try {
					request("UNREG", e.getKey());
				}
				catch(GuruException ex) {
					// the Guru forgets it with the connection
				}
			}
		}
	}

	/** The next due RiAutoStart launch for the part number, or "" when none. */
	String launch(String partNumber, String version) throws GuruException {
		return str(request("LAUNCH", partNumber == null ? "" : partNumber, version == null ? "" : version)[0]);
	}

	public void addGuruMgrListener(GuruMgrListener l) {
		if(!_listeners.contains(l)) {
			_listeners.add(l);
		}
	}

	public void setSuperUserMode(boolean b) {
		_superUser = b;
	}

	/** Sets the scope, keeping the old one for restoreGuruScope(). */
	public synchronized void setGuruScope(String scope) {
		_scopes.add(_scope);
		_scope = scope;
	}

	public synchronized void restoreGuruScope() {
		_scope = _scopes.isEmpty() ? _defaultScope : _scopes.remove(_scopes.size()-1);
	}

	public static void setDefaultGuruScope(String scope) {
		_defaultScope = scope;
	}

	/** SYSTEMID, ADDRESS and PORT of this connection. */
	public KeyValMap getPipeConnectionInfo() {
		KeyValMap kvm = new KeyValMap();
		kvm.put("SYSTEMID", _systemId);
		kvm.put("ADDRESS", _host);
		kvm.put("PORT", String.valueOf(_port));
		return kvm;
	}

	public String getIpAndPortAsString() {
		return _host + ":" + _port;
	}

	@Override
	public String toString() {
		return "Guru[" + getIpAndPortAsString() + "," + _scope + "]";
	}

	/** The whole file, or null when it does not exist. */
	public static byte[] objRetrieveFromFileSystem(File f) throws IOException {
		return f.exists() ? Files.readAllBytes(f.toPath()) : null;
	}

	public static void objSaveToFileSystem(File f, byte[] content) throws IOException {
		Files.write(f.toPath(), content);
	}

	/** Writes the content to f and the keys, one pair per line, to f + ".keys". */
	public static void objSaveToFileSystem(File f, KeyValMap keys, byte[] content) throws IOException {
		objSaveToFileSystem(f, content);
		String lines = new String(keysToBytes(keys), StandardCharsets.ISO_8859_1).replace(GS, '\n');
		Files.write(new File(f.getPath() + ".keys").toPath(), lines.getBytes(StandardCharsets.ISO_8859_1));
	}
}
