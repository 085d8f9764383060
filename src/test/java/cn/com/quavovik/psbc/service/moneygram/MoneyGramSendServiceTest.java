package cn.com.quavovik.psbc.service.moneygram;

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

/** J46: the MoneyGram send side, started as the host starts it. */
public class MoneyGramSendServiceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static ServiceThread state;
	static Thread task;
	static Calls sendCallback = new Calls();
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
		state = new ServiceThread(null, null, null, "mgs", 0, 100);
		task = new Thread() {
			public void run() {
				try {
					ServiceManager.moneygramSendService(state, sendCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		task.start();
		RemitPeers.awaitListening(ServicePortManager.MoneyGram_Send_Port);
	}

	@AfterClass
	public static void stop() throws Exception {
		state.resetContinued();
		task.join(5000);
		route.restore();
		for (Map.Entry<String, String> e : oldStandIn.entrySet())
			standIn(e.getKey(), e.getValue());
	}

	@Test
	public void queryConfirmLookupAmendAndCancelGoThroughTheFront() throws Exception {
		for (String pcode : new String[] { "631100", "629100", "631110", "634080", "634090" }) {
			String seqno = "MGS" + pcode + "01";
			assertEquals("", counter(ServicePortManager.MoneyGram_Send_Port, request(pcode, seqno)));
			assertEquals(pcode, next(fronts.get(0)).get("PCODE"));
			Map<String, String> reply = tuxedoReply(seqno);
			assertEquals("000000", reply.get("RESPCODE"));
			assertEquals("R" + fronts.get(0).port, reply.get("RECEIPTNO"));
			// the send callback stores the request (true), then the reply (false)
			List<Object[]> calls = calls(seqno);
			assertEquals(2, calls.size());
			assertEquals(Boolean.TRUE, calls.get(0)[1]);
			assertEquals(Boolean.FALSE, calls.get(1)[1]);
			assertEquals("front " + fronts.get(0).port, ((Map<?, ?>) calls.get(1)[0]).get("RESPINFO"));
		}
	}

	static List<Object[]> calls(String seqno) {
		List<Object[]> calls = new java.util.ArrayList<Object[]>();
		synchronized (sendCallback.calls) {
			for (Object[] args : sendCallback.calls)
				if (seqno.equals(((Map<?, ?>) args[0]).get("SEQNO")))
					calls.add(args);
		}
		return calls;
	}
}
