package cn.com.quavovik.psbc.service.cleancollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ChannelRecords;
import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import standin.StandIn;

/** Clean-collection requests (J25): the answer comes back on the socket. */
public class CleanCollectionChannelTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final int PORT = ServicePortManager.CleanCollection_Send_Port;
	static final Calls store = new Calls(Boolean.TRUE);
	static String oldWorkDir;
	static Task task;

	static final String ACCEPTED = "{\"RESPINFO\":\"交易已被接受\",\"RESPCODE\":\"000000\"}";
	static final String FAILED = "{\"RESPINFO\":\"系统异常\",\"RESPCODE\":\"999999\"}";

	@BeforeClass
	public static void start() throws Exception {
		oldWorkDir = StandIn.get("work.dir");
		StandIn.set("work.dir", tmp.getRoot().getPath());
		task = SocketChannelPeer.start("cc", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.cleanCollectionSendService(state, store);
			}
		}, PORT);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
		StandIn.set("work.dir", oldWorkDir);
	}

	@Before
	public void clear() {
		store.calls.clear();
	}

	static String send(Socket peer, String json) throws Exception {
		SocketChannelPeer.write(peer, String.format("%08d", json.getBytes("UTF-8").length + 8) + json);
		return SocketChannelPeer.readToEnd(peer);
	}

	static String frame(String json) throws Exception {
		return String.format("%08d", json.getBytes("UTF-8").length + 8) + json;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void requestGoesToTheHostAndIsAnsweredOnTheSocket() throws Exception {
		assertEquals(frame(ACCEPTED), send(SocketChannelPeer.connect(PORT),
				"{\"PCODE\":\"633010\",\"SEQNO\":\"J25001\",\"CURRENCY\":\"840\",\"RECEIPTNO\":\"R25\"}"));
		assertEquals("J25001", ((Map<String, Object>) store.calls.get(0)[0]).get("SEQNO"));
		assertTrue(ChannelRecords.text(store.calls.get(0)[1]).contains("\"SEQNO\":\"J25001\""));
		boolean monitored = false;
		for (String record : ChannelRecords.queue("MONITOR_QM", "MONITOR_QU"))
			monitored |= record.startsWith("00{") && record.contains("\"sendTranId\":\"J25001\"")
					&& record.contains("\"sourceTrancode\":\"CPD\"") && record.contains("\"orderId\":\"R25\"");
		assertTrue(monitored);
	}

	@Test
	public void cnyIsRefused() throws Exception {
		assertEquals(frame("{\"RESPINFO\":\"当前交易不支持本币业务\",\"RESPCODE\":\"999999\"}"),
				send(SocketChannelPeer.connect(PORT), "{\"PCODE\":\"633010\",\"SEQNO\":\"J25002\",\"CURRENCY\":\"156\"}"));
		assertTrue(store.calls.isEmpty());
	}

	@Test
	public void malformedJsonOrFrameIsAnswered999999AndUntrustedPeerGetsNothing() throws Exception {
		assertEquals(frame(FAILED), send(SocketChannelPeer.connect(PORT), "{\"PCODE\":\"633010\",\"SEQNO\":"));
		Socket peer = SocketChannelPeer.connect(PORT);
		SocketChannelPeer.write(peer, "0000001x{}");
		assertEquals(frame(FAILED), SocketChannelPeer.readToEnd(peer));
		assertEquals("", send(SocketChannelPeer.connectUntrusted(PORT), "{\"PCODE\":\"633010\",\"SEQNO\":\"J25003\",\"CURRENCY\":\"840\"}"));
		assertTrue(store.calls.isEmpty());
		List<String> records = ChannelRecords.queue("MONITOR_QM", "MONITOR_QU");
		for (String record : records)
			assertTrue(record, !record.contains("J25003"));
	}
}
