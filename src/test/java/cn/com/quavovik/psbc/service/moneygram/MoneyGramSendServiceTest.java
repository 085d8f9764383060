/*
 * Starts the MoneyGram send service on its port the way the host does, using a two-front Route
 * over the MoneyGram host list and one recording send callback. The test sends counter requests
 * for five transaction codes. For each one it checks the request at the first front, the Tuxedo
 * reply, and the order of the two send-callback calls. The callback and the route are static and
 * shared, so calls are filtered by SEQNO, and the task is stopped before the route is restored.
 */
package cn.com.quavovik.psbc.service.moneygram;

import static cn.com.quavovik.psbc.service.SocketChannelPeer.UNTRUSTED;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.counter;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.request;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.tuxedoReply;
import static org.junit.Assert.assertEquals;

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

/** The MoneyGram send side, started as the host starts it. */
public class MoneyGramSendServiceTest {

	@ClassRule
	public static WorkFolder tmp = new WorkFolder();

	static Task task;
	/**
	 * Answers TRUE to every store and keeps every argument array; it is shared by all loop passes.
	 */
	static Calls sendCallback = new Calls(Boolean.TRUE);
	static Route route;
	static List<Front> fronts;

	@BeforeClass
	public static void start() throws Exception {
		// Both settings are written before the service starts so it can read them at startup.
		tmp.set("csp.key.99306000000", "test-key");
		tmp.set("tuxedo.ASYNCREPLY.NOTEINFO", "received");
		route = new Route(ServiceHostAddressList.MGHostAddressList, 2);
		fronts = route.fronts;
		route.up();
		// The service runs inside the peer task on the send port; its only collaborator is
		// sendCallback.
		task = SocketChannelPeer.start("mgs", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.moneygramSendService(state, sendCallback);
			}
		}, UNTRUSTED, ServicePortManager.MoneyGram_Send_Port);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
		route.restore();
	}

	@Test
	public void queryConfirmLookupAmendAndCancelGoThroughTheFront() throws Exception {
		for (String pcode : new String[] { "631100", "629100", "631110", "634080", "634090" }) {
			String seqno = "MGS" + pcode + "01";
			// The test expects an empty result from the counter call for each accepted request;
			// the seqno embeds the code, e.g. "MGS63110001".
			assertEquals("", counter(ServicePortManager.MoneyGram_Send_Port, request(pcode, seqno)));
			assertEquals(pcode, fronts.get(0).next().get("PCODE"));
			Map<String, String> reply = tuxedoReply(seqno);
			assertEquals("000000", reply.get("RESPCODE"));
			// "R" plus the first front's port shows the reply went through that front.
			assertEquals("R" + fronts.get(0).port, reply.get("RECEIPTNO"));
			// the send callback stores the request (true), then the reply (false)
			List<Object[]> calls = calls(seqno);
			// Exactly two calls per seqno; the second argument of each call is the flag that tells
			// the request store from the reply store.
			assertEquals(2, calls.size());
			assertEquals(Boolean.TRUE, calls.get(0)[1]);
			assertEquals(Boolean.FALSE, calls.get(1)[1]);
			assertEquals("front " + fronts.get(0).port, ((Map<?, ?>) calls.get(1)[0]).get("RESPINFO"));
		}
	}

	/**
	 * Picks, from every recorded send-callback call, those whose first argument is a map with the
	 * given SEQNO, keeping their order. This separates one loop pass from the rest, since
	 * sendCallback is shared.
	 */
	static List<Object[]> calls(String seqno) {
		List<Object[]> calls = new java.util.ArrayList<Object[]>();
		for (Object[] args : sendCallback.calls)
			if (seqno.equals(((Map<?, ?>) args[0]).get("SEQNO")))
				calls.add(args);
		return calls;
	}
}
