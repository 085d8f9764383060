package cn.com.quavovik.psbc.service;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import cn.com.quavovik.psbc.util.PropertyUtil;
import standin.StandIn;

/**
 * Test support for the F8 channels beside {@link SocketChannelPeer}: the peers' framing (an
 * 8-digit length that counts itself, then the body), a remote front, settings put into the cached
 * .properties files, the stand-ins' records and a bounded wait.
 */
public class PeerKit {

	/** Puts a value into the cached settings file; answers the value it replaces. */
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

	public static void writeFrame(OutputStream out, byte[] body) throws Exception {
		out.write(String.format("%08d", 8 + body.length).getBytes("US-ASCII"));
		out.write(body);
		out.flush();
	}

	public static byte[] readFrame(InputStream in) throws Exception {
		DataInputStream data = new DataInputStream(in);
		byte[] head = new byte[8];
		data.readFully(head);
		byte[] body = new byte[Integer.parseInt(new String(head, "US-ASCII")) - 8];
		data.readFully(body);
		return body;
	}

	/** Sends one frame to the local port and answers all the bytes that come back until the listener closes. */
	public static String send(int port, String json) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		try {
			s.setSoTimeout(10000);
			writeFrame(s.getOutputStream(), json.getBytes());
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			IOUtils.copy(s.getInputStream(), reply);
			return new String(reply.toByteArray());
		} finally {
			s.close();
		}
	}

	/** A remote front on a free local port: reads one frame of each of count connections and answers each with the frame of answer. */
	public static class Front extends Thread {
		public final ServerSocket server;
		public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
		private final String answer;
		private final int count;

		public Front(String answer, int count) throws Exception {
			this.server = new ServerSocket(0);
			this.answer = answer;
			this.count = count;
			setDaemon(true);
			start();
		}

		public String address() {
			return "127.0.0.1:" + server.getLocalPort();
		}

		public void run() {
			try {
				for (int i = 0; i < count; i++) {
					Socket s = server.accept();
					try {
						received.add(new String(readFrame(s.getInputStream())));
						writeFrame(s.getOutputStream(), answer.getBytes());
					} finally {
						s.close();
					}
				}
			} catch (Exception e) {
				// the test ends the front by closing it
			}
		}
	}

	/** The text of a stand-in record under the work folder ("" when none). */
	public static String records(String name) throws Exception {
		File file = new File(StandIn.folder("records"), name + ".log");
		return file.exists() ? FileUtils.readFileToString(file, "UTF-8") : "";
	}

	/** Waits up to ten seconds for the condition. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
		return true;
	}
}
