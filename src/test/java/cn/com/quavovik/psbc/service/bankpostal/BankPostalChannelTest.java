package cn.com.quavovik.psbc.service.bankpostal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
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

/** Postal-savings counter requests, their MQ send and the physical-draft status notices. */
public class BankPostalChannelTest {

	@ClassRule
	public static WorkFolder tmp = new WorkFolder();

	static final int PORT = ServicePortManager.BankPostal_Send_Port, SWD_PORT = ServicePortManager.SwdSta_Send_Port;
	/**
	 * Each has a single answer, so it gives that same answer on every call. The store and swd
	 * callbacks accept, and ownref hands out one reference.
	 */
	static final Calls store = new Calls(Boolean.TRUE), ownref = new Calls("BP2024000001"), swd = new Calls(Boolean.TRUE);
	static Task task, swdTask;

	@BeforeClass
	public static void start() throws Exception {
		task = SocketChannelPeer.start("bp", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.bankPostalSendService(state, store, ownref);
			}
		}, PORT);
		swdTask = SocketChannelPeer.start("swd", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.swdStaSendService(state, swd);
			}
		}, SWD_PORT);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Resets each task's state and joins its thread for up to 10 s.
		task.stop();
		swdTask.stop();
	}

	/**
	 * The swd calls are not cleared, so they keep adding up across tests; the status test reads
	 * the last call.
	 */
	@Before
	public void clear() {
		store.calls.clear();
		ownref.calls.clear();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void requestGoesToTheHostWithItsReferenceAndIsAnsweredThroughTuxedo() throws Exception {
		// Nothing comes back on the socket: the answer goes out as a Tuxedo ASYNCREPLY instead.
		assertEquals("", SocketChannelPeer.send(PORT,
				"{\"PCODE\":\"631010\",\"SEQNO\":\"J21001\",\"CURRENCY\":\"840\",\"FILLER1.13\":\"NEW YORK\"}"));
		assertEquals(1, ownref.calls.size());
		// The first argument is the request map and the second a stream. Both must carry the
		// reference that ownref gave.
		Map<String, Object> map = (Map<String, Object>) store.calls.get(0)[0];
		assertEquals("BP2024000001", map.get("OWNREF"));
		assertTrue(SocketChannelPeer.text(store.calls.get(0)[1]).contains("\"OWNREF\":\"BP2024000001\""));
		String reply = SocketChannelPeer.tuxedoRequest("J21001");
		assertTrue(reply, reply.contains("tpcall ASYNCREPLY ") && reply.contains("RESPCODE[0]=\"000000\""));
	}

	@Test
	public void cnyOrLongCityIsRefusedWithoutTheHost() throws Exception {
		// CURRENCY 156 is sent here, and a FILLER1.13 of 31 characters in the next request.
		SocketChannelPeer.send(PORT, "{\"PCODE\":\"631010\",\"SEQNO\":\"J21002\",\"CURRENCY\":\"156\"}");
		SocketChannelPeer.send(PORT, "{\"PCODE\":\"631010\",\"SEQNO\":\"J21003\",\"CURRENCY\":\"840\",\"FILLER1.13\":\""
				+ "ABCDEFGHIJABCDEFGHIJABCDEFGHIJX\"}");
		// Neither request reaches the host; each gets a 999999 reply with its own reason.
		assertTrue(store.calls.isEmpty());
		assertTrue(SocketChannelPeer.tuxedoRequest("J21002").contains("RESPCODE[0]=\"999999\", RESPINFO[0]=\"当前交易不支持本币业务\""));
		assertTrue(SocketChannelPeer.tuxedoRequest("J21003").contains("RESPCODE[0]=\"999999\", RESPINFO[0]=\"收汇银行所在城市超长\""));
	}

	@Test
	public void untrustedPeerGetsNoReply() throws Exception {
		assertEquals("", SocketChannelPeer.send(SocketChannelPeer.connect(SocketChannelPeer.UNTRUSTED, PORT), "{\"PCODE\":\"631010\",\"SEQNO\":\"J21004\",\"CURRENCY\":\"840\"}"));
		assertTrue(store.calls.isEmpty());
		assertNull(SocketChannelPeer.tuxedoRequest("J21004"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void statusNoticeGoesToTheHostAndIsMonitored() throws Exception {
		assertEquals("", SocketChannelPeer.send(SWD_PORT, "{\"PCODE\":\"636010\",\"SEQNO\":\"J27001\"}"));
		assertEquals("J27001", ((Map<String, Object>) swd.calls.get(swd.calls.size() - 1)[0]).get("SEQNO"));
		assertTrue(SocketChannelPeer.tuxedoRequest("J27001").contains("RESPCODE[0]=\"000000\""));
		// The monitor record begins with "00{" and names the SEQNO as sendTranId.
		assertTrue(SocketChannelPeer.monitored("00{", "\"sendTranId\":\"J27001\""));
	}

	@Test
	public void mqSendTakesAFileMissingHereFromTheFileServer() throws Exception {
		File server = tmp.newFolder("fileserver");
		// Keeps the old value, which the finally block writes back.
		String old = SocketChannelPeer.setting("services.properties", "fileServerPath", server.getPath());
		try {
			File local = new File(tmp.getRoot(), "bp-out.txt");
			// The file exists only on the server, under the server root plus the local file's
			// normalized absolute path.
			FileUtils.writeStringToFile(SocketChannelPeer.onFileServer(server, local), "bp from file server", "UTF-8");
			final Map<String, String> map = SocketChannelPeer.mq(new HashMap<String, String>(), "SwtMQSend", "QM_BP", "SWT.OUT");
			map.put("SwtMQSendReqService", "Y");
			// Answers in turn: a path that exists nowhere, then the real one, then null from then
			// on.
			final Calls fetch = new Calls(new File(tmp.getRoot(), "nowhere.txt").getPath(), local.getPath(), null);
			final Calls sent = new Calls(Boolean.TRUE);
			Task mq = SocketChannelPeer.start("bpmq", new Entry() {
				public void run(IState state) throws Exception {
					ServiceManager.bankPostalMQSendService(state, map, fetch, sent);
				}
			}, 0);
			// Waits until the single successful send is reported, then stops the task.
			sent.await(1);
			mq.stop();
			// the path found nowhere is skipped without a state; the other one is fetched and sent
			assertEquals(Arrays.asList(local.getPath(), true, "成功发送文件"), Arrays.asList(sent.calls.get(0)));
			// The fetch created the local file with the server's content.
			assertEquals("bp from file server", FileUtils.readFileToString(local, "UTF-8"));
			assertEquals(Arrays.asList("bp from file server"), SocketChannelPeer.queue("QM_BP", "SWT.OUT"));
		} finally {
			SocketChannelPeer.setting("services.properties", "fileServerPath", old);
		}
	}
}
