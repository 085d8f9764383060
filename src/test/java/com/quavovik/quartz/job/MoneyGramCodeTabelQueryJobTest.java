package com.quavovik.quartz.job;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.sss.common.model.ICallback;

import com.google.gson.Gson;

import cn.com.quavovik.psbc.util.PropertyUtil;

public class MoneyGramCodeTabelQueryJobTest {

	ServerSocket server;
	Properties settings;
	String oldAddress;

	/** Points interface.properties' MGCodeTable at the test's own MoneyGram host peer. */
	@Before
	@SuppressWarnings("unchecked")
	public void pointAtPeer() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		PropertyUtil.getCacheProperty("interface.properties", "MGCodeTable");
		Field f = PropertyUtil.class.getDeclaredField("cache");
		f.setAccessible(true);
		Map<String, Properties> cache = (Map<String, Properties>) f.get(null);
		settings = cache.get("interface.properties");
		if (settings == null) {
			settings = new Properties();
			cache.put("interface.properties", settings);
		}
		oldAddress = settings.getProperty("MGCodeTable");
		settings.setProperty("MGCodeTable", "127.0.0.1:" + server.getLocalPort());
	}

	@After
	public void restore() throws Exception {
		if (oldAddress == null) {
			settings.remove("MGCodeTable");
		} else {
			settings.setProperty("MGCodeTable", oldAddress);
		}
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
						byte[] head = new byte[8];
						in.readFully(head);
						length.set(Integer.valueOf(new String(head, "US-ASCII")));
						byte[] body = new byte[length.get() - 8];
						in.readFully(body);
						request.set(new String(body, "UTF-8"));
						byte[] answer = "{\"RESPCODE\":\"000000\",\"RESPINFO\":\"OK\"}".getBytes("UTF-8");
						OutputStream out = s.getOutputStream();
						out.write(String.format("%08d", 8 + answer.length).getBytes("US-ASCII"));
						out.write(answer);
						out.flush();
					} finally {
						s.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		peer.start();
		final List<Object[]> calls = new ArrayList<Object[]>();
		MoneyGramCodeTabelQueryJob.callback = new ICallback() {
			public Object invoke(Object... args) {
				calls.add(args);
				return null;
			}
		};
		new MoneyGramCodeTabelQueryJob().execute(null);
		peer.join(5000);

		Map<?, ?> sent = new Gson().fromJson(request.get(), Map.class);
		assertEquals(1, sent.size());
		assertEquals("CODETABLE", sent.get("PCODE"));
		assertEquals(8 + request.get().getBytes("UTF-8").length, (int) length.get());
		// the answer itself is not handed on: the host's callback is called without arguments
		assertEquals(1, calls.size());
		assertEquals(0, calls.get(0).length);
	}
}
