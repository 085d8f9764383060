package cn.com.quavovik.psbc.service;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.rules.TemporaryFolder;
import org.sss.common.impl.ServiceThread;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;
import org.sss.common.model.IStream;

import com.google.gson.Gson;
import com.quavovik.eibs.interfaceWork.remote.EndPoint;
import com.quavovik.eibs.interfaceWork.remote.HostAddressList;

import cn.com.quavovik.psbc.util.ConstUtil;
import cn.com.quavovik.psbc.util.PropertyUtil;
import datech.com.cn.psbc_csp_api;
import datech.com.cn.psbc_csp_handle;
import standin.StandIn;

/**
 * Test support for the channels: a ServiceManager entry run as the host runs a task (its own
 * thread, a task state, recording callbacks), the peers' side of a connection and their framing,
 * local fronts, settings put into PropertyUtil's cache and the stand-ins' settings, what the
 * stand-ins recorded under the work folder, and a bounded wait.
 */
public class SocketChannelPeer {

	/** An address no trust list holds: the listeners hang up on it. */
	public static final String UNTRUSTED = "127.0.0.2";

	static final Gson GSON = new Gson();

	/** A ServiceManager entry called with the task state. */
	public interface Entry {
		void run(IState state) throws Exception;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** A running task: its state and the thread that called the entry. */
	public static class Task {
		public final ServiceThread state;
		public final Thread thread;

		Task(ServiceThread state, Thread thread) {
			this.state = state;
			this.thread = thread;
		}

		/** Stops the task as the host does and waits until the entry has returned. */
		public void stop() throws InterruptedException {
			state.resetContinued();
			thread.join(10000);
		}
	}

	/**
	 * A callback that keeps its calls; given two answers or more it answers them in turn, then null,
	 * else it answers {@link #answer} (the one answer given) every time.
	 */
	public static class Calls implements ICallback {
		public final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();
		public volatile Object answer;
		private final Object[] answers;

		public Calls(Object... answers) {
			this.answers = answers;
			if (answers.length == 1)
				answer = answers[0];
		}

		public Object invoke(Object... args) {
			calls.add(args);
			int n = calls.size() - 1;
			if (answers.length < 2)
				return answer;
			return n < answers.length ? answers[n] : null;
		}

		/** The maps handed over whose SEQNO is the given one. */
		@SuppressWarnings("unchecked")
		public List<Map<String, Object>> maps(String seqno) {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			for (Object[] args : calls)
				if (args.length > 0 && args[0] instanceof Map && seqno.equals(((Map<String, Object>) args[0]).get("SEQNO")))
					maps.add((Map<String, Object>) args[0]);
			return maps;
		}

		/** Waits up to 10 s until there are that many calls. */
		public void await(final int count) throws Exception {
			SocketChannelPeer.await(count + " calls", new Condition() {
				public boolean holds() {
					return calls.size() == count;
				}
			});
		}
	}

	/**
	 * A temporary folder that is the stand-ins' work folder while it lives; the stand-in settings
	 * and the cached settings set through it are put back, and the files made elsewhere are
	 * deleted, when it goes.
	 */
	public static class WorkFolder extends TemporaryFolder {
		private final List<String[]> old = new ArrayList<String[]>();
		private final List<File> made = new ArrayList<File>();

		protected void before() throws Throwable {
			super.before();
			set("work.dir", getRoot().getPath());
		}

		protected void after() {
			for (int i = old.size() - 1; i >= 0; i--) {
				String[] o = old.get(i);
				try {
					if (o[0] == null)
						StandIn.set(o[1], o[2]);
					else
						SocketChannelPeer.setting(o[0], o[1], o[2]);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			old.clear();
			for (File file : made)
				FileUtils.deleteQuietly(file);
			made.clear();
			super.after();
		}

		/** Sets a stand-in setting (null removes it). */
		public void set(String key, String value) {
			old.add(new String[] { null, key, StandIn.get(key) });
			StandIn.set(key, value);
		}

		/** Sets a value of a settings file as read through PropertyUtil.getCacheProperty (null removes it). */
		public void setting(String file, String key, String value) throws Exception {
			old.add(new String[] { file, key, SocketChannelPeer.setting(file, key, value) });
		}

		/** A file outside the folder that the test makes. */
		public File made(File file) {
			made.add(file);
			return file;
		}

		/** A new folder "fileserver" that services.properties' fileServerPath points at. */
		public File fileServer() throws Exception {
			File server = newFolder("fileserver");
			setting("services.properties", "fileServerPath", server.getPath());
			return server;
		}
	}

	/** A front on a local port: keeps the frame of each connection and answers it, or hangs up; can be taken down and up. */
	public static class Front {
		public final int port;
		public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		public volatile boolean hangUp;
		private final String answer;
		private volatile ServerSocket server;
		private Thread thread;

		public Front(int port, String answer) {
			this.port = port;
			this.answer = answer;
		}

		/** A front on a free port, up at once. */
		public Front(String answer) throws IOException {
			this(freePort(), answer);
			up();
		}

		public String address() {
			return "127.0.0.1:" + port;
		}

		public synchronized void up() throws IOException {
			if (server != null)
				return;
			final ServerSocket s = new ServerSocket();
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress("127.0.0.1", port));
			server = s;
			thread = new Thread("front-" + port) {
				public void run() {
					serve(s);
				}
			};
			thread.setDaemon(true);
			thread.start();
		}

		/** Closes the port and waits for the front's thread: a port closed during an accept may take one more connection until then. */
		public synchronized void down() throws IOException {
			if (server == null)
				return;
			server.close();
			server = null;
			try {
				thread.join(5000);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		void serve(ServerSocket s) {
			while (!s.isClosed()) {
				try {
					Socket c = s.accept();
					try {
						received.add(new String(readFrame(c.getInputStream()), "UTF-8"));
						if (!hangUp)
							writeFrame(c.getOutputStream(), answer.getBytes("UTF-8"));
					} finally {
						c.close();
					}
				} catch (IOException e) {
					// closed by down(), or a broken exchange: go on with the next one
				}
			}
		}

		/** The next frame received, waiting up to 10 s (null when none came). */
		public String nextText() throws InterruptedException {
			return received.poll(10, TimeUnit.SECONDS);
		}

		/** The next frame received as JSON, waiting up to 10 s. */
		public Map<String, Object> next() throws InterruptedException {
			return json(nextText());
		}
	}

	/**
	 * A host list pointed at fronts on free local ports for the time of a test, as the host's
	 * refresh does it at run time (so that no other listener on the shipped ports answers in their
	 * place); each front answers RESPCODE 000000, RESPINFO "front port" and RECEIPTNO "Rport";
	 * {@link #restore()} puts the list's hosts, states and first host back.
	 */
	public static class Route {
		public final List<Front> fronts = new ArrayList<Front>();
		public final List<String> addresses = new ArrayList<String>();
		private final HostAddressList list;
		private final List<EndPoint> old = new ArrayList<EndPoint>();
		private final EndPoint oldFirst;

		public Route(HostAddressList list, int count) throws IOException {
			this.list = list;
			for (Map<String, Object> host : list.getHostEndPointStatus())
				old.add(list.getHostEndPointByHostAddress((String) host.get("HostAddress")));
			oldFirst = list.getFirstHostAddress();
			List<EndPoint> points = new ArrayList<EndPoint>();
			for (int i = 0; i < count; i++) {
				int port = freePort();
				Map<String, Object> answer = new HashMap<String, Object>();
				answer.put("RESPCODE", "000000");
				answer.put("RESPINFO", "front " + port);
				answer.put("RECEIPTNO", "R" + port);
				fronts.add(new Front(port, GSON.toJson(answer)));
				addresses.add("127.0.0.1:" + port);
				points.add(new EndPoint("127.0.0.1", port));
			}
			list.setHostAddressList(points);
			list.setFirstHostAddress(points.get(0));
		}

		/** Every front up, answering, with nothing received. */
		public void up() throws IOException {
			for (Front front : fronts) {
				front.up();
				front.hangUp = false;
				front.received.clear();
			}
		}

		public void restore() throws IOException {
			for (Front front : fronts)
				front.down();
			list.setHostAddressList(old);
			list.setFirstHostAddress(oldFirst);
		}
	}

	/** Calls the entry on its own thread; when a port is given, waits until it accepts connections. */
	public static Task start(String name, Entry entry, int port) throws Exception {
		return start(name, entry, "127.0.0.1", port);
	}

	/** Calls the entry on its own thread; when a port is given, waits until it accepts a connection from that local address. */
	public static Task start(String name, final Entry entry, final String from, final int port) throws Exception {
		final ServiceThread state = new ServiceThread(null, null, null, name, 0, 100);
		Thread thread = new Thread(name) {
			public void run() {
				try {
					entry.run(state);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		if (port > 0)
			await("port " + port, new Condition() {
				public boolean holds() {
					try {
						connect(from, port).close();
						return true;
					} catch (IOException e) {
						return false;
					}
				}
			});
		return new Task(state, thread);
	}

	/** Sets a value of a settings file as read through PropertyUtil.getCacheProperty (null removes it); gives the old value. */
	@SuppressWarnings("unchecked")
	public static String setting(String file, String key, String value) throws Exception {
		PropertyUtil.getCacheProperty(file, key);
		Field f = PropertyUtil.class.getDeclaredField("cache");
		f.setAccessible(true);
		Map<String, Properties> cache = (Map<String, Properties>) f.get(null);
		Properties settings = cache.get(file);
		if (settings == null) {
			settings = new Properties();
			cache.put(file, settings);
		}
		String old = settings.getProperty(key);
		if (value == null)
			settings.remove(key);
		else
			settings.setProperty(key, value);
		return old;
	}

	/** A local port nothing listens on. */
	public static int freePort() throws IOException {
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		free.close();
		return free.getLocalPort();
	}

	public static Socket connect(int port) throws IOException {
		return connect("127.0.0.1", port);
	}

	/** A connection from the given local address. */
	public static Socket connect(String from, int port) throws IOException {
		Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(from), 0);
		socket.setSoTimeout(20000);
		return socket;
	}

	public static void write(Socket socket, String text) throws IOException {
		socket.getOutputStream().write(text.getBytes("UTF-8"));
		socket.getOutputStream().flush();
	}

	public static String read(Socket socket, int length) throws IOException {
		byte[] buffer = new byte[length];
		IOUtils.readFully(socket.getInputStream(), buffer);
		return new String(buffer, "UTF-8");
	}

	/** Everything the peer still sends until it closes the connection. */
	public static String readToEnd(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.copy(in, out);
		socket.close();
		return new String(out.toByteArray(), "UTF-8");
	}

	/** A frame: the body's length in width digits, counting the header too when counted, then the body. */
	public static void writeFrame(OutputStream out, byte[] body, int width, boolean counted) throws IOException {
		out.write(String.format("%0" + width + "d", body.length + (counted ? width : 0)).getBytes("US-ASCII"));
		out.write(body);
		out.flush();
	}

	public static byte[] readFrame(InputStream in, int width, boolean counted) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] head = new byte[width];
		data.readFully(head);
		byte[] body = new byte[Integer.parseInt(new String(head, "US-ASCII")) - (counted ? width : 0)];
		data.readFully(body);
		return body;
	}

	/** The frame of the F8 channels: an 8-digit length that counts itself, then the body. */
	public static void writeFrame(OutputStream out, byte[] body) throws IOException {
		writeFrame(out, body, 8, true);
	}

	public static byte[] readFrame(InputStream in) throws IOException {
		return readFrame(in, 8, true);
	}

	/** The F8 frame of a text. */
	public static String frame(String body) throws IOException {
		return String.format("%08d", body.getBytes("UTF-8").length + 8) + body;
	}

	/** Sends the F8 frame of the text and answers all that comes back until the other side closes. */
	public static String send(Socket socket, String text) throws IOException {
		write(socket, frame(text));
		return readToEnd(socket);
	}

	public static String send(int port, String text) throws IOException {
		return send(connect(port), text);
	}

	/** Sends one frame and reads the reply frame of the same kind. */
	public static String exchange(int port, String body, int width, boolean counted) throws IOException {
		Socket socket = connect(port);
		try {
			writeFrame(socket.getOutputStream(), body.getBytes("UTF-8"), width, counted);
			return new String(readFrame(socket.getInputStream(), width, counted), "UTF-8");
		} finally {
			socket.close();
		}
	}

	/** The remittance counter: sends one framed JSON from the given local address and answers all it gets back until the other side closes. */
	public static String counter(String from, int port, Map<String, Object> request) throws IOException {
		Socket s = connect(from, port);
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try {
			writeFrame(s.getOutputStream(), GSON.toJson(request).getBytes("UTF-8"));
			IOUtils.copy(s.getInputStream(), answer);
		} catch (SocketException e) {
			// hung up on before the request was read: what came back is the answer
		} finally {
			s.close();
		}
		return answer.toString("UTF-8");
	}

	public static String counter(int port, Map<String, Object> request) throws IOException {
		return counter("127.0.0.1", port, request);
	}

	/** A request of the counter: PCODE, SEQNO and the requesting system, whose code picks the Tuxedo reply service. */
	public static Map<String, Object> request(String pcode, String seqno) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("PCODE", pcode);
		map.put("SEQNO", seqno);
		map.put("RETRIEVALREFNBR", "99700010000");
		return map;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> json(String text) {
		return GSON.fromJson(text, Map.class);
	}

	/** The text of a stand-in record under the work folder ("" when none). */
	public static String records(String name) throws IOException {
		File file = new File(StandIn.folder("records"), name + ".log");
		return file.exists() ? FileUtils.readFileToString(file, "UTF-8") : "";
	}

	/** The tpcall request the Tuxedo stand-in recorded for the request with that SEQNO, or null. */
	public static String tuxedoRequest(String seqno) throws IOException {
		File file = new File(StandIn.folder("records"), "tuxedo.log");
		if (file.exists())
			for (String line : FileUtils.readLines(file, "UTF-8"))
				if (line.contains(" request ") && line.contains("SEQNO[0]=\"" + seqno + "\""))
					return line;
		return null;
	}

	/** The service and fields of the Tuxedo reply of the request with that SEQNO; waits up to 10 s for it. */
	public static Map<String, String> tuxedoReply(final String seqno) throws Exception {
		await("the Tuxedo reply of " + seqno, new Condition() {
			public boolean holds() throws Exception {
				return tuxedoRequest(seqno) != null;
			}
		});
		String line = tuxedoRequest(seqno);
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("service", line.replaceAll(".* tpcall (\\S+) .*", "$1"));
		Matcher m = Pattern.compile("(\\w+)\\[0\\]=\"([^\"]*)\"").matcher(line);
		while (m.find())
			fields.put(m.group(1), m.group(2));
		return fields;
	}

	/** The host's settings of an MQ queue (prefix ReqHostAddress, ReqQueueMgr, ...) on the MQ stand-in. */
	public static Map<String, String> mq(Map<String, String> map, String prefix, String manager, String queue) {
		map.put(prefix + "ReqHostAddress", "127.0.0.1");
		map.put(prefix + "ReqPort", "1414");
		map.put(prefix + "ReqChannel", "CHL");
		map.put(prefix + "ReqQueueMgr", manager);
		map.put(prefix + "ReqQueue", queue);
		map.put(prefix + "ReqCCSID", "1208");
		return map;
	}

	/** The bodies of the committed messages of a queue of the MQ stand-in, oldest first. */
	public static List<String> queue(String manager, String queue) throws IOException {
		File[] files = new File(StandIn.folder("mq"), manager + File.separator + queue).listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isFile() && !file.getName().startsWith(".");
			}
		});
		List<String> bodies = new ArrayList<String>();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files)
				bodies.add(FileUtils.readFileToString(file, "UTF-8"));
		}
		return bodies;
	}

	/** Drops a message into a queue of the MQ stand-in, as a peer puts one. */
	public static void put(String manager, String queue, String name, String body) throws IOException {
		FileUtils.writeStringToFile(new File(StandIn.folder("mq"), manager + File.separator + queue + File.separator + name), body, "UTF-8");
	}

	/** Whether a record of the monitor queue starts with the prefix and holds every part. */
	public static boolean monitored(String prefix, String... parts) throws IOException {
		for (String record : queue("MONITOR_QM", "MONITOR_QU")) {
			boolean all = record.startsWith(prefix);
			for (String part : parts)
				all &= record.contains(part);
			if (all)
				return true;
		}
		return false;
	}

	/** Where the file server (folder) keeps a local path. */
	public static File onFileServer(File root, File local) {
		return new File(root, local.getAbsoluteFile().toPath().normalize().toString());
	}

	/** The text of a stream handed to a callback (read while the callback runs). */
	public static String text(Object stream) {
		try {
			InputStream in = ((IStream) stream).getInputStream();
			return IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** How often the part stands in the text. */
	public static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
			n++;
		return n;
	}

	/** The MAC of the fields (null as empty), joined as the clearing system joins them, under the own system's key. */
	public static String mac(String... fields) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < fields.length; i++)
			text.append(i > 0 ? " " : "").append(fields[i] == null ? "" : fields[i]);
		psbc_csp_api api = new psbc_csp_api();
		api.PSBC_Connect(null);
		byte[] mac = api.PSBC_GenMac(new psbc_csp_handle(), 2, ConstUtil.OWN_SYSTEM_CODE.getBytes(),
				text.toString().getBytes());
		api.PSBC_Disconnect(null);
		return new String(mac);
	}

	/** Waits up to 10 s until the condition holds. */
	public static void await(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}
}
