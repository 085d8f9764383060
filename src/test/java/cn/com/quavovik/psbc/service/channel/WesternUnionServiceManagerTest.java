/*
 * Starts WesternUnionServiceManager.service with twelve request and response recorders and a
 * StatusRefreshCallback, behind a Route of two Fronts over WUHostAddressList. Tests send counter
 * requests or check-account files to the listener ports, then check which Front received them, the
 * reply in the "tuxedo" records and the store recorders. Hosts are failed over by taking Fronts
 * down and by changing the host list the refresh callback returns. @Before and @After put both
 * Fronts, the error counts and the preferred host back, so each test starts with the first host
 * preferred and enabled.
 */
package cn.com.quavovik.psbc.service.channel;

import static cn.com.quavovik.psbc.service.SocketChannelPeer.UNTRUSTED;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.counter;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.request;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.setting;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.tuxedoReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Front;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Route;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;
import cn.com.quavovik.psbc.service.remote.ServiceHostAddressList;
import cn.com.quavovik.psbc.service.westernunion.WesternUnionHostStatusRefreshService;

import com.quavovik.eibs.interfaceWork.remote.HostAddressList;

/**
 * The ten Western Union listeners, the check-account file receiver and the host list refresh,
 * started as the host starts them, driven as the counter and the fronts drive them.
 */
public class WesternUnionServiceManagerTest {

	@ClassRule
	public static WorkFolder tmp = new WorkFolder();

	static Task task;
	/**
	 * Six operation names times Request/Response gives twelve recorders, keyed by the same names
	 * the service receives in paramMap.
	 */
	static Map<String, Calls> callbacks = new HashMap<String, Calls>();
	/**
	 * Read by the refresh thread and replaced by tests on the JUnit thread; the AtomicReference
	 * makes each new list visible to the other thread.
	 */
	static final AtomicReference<List<Map<String, String>>> hosts = new AtomicReference<List<Map<String, String>>>();
	static Route route;
	static List<Front> fronts;
	static String first, second;
	/**
	 * Counted down on the first refresh call; `start` waits on it so no test runs before the
	 * refresh thread is going.
	 */
	static final CountDownLatch refreshed = new CountDownLatch(1);

	static HostAddressList list() {
		return ServiceHostAddressList.WUHostAddressList;
	}

	@BeforeClass
	public static void start() throws Exception {
		tmp.set("csp.key.99306000000", "test-key");
		tmp.set("tuxedo.ASYNCREPLY.NOTEINFO", "received");
		route = new Route(list(), 2);
		fronts = route.fronts;
		first = route.addresses.get(0);
		second = route.addresses.get(1);
		// Initially both hosts are enabled and the first is preferred.
		hosts.set(hostList(true, first));
		Map<String, Object> paramMap = new HashMap<String, Object>();
		for (String name : new String[] { "SendMoneyQuery", "SendMoneyStore", "QuickPayQuery", "QuickPayStore",
				"ReceiveMoneyQuery", "ReceiveMoneyStore" }) {
			for (String side : new String[] { "Request", "Response" }) {
				Calls calls = new Calls(Boolean.TRUE);
				callbacks.put(name + side + "Callback", calls);
				paramMap.put(name + side + "Callback", calls);
			}
		}
		paramMap.put("StatusRefreshCallback", new ICallback() {
			public Object invoke(Object... args) {
				refreshed.countDown();
				return hosts.get();
			}
		});
		// Set before the service starts, so the short refresh period is in force from the first
		// cycle.
		WesternUnionHostStatusRefreshService.RefreshMillis = 100L;
		route.up();
		final Map<String, Object> params = paramMap;
		task = SocketChannelPeer.start("wu", new Entry() {
			public void run(IState state) throws Exception {
				WesternUnionServiceManager.service(state, params);
			}
		}, 0);
		// the refresh thread starts after every listener has bound its port
		assertTrue(refreshed.await(10, TimeUnit.SECONDS));
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
		// Waits up to 5 seconds for the refresh thread to finish after the task stops.
		WesternUnionHostStatusRefreshService.getInstance(task.state, null).join(5000);
		route.restore();
	}

	/** The refresh callback's answer: both hosts, the first enabled or not, the preferred one marked. */
	static List<Map<String, String>> hostList(boolean firstEnabled, String preferred) {
		// Example: hostList(false, second) gives the first host status "false" with no "fir" key,
		// and the second status "true" with "fir"="1". Only the first host can be disabled.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (String host : new String[] { first, second }) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("ip", host);
			map.put("status", String.valueOf(host.equals(first) ? firstEnabled : true));
			if (host.equals(preferred))
				map.put("fir", "1");
			list.add(map);
		}
		return list;
	}

	/** A check-account file of type WU_ST as the front sends it. */
	static Map<String, Object> checkAccountFile(String name, String data) {
		Map<String, Object> file = new HashMap<String, Object>();
		file.put("FileName", name);
		// WU_ST matches the interface.properties key the file tests point at their folder.
		file.put("FileType", "WU_ST");
		file.put("FileData", data);
		return file;
	}

	@Before
	public void frontsUp() throws Exception {
		// Tests take Fronts down, so each test brings them back up and resets both error counts to
		// 0; the failover test expects the count to become exactly 1.
		route.up();
		for (String host : new String[] { first, second })
			list().hostAddressErrorMap.put(host, 0);
	}

	@After
	public void hostsBack() throws Exception {
		// Restores the default list and polls every 20 ms, for up to 5 seconds, until refresh has
		// re-enabled the first host and made it preferred again.
		hosts.set(hostList(true, first));
		long end = System.currentTimeMillis() + 5000;
		while (!(list().getHostEndPointByHostAddress(first).isEnabled() && first.equals(ServiceHostAddressList.getWesternUnionFirstHostAddress()))
				&& System.currentTimeMillis() < end)
			Thread.sleep(20);
	}

	@Test
	public void tenListenersForwardToTheFrontAndReplyThroughTuxedo() throws Exception {
		int[] ports = { ServicePortManager.WU_SEND_QUERY_PORT, ServicePortManager.WU_SEND_CONFIRM_PORT,
				ServicePortManager.WU_FAST_SEND_QUERYCOMPANY_PORT, ServicePortManager.WU_FAST_SEND_QUERY_PORT,
				ServicePortManager.WU_FAST_SEND_CONFIRM_PORT, ServicePortManager.WU_RECEIVE_SELECT_PORT,
				ServicePortManager.WU_RECEIVE_PORT, ServicePortManager.WU_RECEIVE_QUERYSTATUS_PORT,
				ServicePortManager.WU_DATA_QUERYFEE_PORT, ServicePortManager.WU_DATA_QUERYCOUNTRY_PORT };
		for (int port : ports) {
			// A SEQNO unique to each port, such as "WU9001" + "0000001" for a port 9001, so
			// replies and recorder entries can be matched to their listener.
			String seqno = "WU" + port + "0000001";
			assertEquals("", counter(port, request("P" + port, seqno)));
			assertEquals(seqno, fronts.get(0).next().get("SEQNO"));
			Map<String, String> reply = tuxedoReply(seqno);
			assertEquals("ASYNCREPLY", reply.get("service"));
			assertEquals("000000", reply.get("RESPCODE"));
			// RESPINFO and RECEIPTNO come from the Front that answered ("front <port>",
			// "R<port>"), so they show which host served the request.
			assertEquals("front " + fronts.get(0).port, reply.get("RESPINFO"));
			assertEquals("R" + fronts.get(0).port, reply.get("RECEIPTNO"));
			assertEquals("P" + port, reply.get("PCODE"));
			// The MAC is expected to be 16 uppercase hexadecimal characters.
			assertTrue(reply.get("MAC").matches("[0-9A-F]{16}"));
		}
		// the store callbacks of the confirming listeners get the request, then the merged reply
		String seqno = "WU" + ServicePortManager.WU_SEND_CONFIRM_PORT + "0000001";
		assertEquals(1, callbacks.get("SendMoneyStoreRequestCallback").maps(seqno).size());
		assertEquals("R" + fronts.get(0).port, callbacks.get("SendMoneyStoreResponseCallback").maps(seqno).get(0).get("RECEIPTNO"));
		assertEquals(1, callbacks.get("QuickPayStoreResponseCallback").maps("WU" + ServicePortManager.WU_FAST_SEND_CONFIRM_PORT + "0000001").size());
		assertEquals(1, callbacks.get("ReceiveMoneyStoreResponseCallback").maps("WU" + ServicePortManager.WU_RECEIVE_PORT + "0000001").size());
		// While the first Front is up, the second receives nothing.
		assertTrue(fronts.get(1).received.isEmpty());
	}

	@Test
	public void checkAccountFileIsSavedAndUploaded() throws Exception {
		File dir = tmp.newFolder("st");
		File server = tmp.newFolder("fileserver");
		// `setting` returns the previous value, which the finally block restores even when an
		// assertion fails.
		String oldDir = setting("interface.properties", "WU_ST", dir.getPath() + "/");
		String oldServer = setting("services.properties", "fileServerPath", server.getPath());
		try {
			Map<String, Object> file = checkAccountFile("ST240102.txt", "\"H\",\"20240102\"\n\"T\",\"0\"\n");
			assertEquals("00000014000000", counter(ServicePortManager.WU_CS_MG_CHECKACCOUNT_PORT, file));
			File saved = new File(dir, "ST240102.txt");
			assertEquals("\"H\",\"20240102\"\n\"T\",\"0\"\n", FileUtils.readFileToString(saved, "UTF-8"));
			// The uploaded copy lies under the server folder at the saved file's absolute path.
			assertTrue(new File(server, saved.getAbsolutePath()).isFile());

			// The same file with an unknown FileType is refused with 00000014999999.
			file.put("FileType", "NO_SUCH_TYPE");
			assertEquals("00000014999999", counter(ServicePortManager.WU_CS_MG_CHECKACCOUNT_PORT, file));
		} finally {
			setting("interface.properties", "WU_ST", oldDir);
			setting("services.properties", "fileServerPath", oldServer);
		}
	}

	@Test
	public void checkAccountFileNameLeavingItsFolderIsRefused() throws Exception {
		// The folder is nested, so "../escaped.txt" would resolve into st-escape; the test checks
		// that nothing appears there.
		File dir = tmp.newFolder("st-escape", "st");
		String oldDir = setting("interface.properties", "WU_ST", dir.getPath() + "/");
		try {
			assertEquals("00000014999999", counter(ServicePortManager.WU_CS_MG_CHECKACCOUNT_PORT, checkAccountFile("../escaped.txt", "data")));
			assertFalse(new File(dir.getParentFile(), "escaped.txt").exists());
		} finally {
			setting("interface.properties", "WU_ST", oldDir);
		}
	}

	@Test
	public void firstFrontDownSecondAnswers() throws Exception {
		fronts.get(0).down();
		String seqno = "WUFAILOVER0000001";
		// With the first Front down, the request must reach the second, and the first host's error
		// count goes from 0 to 1.
		counter(ServicePortManager.WU_SEND_CONFIRM_PORT, request("629110", seqno));
		assertEquals(seqno, fronts.get(1).next().get("SEQNO"));
		Map<String, String> reply = tuxedoReply(seqno);
		assertEquals("000000", reply.get("RESPCODE"));
		assertEquals("front " + fronts.get(1).port, reply.get("RESPINFO"));
		assertEquals(Integer.valueOf(1), list().hostAddressErrorMap.get(first));
	}

	@Test
	public void noFrontAnswering999999BeforeTheWrite110022After() throws Exception {
		fronts.get(0).down();
		fronts.get(1).down();
		String before = "WUNOHOST00000001";
		counter(ServicePortManager.WU_SEND_CONFIRM_PORT, request("629110", before));
		// With no Front reachable, both the reply and the store response carry 999999.
		assertEquals("999999", tuxedoReply(before).get("RESPCODE"));
		assertEquals("999999", callbacks.get("SendMoneyStoreResponseCallback").maps(before).get(0).get("RESPCODE"));

		fronts.get(0).up();
		// The Front receives the request and then hangs up without answering, which is expected to
		// give 110022.
		fronts.get(0).hangUp = true;
		String after = "WUHANGUP00000001";
		counter(ServicePortManager.WU_FAST_SEND_CONFIRM_PORT, request("629120", after));
		assertEquals(after, fronts.get(0).next().get("SEQNO"));
		assertEquals("110022", tuxedoReply(after).get("RESPCODE"));
		assertEquals("110022", callbacks.get("QuickPayStoreResponseCallback").maps(after).get(0).get("RESPCODE"));
	}

	@Test
	public void untrustedCallerIsHungUpOn() throws Exception {
		String seqno = "WUUNTRUSTED000001";
		// Both listeners answer an untrusted caller with an empty string.
		assertEquals("", counter(UNTRUSTED, ServicePortManager.WU_SEND_CONFIRM_PORT, request("629110", seqno)));
		assertEquals("", counter(UNTRUSTED, ServicePortManager.WU_CS_MG_CHECKACCOUNT_PORT, checkAccountFile("x.txt", "x")));
		// Neither the store callback nor a Front may see the untrusted request.
		assertTrue(callbacks.get("SendMoneyStoreRequestCallback").maps(seqno).isEmpty());
		assertTrue(fronts.get(0).received.isEmpty());
	}

	@Test
	public void refreshDisablesTheFirstHost() throws Exception {
		hosts.set(hostList(false, second));
		long end = System.currentTimeMillis() + 5000;
		// Polls until refresh has disabled the first host and made the second preferred, for up to
		// 5 seconds, before asserting both.
		while ((list().getHostEndPointByHostAddress(first).isEnabled() || !second.equals(ServiceHostAddressList.getWesternUnionFirstHostAddress()))
				&& System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse(list().getHostEndPointByHostAddress(first).isEnabled());
		assertEquals(second, ServiceHostAddressList.getWesternUnionFirstHostAddress());

		String seqno = "WUREFRESH0000001";
		counter(ServicePortManager.WU_RECEIVE_PORT, request("629130", seqno));
		assertEquals(seqno, fronts.get(1).next().get("SEQNO"));
		assertEquals("front " + fronts.get(1).port, tuxedoReply(seqno).get("RESPINFO"));
		// The disabled first Front must receive nothing; poll returns null on an empty queue.
		assertNull(fronts.get(0).received.poll());
	}
}
