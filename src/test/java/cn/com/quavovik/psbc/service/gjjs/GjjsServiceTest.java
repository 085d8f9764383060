/*
 * Runs the international-settlement services behind SocketChannelPeer listeners and plays the peer
 * side of each socket protocol, byte by byte. The receive and check-account listeners start once
 * for the class. Their Calls objects keep every call across tests, so tests compare against a size
 * taken first. The plain and chunked send services share one port, so each test starts its own
 * through startSend and stops it in a finally block. The open map is the switch given to every
 * started service. A closed or missing switch must let the entry return with no callback made.
 */
package cn.com.quavovik.psbc.service.gjjs;

import static cn.com.quavovik.psbc.service.SocketChannelPeer.connect;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.read;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.readToEnd;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.text;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import cn.com.quavovik.psbc.service.SocketChannelPeer;

/** International settlement: receive, send, chunked reconciliation send, check-account query. */
public class GjjsServiceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds GjsSocketReceiveReqService=Y. The same map is passed to the receive, send and
	 * reconciliation services.
	 */
	static final Map<String, String> open = new HashMap<String, String>();
	/**
	 * The Calls objects are passed where the services take callbacks. The assertions read each
	 * call's arguments from the calls list.
	 */
	static final Calls received = new Calls(Boolean.TRUE);
	/**
	 * The check-account callback is given a reply map built by answer with response code 0000.
	 */
	static final Calls checked = new Calls(answer("0000"));
	static Task receive, check;

	@BeforeClass
	public static void startListeners() throws Exception {
		open.put("GjsSocketReceiveReqService", "Y");
		receive = SocketChannelPeer.start("gjr", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.gjjsReceiveService(state, open, received);
			}
		}, ServicePortManager.Gjjs_Receive_Port);
		check = SocketChannelPeer.start("gjc", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.checkAccountService(state, checked);
			}
		}, ServicePortManager.Gjjs_CheckAccount_Port);
	}

	@AfterClass
	public static void stopListeners() throws Exception {
		receive.stop();
		check.stop();
	}

	/**
	 * Builds a query reply with counts of 1 total, 1 sent and 0 received. It holds one DATA row
	 * whose values are the lower-cased keys. The service therefore renders the row as
	 * ownref|tag20|...|actbic, in the order of this key list.
	 */
	static Map<String, Object> answer(String code) {
		Map<String, Object> row = new HashMap<String, Object>();
		for (String key : "OWNREF TAG20 TAG21 DIR SUBTYP CUR AMOUNT ACCOUNT VALDAT SNDBIC RCVBIC ACTBIC".split(" "))
			row.put(key, key.toLowerCase());
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("RESPCODE", code);
		map.put("RESPINFO", "ok");
		map.put("ALLCOUNT", 1);
		map.put("SNDCOUNT", 1);
		map.put("RCVCOUNT", 0);
		map.put("DATA", Arrays.asList(row));
		return map;
	}

	@Test
	public void receivesSwtUntilFmt() throws Exception {
		// The listener and its Calls live for the whole class, so counts are taken relative to
		// this snapshot.
		int before = received.calls.size();
		Socket peer = connect(ServicePortManager.Gjjs_Receive_Port);
		// The 8-digit length 00000005 counts only the 5 bytes of msg01 after the 3-letter type
		// SWT. Each message is answered with 400000.
		write(peer, "00000005SWTmsg01");
		assertEquals("400000", read(peer, 6));
		// Later messages on the same connection come without the length prefix.
		write(peer, "SWTmsg02");
		assertEquals("400000", read(peer, 6));
		// FMT ends the session. After its 400000 the service closes the socket, so readToEnd
		// returns an empty string.
		write(peer, "FMTmsg03");
		assertEquals("400000", read(peer, 6));
		assertEquals("", readToEnd(peer));

		assertEquals(before + 3, received.calls.size());
		assertEquals("msg01", text(received.calls.get(before)[0]));
		// The second call carries two arguments. The FMT call carries the type as its third
		// argument.
		assertEquals(2, received.calls.get(before + 1).length);
		Object[] fmt = received.calls.get(before + 2);
		assertEquals("msg03", text(fmt[0]));
		assertEquals("FMT", fmt[2]);

		peer = connect(ServicePortManager.Gjjs_Receive_Port);
		// The unknown type XYZ is refused with 401002 and the connection closes. The unchanged
		// count shows no callback was made.
		write(peer, "00000005XYZmsg04");
		assertEquals("401002", readToEnd(peer));
		assertEquals(before + 3, received.calls.size());
	}

	@Test
	public void sendsFileWithHandshake() throws Exception {
		File file = tmp.newFile("abc.json");
		FileUtils.writeStringToFile(file, "{\"a\":1}", "UTF-8");
		Calls fetch = new Calls(file.getPath(), null);
		Calls sent = new Calls(Boolean.TRUE);
		Task task = startSend(false, fetch, sent);
		try {
			Socket peer = connect(ServicePortManager.Gjjs_Send_Port);
			write(peer, "101020");
			// The 43-byte header is an 8-character code, then X filler and the name without
			// extension filling 26 characters (23 X plus abc). It ends with the body length in 9
			// digits: 000000007 for the 7 bytes of {"a":1}.
			assertEquals("40000040" + repeat('X', 23) + "abc000000007", read(peer, 43));
			assertEquals("{\"a\":1}", read(peer, 7));
			// Both acknowledgements go in one write before the service answers 3000.
			write(peer, "400000400000");
			assertEquals("3000", read(peer, 4));
			write(peer, "400000");
			assertEquals("", readToEnd(peer));
			// The sent callback's first two arguments are the path and TRUE.
			assertEquals(Arrays.asList(file.getPath(), Boolean.TRUE), Arrays.asList(sent.calls.get(0)).subList(0, 2));

			peer = connect(ServicePortManager.Gjjs_Send_Port);
			write(peer, "101020");
			// The second connection is answered 40000000 and closed, and sent is not called again.
			assertEquals("40000000", readToEnd(peer));
			assertEquals(1, sent.calls.size());
		} finally {
			task.stop();
		}
	}

	@Test
	public void sendsReconciliationFileInChunks() throws Exception {
		File dir = tmp.newFolder("dz");
		StringBuilder text = new StringBuilder();
		// Writes 5000 letters, a to z repeated, so the file is larger than one 4094-byte chunk.
		for (int i = 0; i < 5000; i++)
			text.append((char) ('a' + i % 26));
		FileUtils.writeStringToFile(new File(dir, "dz20130129.cips"), text.toString(), "UTF-8");
		Calls fetch = new Calls(Arrays.asList("dz20130129.cips", dir.getPath()), null);
		Calls sent = new Calls(Boolean.TRUE);
		Task task = startSend(true, fetch, sent);
		try {
			Socket peer = connect(ServicePortManager.Gjjs_Send_Port);
			// The header below pairs 16 X with dz20130129 in the 26-character name field, drops
			// the .cips extension and gives 000005000 for the 5000 bytes.
			write(peer, "101020");
			// the header names the file, not its folder
			assertEquals("40000090" + repeat('X', 16) + "dz20130129000005000", read(peer, 43));
			StringBuilder got = new StringBuilder();
			// Each 400000 asks for the next chunk, which arrives as 20 followed by up to 4094
			// bytes. So 5000 bytes arrive as 4094 and then 906.
			write(peer, "400000");
			assertEquals("20", read(peer, 2));
			got.append(read(peer, 4094));
			write(peer, "400000");
			assertEquals("20", read(peer, 2));
			got.append(read(peer, 906));
			assertEquals(text.toString(), got.toString());
			// After the last chunk, the next 400000 gets 3000. A final 400000 ends the session.
			write(peer, "400000");
			assertEquals("3000", read(peer, 4));
			write(peer, "400000");
			assertEquals("", readToEnd(peer));
			assertEquals(Boolean.TRUE, sent.calls.get(0)[1]);

			peer = connect(ServicePortManager.Gjjs_Send_Port);
			// A handshake other than 101020 gets 40100200 and the socket closed.
			write(peer, "999999");
			assertEquals("40100200", readToEnd(peer));
		} finally {
			task.stop();
		}
	}

	@Test
	public void answersCheckAccountQuery() throws Exception {
		String row = "ownref|tag20|tag21|dir|subtyp|cur|amount|account|valdat|sndbic|rcvbic|actbic\r\n";
		// The reply is RESPCODE|RESPINFO, then ALLCOUNT|SNDCOUNT|RCVCOUNT, then each DATA row,
		// every line ended by CRLF.
		assertEquals("0000|ok\r\n1|1|0\r\n" + row, query("CK9009|20130129|99700010000"));
		// The callback receives the request's date and account fields, without the transaction
		// code.
		assertEquals(Arrays.asList("20130129", "99700010000"), Arrays.asList(checked.calls.get(checked.calls.size() - 1)));
		// A request missing the account field is answered 9001, and the unknown code CK0000 is
		// answered 9002.
		assertTrue(query("CK9009|20130129").startsWith("9001|"));
		assertTrue(query("CK0000|20130129|99700010000").startsWith("9002|"));
	}

	@Test
	public void closedSwitchStartsNothing() throws Exception {
		final Map<String, String> closed = new HashMap<String, String>();
		closed.put("GjsSocketReceiveReqService", "N");
		// Every call would be recorded, so an empty list proves no service reached a callback.
		final Calls calls = new Calls((Object) null);
		Task task = SocketChannelPeer.start("gjClosed", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.gjjsReceiveService(state, closed, calls);
				ServiceManager.gjjsSendService(state, closed, calls, calls);
				// An empty map, with no switch key at all, must also start nothing.
				ServiceManager.gjjsSendCipsDZFileService(state, new HashMap<String, String>(), calls, calls);
			}
		}, 0);
		// The entry must finish by itself within 10 seconds.
		task.thread.join(10000);
		assertFalse(task.thread.isAlive());
		// The state's continued flag must still be set after all three services returned.
		assertTrue(task.state.getContinued());
		assertTrue(calls.calls.isEmpty());
	}

	@Test
	public void untrustedPeerGetsNoReply() throws Exception {
		int before = received.calls.size();
		Socket peer = connect(SocketChannelPeer.UNTRUSTED, ServicePortManager.Gjjs_Receive_Port);
		write(peer, "00000005SWTmsg01");
		// A peer from the UNTRUSTED address gets the socket closed without a byte, and no callback
		// is made.
		assertEquals("", readToEnd(peer));
		assertEquals(before, received.calls.size());
	}

	private Task startSend(final boolean chunked, final Calls fetch, final Calls sent) throws Exception {
		// Both services bind Gjjs_Send_Port, so a caller must stop the returned task before
		// another send test starts one.
		return SocketChannelPeer.start(chunked ? "gjd" : "gjs", new Entry() {
			public void run(IState state) throws Exception {
				if (chunked)
					ServiceManager.gjjsSendCipsDZFileService(state, open, fetch, sent);
				else
					ServiceManager.gjjsSendService(state, open, fetch, sent);
			}
		}, ServicePortManager.Gjjs_Send_Port);
	}

	/**
	 * Sends one request to the check-account port and returns the whole reply text.
	 */
	private String query(String request) throws Exception {
		return SocketChannelPeer.exchange(ServicePortManager.Gjjs_CheckAccount_Port, request, 8, false);
	}

	/**
	 * Returns n copies of c. An n of 0 gives an empty string.
	 */
	private static String repeat(char c, int n) {
		char[] chars = new char[n];
		Arrays.fill(chars, c);
		return new String(chars);
	}
}
