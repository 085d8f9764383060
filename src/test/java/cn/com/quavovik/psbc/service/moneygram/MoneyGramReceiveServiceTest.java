/*
 * Starts the MoneyGram receive service on its port the way the host does, using a two-front Route
 * built over the MoneyGram host list and three recording callbacks for the request, the response
 * and the host status refresh. The single test sends counter requests for three transaction codes.
 * For each one it checks that the first front got the request, what the Tuxedo reply says, and
 * that both callbacks saw the SEQNO. All fields are static and shared across the class, so start
 * must run before the test and stop must stop the task before the route is restored.
 */
package cn.com.quavovik.psbc.service.moneygram;

import static cn.com.quavovik.psbc.service.SocketChannelPeer.UNTRUSTED;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.counter;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.request;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.tuxedoReply;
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
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Front;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Route;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;
import cn.com.quavovik.psbc.service.remote.ServiceHostAddressList;

/** The MoneyGram receive side with its host list refresh, started as the host starts it. */
public class MoneyGramReceiveServiceTest {

	/**
	 * A class rule, so one work folder with its settings serves the whole class and is ready
	 * before start runs.
	 */
	@ClassRule
	public static WorkFolder tmp = new WorkFolder();

	static Task task;
	/**
	 * Each Calls records its arguments and answers with the value it was built with.
	 * statusRefreshCallback is built only in start, because its answer is the host list, which
	 * exists once the route is up.
	 */
	static Calls requestCallback = new Calls(Boolean.TRUE), responseCallback = new Calls(Boolean.TRUE), statusRefreshCallback;
	static Route route;
	static List<Front> fronts;

	@BeforeClass
	public static void start() throws Exception {
		// Both settings go into the work folder before the service starts, so the service can read
		// them when it comes up.
		tmp.set("csp.key.99306000000", "test-key");
		tmp.set("tuxedo.ASYNCREPLY.NOTEINFO", "received");
		// Two fronts, taken from the MoneyGram host list; the test checks that the first one
		// receives every request.
		route = new Route(ServiceHostAddressList.MGHostAddressList, 2);
		fronts = route.fronts;
		route.up();
		// the refresh answers the hosts as they are
		List<Map<String, String>> hosts = new ArrayList<Map<String, String>>();
		// Every address in the route is reported with status "true", so no refresh takes a front
		// out of use while the test runs.
		for (String address : route.addresses) {
			Map<String, String> host = new HashMap<String, String>();
			host.put("ip", address);
			host.put("status", "true");
			hosts.add(host);
		}
		statusRefreshCallback = new Calls(hosts);
		// Lowered to 200 ms before the task starts, so the refresh runs at least once within the
		// test and the check on statusRefreshCallback.calls can pass.
		MoneyGramHostStatusRefreshService.RefreshMillis = 200L;
		task = SocketChannelPeer.start("mgr", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.moneygramReceiveService(state, requestCallback, responseCallback, statusRefreshCallback);
			}
		}, UNTRUSTED, ServicePortManager.MoneyGram_Receive_Port);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
		// Waits at most 5000 ms for the refresh service bound to the task's state to end, after
		// task.stop has asked it to.
		MoneyGramHostStatusRefreshService.getInstance(task.state, null).join(5000);
		route.restore();
	}

	@Test
	public void selectReceiveAndCancelGoThroughTheFront() throws Exception {
		// One loop pass per transaction code. The seqno folds the code in, e.g. "631090" gives
		// "MGR63109001", so each pass can look up its own reply and callback records.
		for (String pcode : new String[] { "631090", "629090", "634060" }) {
			String seqno = "MGR" + pcode + "01";
			Map<String, Object> request = request(pcode, seqno);
			request.put("AMOUNT", 12.5);
			// The test expects an empty result from the counter call whenever the request is
			// taken.
			assertEquals("", counter(ServicePortManager.MoneyGram_Receive_Port, request));
			// Takes the next request that arrived at the first front; AMOUNT must arrive as the
			// same double, 12.5.
			Map<String, Object> sent = fronts.get(0).next();
			assertEquals(pcode, sent.get("PCODE"));
			assertEquals(12.5, sent.get("AMOUNT"));
			Map<String, String> reply = tuxedoReply(seqno);
			assertEquals("000000", reply.get("RESPCODE"));
			// The receipt number names the answering front, e.g. a front on port 40001 gives
			// "R40001". This shows the reply came back through the first front.
			assertEquals("R" + fronts.get(0).port, reply.get("RECEIPTNO"));
			assertEquals(pcode, reply.get("PCODE"));
			// The request callback holds exactly one map per seqno, so a second store of the same
			// request would fail here.
			assertEquals(1, requestCallback.maps(seqno).size());
			assertEquals("front " + fronts.get(0).port, responseCallback.maps(seqno).get(0).get("RESPINFO"));
		}
		// Proves the refresh thread started with the service and called back at least once during
		// the loop.
		assertTrue(statusRefreshCallback.calls.size() > 0);

		// A request the store does not take is still answered, with 999999.
		requestCallback.answer = null;
		// The finally puts the TRUE answer back, so the shared static callback keeps accepting
		// even if an assertion fails.
		try {
			counter(ServicePortManager.MoneyGram_Receive_Port, request("631090", "MGRFAIL01"));
			assertEquals("999999", tuxedoReply("MGRFAIL01").get("RESPCODE"));
		} finally {
			requestCallback.answer = Boolean.TRUE;
		}
	}
}
