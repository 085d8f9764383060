package cn.com.quavovik.psbc.service.remote;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.sss.common.model.ICallback;

import com.google.gson.Gson;

import cn.com.quavovik.psbc.util.PropertyUtil;

import com.quavovik.eibs.interfaceWork.remote.EndPoint;
import com.quavovik.eibs.interfaceWork.remote.HostAddressList;
import standin.StandIn;

/**
 * The peers of the remittance channels in tests: the remitter's front (framed JSON in and out),
 * the counter that sends one framed request, a host callback that keeps its calls, the Tuxedo
 * reply as the Tuxedo stand-in recorded it, and settings put into PropertyUtil's cache.
 */
public class RemitPeers {

	static final Gson GSON = new Gson();

	/** A front host on one port: answers each request, or reads it and hangs up; can be taken down and up. */
	public static class Front {
		public final int port;
		public final BlockingQueue<Map<String, Object>> requests = new LinkedBlockingQueue<Map<String, Object>>();
		public volatile boolean hangUp;
		private volatile ServerSocket server;
		private Thread thread;

		public Front(int port) {
			this.port = port;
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
						Map<String, Object> request = readFramed(c.getInputStream());
						requests.add(request);
						if (!hangUp) {
							Map<String, Object> answer = new HashMap<String, Object>();
							answer.put("RESPCODE", "000000");
							answer.put("RESPINFO", "front " + port);
							answer.put("RECEIPTNO", "R" + port);
							writeFramed(c.getOutputStream(), GSON.toJson(answer).getBytes("UTF-8"));
						}
					} finally {
						c.close();
					}
				} catch (IOException e) {
					// closed by down(), or a broken exchange: go on with the next one
				}
			}
		}
	}

	/**
	 * A host list pointed at fronts on free local ports for the time of a test, as the host's
	 * refresh does it at run time (so that no other listener on the shipped ports answers in their
	 * place); {@link #restore()} puts the list's hosts, states and first host back.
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
				ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				int port = free.getLocalPort();
				free.close();
				fronts.add(new Front(port));
				addresses.add("127.0.0.1:" + port);
				points.add(new EndPoint("127.0.0.1", port));
			}
			list.setHostAddressList(points);
			list.setFirstHostAddress(points.get(0));
		}

		public void restore() throws IOException {
			for (Front front : fronts)
				front.down();
			list.setHostAddressList(old);
			list.setFirstHostAddress(oldFirst);
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> readFramed(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		byte[] head = new byte[8];
		in.readFully(head);
		byte[] body = new byte[Integer.parseInt(new String(head, "US-ASCII")) - 8];
		in.readFully(body);
		return GSON.fromJson(new String(body, "UTF-8"), Map.class);
	}

	static void writeFramed(OutputStream out, byte[] body) throws IOException {
		out.write(String.format("%08d", 8 + body.length).getBytes("US-ASCII"));
		out.write(body);
		out.flush();
	}

	/** The counter: sends one framed JSON from the given local address and answers all it gets back until the other side closes. */
	public static String counter(String from, int port, Map<String, Object> request) throws IOException {
		Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(from), 0);
		try {
			s.setSoTimeout(20000);
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			try {
				writeFramed(s.getOutputStream(), GSON.toJson(request).getBytes("UTF-8"));
				byte[] buf = new byte[1024];
				for (int n; (n = s.getInputStream().read(buf)) >= 0;)
					answer.write(buf, 0, n);
			} catch (SocketException e) {
				// hung up on before the request was read: what came back is the answer
			}
			return answer.toString("UTF-8");
		} finally {
			s.close();
		}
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

	/** The host's callback: keeps every call's arguments and answers true. */
	public static class Calls implements ICallback {
		public final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
		public volatile Object answer = Boolean.TRUE;

		public Object invoke(Object... args) {
			calls.add(args);
			return answer;
		}

		/** The maps handed over whose SEQNO is the given one. */
		@SuppressWarnings("unchecked")
		public List<Map<String, Object>> maps(String seqno) {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			synchronized (calls) {
				for (Object[] args : calls)
					if (args.length > 0 && args[0] instanceof Map && seqno.equals(((Map<String, Object>) args[0]).get("SEQNO")))
						maps.add((Map<String, Object>) args[0]);
			}
			return maps;
		}
	}

	/** The fields of the Tuxedo reply of the request with that SEQNO, as the Tuxedo stand-in recorded the call; waits up to 10 s. */
	public static Map<String, String> tuxedoReply(String seqno) throws Exception {
		File log = new File(StandIn.folder("records"), "tuxedo.log");
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if (log.isFile()) {
				for (String line : FileUtils.readLines(log, "UTF-8")) {
					if (line.contains(" request {") && line.contains("SEQNO[0]=\"" + seqno + "\"")) {
						Map<String, String> fields = new HashMap<String, String>();
						fields.put("service", line.replaceAll(".* tpcall (\\S+) .*", "$1"));
						Matcher m = Pattern.compile("(\\w+)\\[0\\]=\"([^\"]*)\"").matcher(line);
						while (m.find())
							fields.put(m.group(1), m.group(2));
						return fields;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no Tuxedo reply for " + seqno);
	}

	/** Waits up to 10 s for a front's next request. */
	public static Map<String, Object> next(Front front) throws InterruptedException {
		return front.requests.poll(10, TimeUnit.SECONDS);
	}

	/** Waits up to 10 s until a listener takes connections; knocks from an untrusted address, which the listener hangs up on. */
	public static void awaitListening(int port) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName("127.0.0.2"), 0).close();
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	/** Puts a value into PropertyUtil's cache of a settings file (null removes it) and answers the old value. */
	@SuppressWarnings("unchecked")
	public static String setting(String file, String key, String value) throws Exception {
		PropertyUtil.getCacheProperty(file, key);
		Field f = PropertyUtil.class.getDeclaredField("cache");
		f.setAccessible(true);
		Properties settings = ((Map<String, Properties>) f.get(null)).get(file);
		String old = settings.getProperty(key);
		if (value == null)
			settings.remove(key);
		else
			settings.setProperty(key, value);
		return old;
	}

	/** Sets a stand-in setting and answers the old value. */
	public static String standIn(String key, String value) {
		String old = StandIn.get(key);
		StandIn.set(key, value);
		return old;
	}
}
