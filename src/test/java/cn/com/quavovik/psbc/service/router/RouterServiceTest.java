/*
 * Starts routerService on ROUTER_PORT with three callbacks, of which store records what the router
 * saves, and sends it monitor requests as JSON behind a six-character length. For the eibs
 * database, a local ServerSocket on the port from DbServereibs answers the router's command, so
 * the start succeeds. For swd nothing listens, so the start fails and nothing is stored. store is
 * shared by both tests and never cleared, so each test compares against the count it saw first.
 */
package cn.com.quavovik.psbc.service.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sss.common.model.IState;

import com.google.gson.Gson;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.util.PropertyUtil;

/** The router's database start and stop, started as the host starts ServiceManager.routerService. */
public class RouterServiceTest {

	static SocketChannelPeer.Task task;
	static SocketChannelPeer.Calls store = new SocketChannelPeer.Calls(Boolean.TRUE);

	@BeforeClass
	public static void start() throws Exception {
		task = SocketChannelPeer.start("router", new SocketChannelPeer.Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.routerService(state, new SocketChannelPeer.Calls(), store, new SocketChannelPeer.Calls(Boolean.TRUE));
			}
		}, ServicePortManager.ROUTER_PORT);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
	}

	/** Sends a monitor request (%6d length incl. the header, then JSON) and answers the reply's JSON. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> request(String json) throws Exception {
		Socket s = SocketChannelPeer.connect(ServicePortManager.ROUTER_PORT);
		byte[] body = json.getBytes("UTF-8");
		// %6d pads with spaces, not zeros, and the count includes the six header characters: the
		// 44-byte eibs request goes out as "    50".
		SocketChannelPeer.write(s, String.format("%6d", 6 + body.length) + json);
		String reply = SocketChannelPeer.readToEnd(s);
		// The reply's prefix must equal the reply's whole UTF-8 length, header included; trim
		// drops the space padding.
		assertEquals(reply.getBytes("UTF-8").length, Integer.parseInt(reply.substring(0, 6).trim()));
		return new Gson().fromJson(reply.substring(6), Map.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void startsTheDatabaseThroughItsServer() throws Exception {
		// A host:port pair from services.properties; the peer binds only the port.
		String[] server = PropertyUtil.getProperty("services.properties", "DbServereibs").split(":");
		final ServerSocket db = new ServerSocket(Integer.parseInt(server[1]));
		final AtomicReference<String> command = new AtomicReference<String>();
		Thread peer = new Thread() {
			public void run() {
				try {
					Socket c = db.accept();
					// The command arrives behind an eight-digit length prefix, which readFrame
					// strips.
					command.set(new String(SocketChannelPeer.readFrame(c.getInputStream(), 8, false), "UTF-8"));
					// A 000000 code with an empty resinf list lets the start succeed.
					SocketChannelPeer.writeFrame(c.getOutputStream(), "{\"rescod\":\"000000\",\"resinf\":[]}".getBytes("UTF-8"), 8, false);
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		peer.start();
		try {
			// Taken before the request, since the other test may already have stored records.
			int stored = store.calls.size();
			Map<String, Object> reply = request("{\"pcode\":\"1\",\"handleType\":\"1\",\"type\":\"eibs\"}");
			assertEquals("0", reply.get("responseCode"));
			assertEquals("eibs", reply.get("type"));
			Map<String, Object> sent = new Gson().fromJson(command.get(), Map.class);
			// The router asked the database server for direction D on dbname eibs.
			assertEquals("D", sent.get("dir"));
			assertEquals("eibs", sent.get("dbname"));
			assertEquals(stored + 1, store.calls.size());
			// The new stored map carries type eibs.
			assertEquals("eibs", ((Map<String, Object>) store.calls.get(stored)[0]).get("type"));
		} finally {
			db.close();
		}
	}

	@Test
	public void aDatabaseServerThatDoesNotAnswerFailsTheStart() throws Exception {
		String[] server = PropertyUtil.getProperty("services.properties", "DbServerswd").split(":");
		try {
			// A precondition: if anything accepts on the swd server's port, the test fails here
			// instead of testing a server that answers.
			new Socket(server[0], Integer.parseInt(server[1])).close();
			throw new AssertionError("something listens on the swd database server's port");
		} catch (java.net.ConnectException e) {
			// nothing answers there
		}
		int stored = store.calls.size();
		Map<String, Object> reply = request("{\"pcode\":\"1\",\"handleType\":\"1\",\"type\":\"swd\"}");
		// A database server that cannot be reached gives responseCode 2 with some text, and store
		// gets no new call.
		assertEquals("2", reply.get("responseCode"));
		assertTrue(reply.get("responseInfo").toString().length() > 0);
		assertEquals(stored, store.calls.size());
	}
}
