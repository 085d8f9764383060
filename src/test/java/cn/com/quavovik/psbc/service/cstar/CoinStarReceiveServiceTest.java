/*
 * Starts the receive service on CoinStar_Receive_Port with the UNTRUSTED argument and two
 * recorders for the host's request and response callbacks. A Route over CSHostAddressList brings
 * up two fronts, and CS_HOST_ADDRESS is set to their two addresses; stop() restores both.
 * frontsUp() brings the fronts back up before each test. Tests send counter requests, read what
 * each front received with next(), and read the host's answer by SEQNO through tuxedoReply.
 */
package cn.com.quavovik.psbc.service.cstar;

import static cn.com.quavovik.psbc.service.SocketChannelPeer.UNTRUSTED;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.counter;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.request;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.tuxedoReply;
import static org.junit.Assert.assertEquals;

import java.util.List;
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
import cn.com.quavovik.psbc.service.SocketChannelPeer.Front;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Route;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;
import cn.com.quavovik.psbc.service.remote.ServiceHostAddressList;

/** The CoinStar receive side, started as the host starts it. */
public class CoinStarReceiveServiceTest {

	@ClassRule
	public static WorkFolder tmp = new WorkFolder();

	static Task task;
	static Calls requestCallback = new Calls(Boolean.TRUE), responseCallback = new Calls(Boolean.TRUE);
	static Route route;
	static String oldAddress;
	static List<Front> fronts;

	@BeforeClass
	public static void start() throws Exception {
		// Settings the service reads while handling requests are set before it starts.
		tmp.set("csp.key.99306000000", "test-key");
		tmp.set("tuxedo.ASYNCREPLY.NOTEINFO", "received");
		// the CoinStar handlers make their route list from this text at each request
		route = new Route(ServiceHostAddressList.CSHostAddressList, 2);
		fronts = route.fronts;
		oldAddress = ServiceHostAddressList.CS_HOST_ADDRESS;
		// The addresses are joined with a comma in route order, which is why front 0 is tried
		// before front 1 below.
		ServiceHostAddressList.CS_HOST_ADDRESS = route.addresses.get(0) + "," + route.addresses.get(1);
		task = SocketChannelPeer.start("cs", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.coinstarReceiveService(state, requestCallback, responseCallback);
			}
		}, UNTRUSTED, ServicePortManager.CoinStar_Receive_Port);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
		// The route and CS_HOST_ADDRESS are put back only after the service has stopped.
		route.restore();
		ServiceHostAddressList.CS_HOST_ADDRESS = oldAddress;
	}

	@Before
	public void frontsUp() throws Exception {
		// The second test takes both fronts down, so each test starts with them up again.
		route.up();
	}

	@Test
	public void queryPayOutAndCancelGoThroughTheFront() throws Exception {
		for (String pcode : new String[] { "631080", "629080", "634010" }) {
			String seqno = "CS" + pcode + "01";
			// The counter port gives an empty answer, and the real answer is read by SEQNO; for
			// 631080 the SEQNO is CS63108001.
			assertEquals("", counter(ServicePortManager.CoinStar_Receive_Port, request(pcode, seqno)));
			assertEquals(pcode, fronts.get(0).next().get("PCODE"));
			Map<String, String> reply = tuxedoReply(seqno);
			assertEquals("000000", reply.get("RESPCODE"));
			// A front answers RECEIPTNO as R plus its port and RESPINFO as "front" plus its port,
			// which shows front 0 served the request.
			assertEquals("R" + fronts.get(0).port, reply.get("RECEIPTNO"));
			// Each SEQNO passes through the request callback exactly once.
			assertEquals(1, requestCallback.maps(seqno).size());
			assertEquals("front " + fronts.get(0).port, responseCallback.maps(seqno).get(0).get("RESPINFO"));
		}
	}

	@Test
	public void frontHangingUpIsLeftForTheNextOneAndNoneLeftGives999999() throws Exception {
		// Front 0 hangs up after reading, so front 1 receives the same SEQNO and its answer is the
		// one returned.
		fronts.get(0).hangUp = true;
		String seqno = "CSHANGUP000001";
		counter(ServicePortManager.CoinStar_Receive_Port, request("631080", seqno));
		assertEquals(seqno, fronts.get(0).next().get("SEQNO"));
		assertEquals(seqno, fronts.get(1).next().get("SEQNO"));
		assertEquals("front " + fronts.get(1).port, tuxedoReply(seqno).get("RESPINFO"));

		// With both fronts down no route is left, and the host is answered 999999.
		fronts.get(0).down();
		fronts.get(1).down();
		seqno = "CSNOHOST000001";
		counter(ServicePortManager.CoinStar_Receive_Port, request("631080", seqno));
		assertEquals("999999", tuxedoReply(seqno).get("RESPCODE"));
	}
}
