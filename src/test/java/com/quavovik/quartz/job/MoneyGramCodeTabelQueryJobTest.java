/*
 * Tests that MoneyGramCodeTabelQueryJob sends a code-table query to the address in
 * interface.properties' MGCodeTable setting, reads the answer and then calls its host callback. A
 * local server socket plays the remote host. @Before points the setting at it, and @After restores
 * the old value and clears the callback.
 */
package com.quavovik.quartz.job;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.gson.Gson;

import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;

public class MoneyGramCodeTabelQueryJobTest {

	ServerSocket server;
	String oldAddress;

	/** Points interface.properties' MGCodeTable at the test's own MoneyGram host peer. */
	@Before
	public void pointAtPeer() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		oldAddress = SocketChannelPeer.setting("interface.properties", "MGCodeTable", "127.0.0.1:" + server.getLocalPort());
	}

	@After
	public void restore() throws Exception {
		SocketChannelPeer.setting("interface.properties", "MGCodeTable", oldAddress);
		MoneyGramCodeTabelQueryJob.callback = null;
		server.close();
	}

	@Test
	public void sendsTheCodeTableQueryThenCallsTheHost() throws Exception {
		final AtomicReference<String> request = new AtomicReference<String>();
		final AtomicReference<Integer> length = new AtomicReference<Integer>();
		Thread peer = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					try {
						DataInputStream in = new DataInputStream(s.getInputStream());
						// Each frame starts with an 8-byte ASCII decimal length that counts these
						// 8 bytes too, so the body is the length minus 8; for example, a 21-byte
						// body is announced as 29.
						byte[] head = new byte[8];
						in.readFully(head);
						length.set(Integer.valueOf(new String(head, "US-ASCII")));
						byte[] body = new byte[length.get() - 8];
						in.readFully(body);
						request.set(new String(body, "UTF-8"));
						SocketChannelPeer.writeFrame(s.getOutputStream(), "{\"RESPCODE\":\"000000\",\"RESPINFO\":\"OK\"}".getBytes("UTF-8"));
					} finally {
						s.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		peer.start();
		Calls calls = new Calls();
		MoneyGramCodeTabelQueryJob.callback = calls;
		// The job is run directly, off the scheduler, with null as its argument.
		new MoneyGramCodeTabelQueryJob().execute(null);
		// Waits up to five seconds for the peer to read the request and answer.
		peer.join(5000);

		Map<?, ?> sent = new Gson().fromJson(request.get(), Map.class);
		// The request holds nothing but PCODE, set to CODETABLE.
		assertEquals(1, sent.size());
		assertEquals("CODETABLE", sent.get("PCODE"));
		assertEquals(8 + request.get().getBytes("UTF-8").length, (int) length.get());
		// the answer itself is not handed on: the host's callback is called without arguments
		assertEquals(1, calls.calls.size());
		assertEquals(0, calls.calls.get(0).length);
	}
}
