package cn.com.quavovik.psbc.service.cstar;

import static cn.com.quavovik.psbc.service.remote.RemitPeers.counter;
import static cn.com.quavovik.psbc.service.remote.RemitPeers.next;
import static cn.com.quavovik.psbc.service.remote.RemitPeers.request;
import static cn.com.quavovik.psbc.service.remote.RemitPeers.standIn;
import static cn.com.quavovik.psbc.service.remote.RemitPeers.tuxedoReply;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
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

/** J47: the CoinStar receive side, started as the host starts it. */
public class CoinStarReceiveServiceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ServiceThread state;
	static Thread task;
	static Calls requestCallback = new Calls(), responseCallback = new Calls();
	static Route route;
	static String oldAddress;
	static List<Front> fronts;
	static Map<String, String> oldStandIn = new HashMap<String, String>();

	@BeforeClass
	public static void start() throws Exception {
		oldStandIn.put("work.dir", standIn("work.dir", tmp.newFolder("work").getPath()));
		oldStandIn.put("csp.key.99306000000", standIn("csp.key.99306000000", "test-key"));
		oldStandIn.put("tuxedo.ASYNCREPLY.NOTEINFO", standIn("tuxedo.ASYNCREPLY.NOTEINFO", "received"));
		// the CoinStar handlers make their route list from this text at each request
		route = new Route(ServiceHostAddressList.CSHostAddressList, 2);
		fronts = route.fronts;
		oldAddress = ServiceHostAddressList.CS_HOST_ADDRESS;
		ServiceHostAddressList.CS_HOST_ADDRESS = route.addresses.get(0) + "," + route.addresses.get(1);
		state = new ServiceThread(null, null, null, "cs", 0, 100);
		task = new Thread() {
			public void run() {
				try {
					ServiceManager.coinstarReceiveService(state, requestCallback, responseCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		task.start();
		RemitPeers.awaitListening(ServicePortManager.CoinStar_Receive_Port);
	}

	@AfterClass
	public static void stop() throws Exception {
		state.resetContinued();
		task.join(5000);
		route.restore();
		ServiceHostAddressList.CS_HOST_ADDRESS = oldAddress;
		for (Map.Entry<String, String> e : oldStandIn.entrySet())
			standIn(e.getKey(), e.getValue());
	}

	@Before
	public void frontsUp() throws Exception {
		for (Front front : fronts) {
			front.up();
			front.hangUp = false;
			front.requests.clear();
		}
	}

	@Test
	public void queryPayOutAndCancelGoThroughTheFront() throws Exception {
		for (String pcode : new String[] { "631080", "629080", "634010" }) {
			String seqno = "CS" + pcode + "01";
			assertEquals("", counter(ServicePortManager.CoinStar_Receive_Port, request(pcode, seqno)));
			assertEquals(pcode, next(fronts.get(0)).get("PCODE"));
			Map<String, String> reply = tuxedoReply(seqno);
			assertEquals("000000", reply.get("RESPCODE"));
			assertEquals("R" + fronts.get(0).port, reply.get("RECEIPTNO"));
			assertEquals(1, requestCallback.maps(seqno).size());
			assertEquals("front " + fronts.get(0).port, responseCallback.maps(seqno).get(0).get("RESPINFO"));
		}
	}

	@Test
	public void frontHangingUpIsLeftForTheNextOneAndNoneLeftGives999999() throws Exception {
		fronts.get(0).hangUp = true;
		String seqno = "CSHANGUP000001";
		counter(ServicePortManager.CoinStar_Receive_Port, request("631080", seqno));
		assertEquals(seqno, next(fronts.get(0)).get("SEQNO"));
		assertEquals(seqno, next(fronts.get(1)).get("SEQNO"));
		assertEquals("front " + fronts.get(1).port, tuxedoReply(seqno).get("RESPINFO"));

		fronts.get(0).down();
		fronts.get(1).down();
		seqno = "CSNOHOST000001";
		counter(ServicePortManager.CoinStar_Receive_Port, request("631080", seqno));
		assertEquals("999999", tuxedoReply(seqno).get("RESPCODE"));
	}
}
