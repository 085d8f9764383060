/*
 * Starts swiService on SWT_RCV_PORT with its receive switch set to Y and a callback that records
 * each message and refuses any holding :20:NAK. A request is an eight-digit body length, a
 * three-letter type and the body. The service answers 000000 when the type is SWT and the callback
 * accepts, and 999999 when the callback refuses or the type is not SWT. It sends nothing to an
 * untrusted peer or a bad frame. With the switch set to N, swiService returns without serving.
 */
package cn.com.quavovik.psbc.service.swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sss.common.impl.ServiceThread;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;

/** SWIFT inbound from the communication front: swiService on SWT_RCV_PORT. */
public class SwtReceiveServiceTest {

	static final int PORT = ServicePortManager.SWT_RCV_PORT;
	/**
	 * The service's threads add while the test thread reads, hence a copy-on-write list.
	 */
	static final List<String> received = new CopyOnWriteArrayList<String>();
	static Task task;

	/** The host keeps the message unless it holds a NAK reference. */
	static final ICallback receive = new ICallback() {
		public Object invoke(Object... args) {
			String text = SocketChannelPeer.text(args[0]);
			// The text is stored with the description the service passes as the second argument.
			received.add(text + "|" + args[1]);
			return Boolean.valueOf(!text.contains(":20:NAK"));
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		final Map<String, String> map = new HashMap<String, String>();
		map.put("SwtMQReceiveReqService", "Y");
		task = SocketChannelPeer.start("swi", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.swiService(state, map, receive);
			}
		}, PORT);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
	}

	@Before
	public void clear() {
		received.clear();
	}

	static String send(Socket peer, String type, String body) throws Exception {
		// The length counts only the body's UTF-8 bytes, not the type: the 16-byte NAK body goes
		// out as 00000016SWT followed by the body.
		SocketChannelPeer.write(peer, String.format("%08d", body.getBytes("UTF-8").length) + type + body);
		return SocketChannelPeer.readToEnd(peer);
	}

	@Test
	public void messageGoesToTheHostAndIsAnswered000000() throws Exception {
		String mt = "{1:F01PSBCCNBJAXXX0000000000}{2:I103BANKUS33XXXXN}{4:\r\n:20:REF1\r\n-}";
		assertEquals("000000", send(SocketChannelPeer.connect(PORT), "SWT", mt));
		assertEquals(1, received.size());
		assertEquals(mt + "|接收通讯前置发送的SWIFT报文文件", received.get(0));
	}

	@Test
	public void refusedByTheHostOrNotSwtAnswers999999() throws Exception {
		assertEquals("999999", send(SocketChannelPeer.connect(PORT), "SWT", "{4:\r\n:20:NAK\r\n-}"));
		// A refused message still reaches the callback once.
		assertEquals(1, received.size());
		assertEquals("999999", send(SocketChannelPeer.connect(PORT), "TXT", "{4:\r\n:20:REF2\r\n-}"));
		// TXT is answered 999999 without calling the callback.
		assertEquals(1, received.size());
	}

	@Test
	public void untrustedPeerOrMalformedFrameGetsNoReply() throws Exception {
		assertEquals("", send(SocketChannelPeer.connect(SocketChannelPeer.UNTRUSTED, PORT), "SWT", "{4:\r\n:20:REF3\r\n-}"));
		Socket peer = SocketChannelPeer.connect(PORT);
		// The length field is not digits.
		SocketChannelPeer.write(peer, "LENGTH??SWT{4:-}");
		assertEquals("", SocketChannelPeer.readToEnd(peer));
		peer = SocketChannelPeer.connect(PORT);
		// The frame declares 50 body bytes but sends 5; shutdownOutput ends the stream, so the
		// service sees the short frame instead of waiting for more.
		SocketChannelPeer.write(peer, "00000050SWT{4:-}");
		peer.shutdownOutput();
		assertEquals("", SocketChannelPeer.readToEnd(peer));
		// None of the three requests reached the callback.
		assertTrue(received.isEmpty());
	}

	/**
	 * The timeout fails the test if swiService blocks.
	 */
	@Test(timeout = 10000)
	public void closedSwitchStartsNothing() throws Exception {
		ServiceThread state = new ServiceThread(null, null, null, "swiClosed", 0, 100);
		Map<String, String> map = new HashMap<String, String>();
		map.put("SwtMQReceiveReqService", "N");
		// returns at once instead of waiting for the state
		ServiceManager.swiService(state, map, receive);
		// The state is left running.
		assertTrue(state.getContinued());
	}
}
