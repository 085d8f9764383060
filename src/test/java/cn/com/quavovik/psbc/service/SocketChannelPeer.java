package cn.com.quavovik.psbc.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.sss.common.impl.ServiceThread;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.util.PropertyUtil;

/**
 * Test support for the socket channels: a ServiceManager entry run as the host runs a task (its
 * own thread, a task state, recording callbacks), and the peer's side of a connection.
 */
public class SocketChannelPeer {

	/** A ServiceManager entry called with the task state. */
	public interface Entry {
		void run(IState state) throws Exception;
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

	/** A callback that keeps its calls and answers the given answers in turn, then null; one answer is given every time. */
	public static class Calls implements ICallback {
		public final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();
		private final Object[] answers;

		public Calls(Object... answers) {
			this.answers = answers;
		}

		public Object invoke(Object... args) {
			calls.add(args);
			int n = calls.size() - 1;
			if (answers.length == 1)
				return answers[0];
			return n < answers.length ? answers[n] : null;
		}
	}

	/** Calls the entry on its own thread; when a port is given, waits until it accepts connections. */
	public static Task start(String name, final Entry entry, int port) throws Exception {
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
		if (port > 0) {
			long end = System.currentTimeMillis() + 10000;
			while (true) {
				try {
					new Socket("127.0.0.1", port).close();
					break;
				} catch (IOException e) {
					if (System.currentTimeMillis() > end)
						throw e;
					Thread.sleep(50);
				}
			}
		}
		return new Task(state, thread);
	}

	/** Sets a value of a classpath settings file as read through PropertyUtil.getCacheProperty (null removes it); gives the old value. */
	@SuppressWarnings("unchecked")
	public static String cacheProperty(String file, String key, String value) throws Exception {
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

	public static Socket connect(int port) throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(20000);
		return socket;
	}

	/** A connection from 127.0.0.2, an address no trust list holds. */
	public static Socket connectUntrusted(int port) throws IOException {
		Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName("127.0.0.2"), 0);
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

	/** Sends a frame whose %06d length counts the header too (or only the body) and reads the reply frame of the same kind. */
	public static String exchange6(int port, String body, boolean headerCounted) throws IOException {
		Socket socket = connect(port);
		try {
			byte[] data = body.getBytes("UTF-8");
			write(socket, String.format("%06d", data.length + (headerCounted ? 6 : 0)));
			socket.getOutputStream().write(data);
			int length = Integer.parseInt(read(socket, 6)) - (headerCounted ? 6 : 0);
			byte[] reply = new byte[length];
			IOUtils.readFully(socket.getInputStream(), reply);
			return new String(reply, "UTF-8");
		} finally {
			socket.close();
		}
	}
}
