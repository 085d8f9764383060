package cn.com.quavovik.psbc.service.bankpostal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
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

/** Postal-savings counter requests (J21), their MQ send (J22) and the physical-draft status notices (J27). */
public class BankPostalChannelTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final int PORT = ServicePortManager.BankPostal_Send_Port, SWD_PORT = ServicePortManager.SwdSta_Send_Port;
	static final Calls store = new Calls(Boolean.TRUE), ownref = new Calls("BP2024000001"), swd = new Calls(Boolean.TRUE);
	static String oldWorkDir;
	static Task task, swdTask;

	@BeforeClass
	public static void start() throws Exception {
		oldWorkDir = StandIn.get("work.dir");
		StandIn.set("work.dir", tmp.getRoot().getPath());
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
		task.stop();
		swdTask.stop();
		StandIn.set("work.dir", oldWorkDir);
	}

	@Before
	public void clear() {
		store.calls.clear();
		ownref.calls.clear();
	}

	/** Sends the request as the counter does and answers what comes back on the socket. */
	static String send(Socket peer, String json) throws Exception {
		SocketChannelPeer.write(peer, String.format("%08d", json.getBytes("UTF-8").length + 8) + json);
		return SocketChannelPeer.readToEnd(peer);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void requestGoesToTheHostWithItsReferenceAndIsAnsweredThroughTuxedo() throws Exception {
		assertEquals("", send(SocketChannelPeer.connect(PORT),
				"{\"PCODE\":\"631010\",\"SEQNO\":\"J21001\",\"CURRENCY\":\"840\",\"FILLER1.13\":\"NEW YORK\"}"));
		assertEquals(1, ownref.calls.size());
		Map<String, Object> map = (Map<String, Object>) store.calls.get(0)[0];
		assertEquals("BP2024000001", map.get("OWNREF"));
		assertTrue(ChannelRecords.text(store.calls.get(0)[1]).contains("\"OWNREF\":\"BP2024000001\""));
		String reply = ChannelRecords.tuxedoRequest("J21001");
		assertTrue(reply, reply.contains("tpcall ASYNCREPLY ") && reply.contains("RESPCODE[0]=\"000000\""));
	}

	@Test
	public void cnyOrLongCityIsRefusedWithoutTheHost() throws Exception {
		send(SocketChannelPeer.connect(PORT), "{\"PCODE\":\"631010\",\"SEQNO\":\"J21002\",\"CURRENCY\":\"156\"}");
		send(SocketChannelPeer.connect(PORT), "{\"PCODE\":\"631010\",\"SEQNO\":\"J21003\",\"CURRENCY\":\"840\",\"FILLER1.13\":\""
				+ "ABCDEFGHIJABCDEFGHIJABCDEFGHIJX\"}");
		assertTrue(store.calls.isEmpty());
		assertTrue(ChannelRecords.tuxedoRequest("J21002").contains("RESPCODE[0]=\"999999\", RESPINFO[0]=\"当前交易不支持本币业务\""));
		assertTrue(ChannelRecords.tuxedoRequest("J21003").contains("RESPCODE[0]=\"999999\", RESPINFO[0]=\"收汇银行所在城市超长\""));
	}

	@Test
	public void untrustedPeerGetsNoReply() throws Exception {
		assertEquals("", send(SocketChannelPeer.connectUntrusted(PORT), "{\"PCODE\":\"631010\",\"SEQNO\":\"J21004\",\"CURRENCY\":\"840\"}"));
		assertTrue(store.calls.isEmpty());
		assertNull(ChannelRecords.tuxedoRequest("J21004"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void statusNoticeGoesToTheHostAndIsMonitored() throws Exception {
		assertEquals("", send(SocketChannelPeer.connect(SWD_PORT), "{\"PCODE\":\"636010\",\"SEQNO\":\"J27001\"}"));
		assertEquals("J27001", ((Map<String, Object>) swd.calls.get(swd.calls.size() - 1)[0]).get("SEQNO"));
		assertTrue(ChannelRecords.tuxedoRequest("J27001").contains("RESPCODE[0]=\"000000\""));
		boolean monitored = false;
		for (String record : ChannelRecords.queue("MONITOR_QM", "MONITOR_QU"))
			monitored |= record.startsWith("00{") && record.contains("\"sendTranId\":\"J27001\"");
		assertTrue(monitored);
	}

	@Test
	public void mqSendTakesAFileMissingHereFromTheFileServer() throws Exception {
		File server = tmp.newFolder("fileserver");
		String old = ChannelRecords.fileServerPath(server.getPath());
		try {
			File local = new File(tmp.getRoot(), "bp-out.txt");
			FileUtils.writeStringToFile(ChannelRecords.onFileServer(server, local), "bp from file server", "UTF-8");
			final Map<String, String> map = new HashMap<String, String>();
			for (String[] kv : new String[][] { { "Service", "Y" }, { "HostAddress", "127.0.0.1" }, { "Port", "1414" },
					{ "Channel", "CHL" }, { "QueueMgr", "QM_BP" }, { "Queue", "SWT.OUT" }, { "CCSID", "1208" } })
				map.put("SwtMQSendReq" + kv[0], kv[1]);
			final Calls fetch = new Calls(new File(tmp.getRoot(), "nowhere.txt").getPath(), local.getPath(), null);
			final Calls sent = new Calls(Boolean.TRUE);
			Task mq = SocketChannelPeer.start("bpmq", new Entry() {
				public void run(IState state) throws Exception {
					ServiceManager.bankPostalMQSendService(state, map, fetch, sent);
				}
			}, 0);
			ChannelRecords.await("send state", new ChannelRecords.Condition() {
				public boolean holds() {
					return sent.calls.size() == 1;
				}
			});
			mq.stop();
			// the path found nowhere is skipped without a state; the other one is fetched and sent
			assertEquals(Arrays.asList(local.getPath(), true, "成功发送文件"), Arrays.asList(sent.calls.get(0)));
			assertEquals("bp from file server", FileUtils.readFileToString(local, "UTF-8"));
			List<String> queue = ChannelRecords.queue("QM_BP", "SWT.OUT");
			assertEquals(Arrays.asList("bp from file server"), queue);
		} finally {
			ChannelRecords.fileServerPath(old);
		}
	}
}
