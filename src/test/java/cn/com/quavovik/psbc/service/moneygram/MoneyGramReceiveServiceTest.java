package cn.com.quavovik.psbc.service.moneygram;

import static cn.com.quavovik.psbc.service.remote.RemitPeers.counter;
import static cn.com.quavovik.psbc.service.remote.RemitPeers.next;
import static cn.com.quavovik.psbc.service.remote.RemitPeers.request;
import static cn.com.quavovik.psbc.service.remote.RemitPeers.standIn;
import static cn.com.quavovik.psbc.service.remote.RemitPeers.tuxedoReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sss.common.impl.ServiceThread;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.remote.RemitPeers;
import cn.com.quavovik.psbc.service.remote.RemitPeers.Calls;
import cn.com.quavovik.psbc.service.remote.RemitPeers.Front;
import cn.com.quavovik.psbc.service.remote.RemitPeers.Route;
import cn.com.quavovik.psbc.service.remote.ServiceHostAddressList;

/** J45: the MoneyGram receive side with its host list refresh, started as the host starts it. */
public class MoneyGramReceiveServiceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ServiceThread state;
	static Thread task;
	static Calls requestCallback = new Calls(), responseCallback = new Calls(), statusRefreshCallback = new Calls();
	static Route route;
	static List<Front> fronts;
	static Map<String, String> oldStandIn = new HashMap<String, String>();

	@BeforeClass
	public static void start() throws Exception {
		oldStandIn.put("work.dir", standIn("work.dir", tmp.newFolder("work").getPath()));
		oldStandIn.put("csp.key.99306000000", standIn("csp.key.99306000000", "test-key"));
		oldStandIn.put("tuxedo.ASYNCREPLY.NOTEINFO", standIn("tuxedo.ASYNCREPLY.NOTEINFO", "received"));
		route = new Route(ServiceHostAddressList.MGHostAddressList, 2);
		fronts = route.fronts;
		for (Front front : fronts)
			front.up();
		// the refresh answers the hosts as they are
		List<Map<String, String>> hosts = new ArrayList<Map<String, String>>();
		for (String address : route.addresses) {
			Map<String, String> host = new HashMap<String, String>();
			host.put("ip", address);
			host.put("status", "true");
			hosts.add(host);
		}
		statusRefreshCallback.answer = hosts;
		MoneyGramHostStatusRefreshService.RefreshMillis = 200L;
		state = new ServiceThread(null, null, null, "mgr", 0, 100);
		task = new Thread() {
			public void run() {
				try {
					ServiceManager.moneygramReceiveService(state, requestCallback, responseCallback, statusRefreshCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		task.start();
		RemitPeers.awaitListening(ServicePortManager.MoneyGram_Receive_Port);
	}

	@AfterClass
	public static void stop() throws Exception {
		state.resetContinued();
		task.join(5000);
		MoneyGramHostStatusRefreshService.getInstance(state, null).join(5000);
		route.restore();
		for (Map.Entry<String, String> e : oldStandIn.entrySet())
			standIn(e.getKey(), e.getValue());
	}

	@Test
	public void selectReceiveAndCancelGoThroughTheFront() throws Exception {
		for (String pcode : new String[] { "631090", "629090", "634060" }) {
			String seqno = "MGR" + pcode + "01";
			Map<String, Object> request = request(pcode, seqno);
			request.put("AMOUNT", 12.5);
			assertEquals("", counter(ServicePortManager.MoneyGram_Receive_Port, request));
			Map<String, Object> sent = next(fronts.get(0));
			assertEquals(pcode, sent.get("PCODE"));
			assertEquals(12.5, sent.get("AMOUNT"));
			Map<String, String> reply = tuxedoReply(seqno);
			assertEquals("000000", reply.get("RESPCODE"));
			assertEquals("R" + fronts.get(0).port, reply.get("RECEIPTNO"));
			assertEquals(pcode, reply.get("PCODE"));
			assertEquals(1, requestCallback.maps(seqno).size());
			assertEquals("front " + fronts.get(0).port, responseCallback.maps(seqno).get(0).get("RESPINFO"));
		}
		assertTrue(statusRefreshCallback.calls.size() > 0);
	}
}
