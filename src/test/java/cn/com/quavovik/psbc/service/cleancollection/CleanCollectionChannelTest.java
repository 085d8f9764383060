/*
 * Runs the clean-collection send service once for the whole class on CleanCollection_Send_Port and
 * drives it with framed JSON over sockets. The shared store records each host callback and is
 * emptied before every test, so each test sees only its own calls. The tests check the framed
 * answer on the socket, the arguments passed to the host and the monitor records. They also check
 * that currency 156, malformed input and the UNTRUSTED address never reach the host.
 */
package cn.com.quavovik.psbc.service.cleancollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;

/** Clean-collection requests: the answer comes back on the socket. */
public class CleanCollectionChannelTest {

	@ClassRule
	public static WorkFolder tmp = new WorkFolder();

	static final int PORT = ServicePortManager.CleanCollection_Send_Port;
	/**
	 * One recorder serves the single service task for all tests, which is why clear() empties it
	 * before each one.
	 */
	static final Calls store = new Calls(Boolean.TRUE);
	static Task task;

	static final String ACCEPTED = "{\"RESPINFO\":\"交易已被接受\",\"RESPCODE\":\"000000\"}";
	static final String FAILED = "{\"RESPINFO\":\"系统异常\",\"RESPCODE\":\"999999\"}";

	@BeforeClass
	public static void start() throws Exception {
		task = SocketChannelPeer.start("cc", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.cleanCollectionSendService(state, store);
			}
		}, PORT);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
	}

	@Before
	public void clear() {
		store.calls.clear();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void requestGoesToTheHostAndIsAnsweredOnTheSocket() throws Exception {
		assertEquals(SocketChannelPeer.frame(ACCEPTED), SocketChannelPeer.send(PORT,
				"{\"PCODE\":\"633010\",\"SEQNO\":\"J25001\",\"CURRENCY\":\"840\",\"RECEIPTNO\":\"R25\"}"));
		// The first argument of the first recorded call is the parsed request map and the second
		// is the request text; both must carry SEQNO J25001.
		assertEquals("J25001", ((Map<String, Object>) store.calls.get(0)[0]).get("SEQNO"));
		assertTrue(SocketChannelPeer.text(store.calls.get(0)[1]).contains("\"SEQNO\":\"J25001\""));
		// The monitor record starts with 00 and carries SEQNO as sendTranId, RECEIPTNO R25 as
		// orderId and CPD as sourceTrancode.
		assertTrue(SocketChannelPeer.monitored("00{", "\"sendTranId\":\"J25001\"", "\"sourceTrancode\":\"CPD\"",
				"\"orderId\":\"R25\""));
	}

	@Test
	public void cnyIsRefused() throws Exception {
		// Currency 156 is refused with 999999 before the host is called, so the store stays empty.
		assertEquals(SocketChannelPeer.frame("{\"RESPINFO\":\"当前交易不支持本币业务\",\"RESPCODE\":\"999999\"}"),
				SocketChannelPeer.send(PORT, "{\"PCODE\":\"633010\",\"SEQNO\":\"J25002\",\"CURRENCY\":\"156\"}"));
		assertTrue(store.calls.isEmpty());
	}

	@Test
	public void malformedJsonOrFrameIsAnswered999999AndUntrustedPeerGetsNothing() throws Exception {
		// JSON cut off after the SEQNO key still gets the framed FAILED answer instead of no
		// answer.
		assertEquals(SocketChannelPeer.frame(FAILED), SocketChannelPeer.send(PORT, "{\"PCODE\":\"633010\",\"SEQNO\":"));
		Socket peer = SocketChannelPeer.connect(PORT);
		// A frame header with a non-digit in it also gets FAILED; readToEnd reads until the
		// service closes the socket.
		SocketChannelPeer.write(peer, "0000001x{}");
		assertEquals(SocketChannelPeer.frame(FAILED), SocketChannelPeer.readToEnd(peer));
		// A connection from the UNTRUSTED address gets an empty answer. J25003 must then appear
		// neither in the host calls nor in any MONITOR_QM/MONITOR_QU record.
		assertEquals("", SocketChannelPeer.send(SocketChannelPeer.connect(SocketChannelPeer.UNTRUSTED, PORT), "{\"PCODE\":\"633010\",\"SEQNO\":\"J25003\",\"CURRENCY\":\"840\"}"));
		assertTrue(store.calls.isEmpty());
		for (String record : SocketChannelPeer.queue("MONITOR_QM", "MONITOR_QU"))
			assertTrue(record, !record.contains("J25003"));
	}
}
