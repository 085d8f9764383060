/*
 * Starts specialSendService with one recording callback and sends a 634050 request to each of the
 * four ports. It checks that each request reaches store with its own SEQNO and leads to a tuxedo
 * request carrying RESPCODE 000000. A request whose FILLER1.11 has 31 characters is refused: store
 * gets nothing, and the tuxedo request for that SEQNO carries the refusal text.
 */
package cn.com.quavovik.psbc.service.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;

/** Special transactions: cancel, return, modify and lost on their four ports. */
public class SpecialChannelTest {

	@ClassRule
	public static WorkFolder tmp = new WorkFolder();

	/**
	 * The order matters only for the SEQNO suffix, 0 to 3, that each request carries.
	 */
	static final int[] PORTS = { ServicePortManager.ZX_SEND_PORT, ServicePortManager.TH_SEND_PORT,
			ServicePortManager.GH_SEND_PORT, ServicePortManager.GS_SEND_PORT };
	/**
	 * Shared and never cleared; tests read the last call or compare counts.
	 */
	static final Calls store = new Calls(Boolean.TRUE);
	static Task task;

	@BeforeClass
	public static void start() throws Exception {
		task = SocketChannelPeer.start("spc", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.specialSendService(state, store);
			}
		}, PORTS[3]);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
	}

	@Test
	public void eachOfTheFourPortsTakesARequestToTheHost() throws Exception {
		for (int i = 0; i < PORTS.length; i++) {
			// The service answers with nothing, and the distinct SEQNO lets tuxedoRequest find
			// this port's record.
			assertEquals("", SocketChannelPeer.send(PORTS[i], "{\"PCODE\":\"634050\",\"SEQNO\":\"J2800" + i + "\",\"FILLER1.11\":\"PARIS\"}"));
			// The last call is the one just made; its arguments are the request map and a fixed
			// description.
			Object[] call = store.calls.get(store.calls.size() - 1);
			assertEquals("J2800" + i, ((Map<?, ?>) call[0]).get("SEQNO"));
			assertEquals("逻辑集中特殊类交易报文", call[1]);
			assertTrue(SocketChannelPeer.tuxedoRequest("J2800" + i).contains("RESPCODE[0]=\"000000\""));
		}
	}

	@Test
	public void longCityOf634050IsRefusedWithoutTheHost() throws Exception {
		int before = store.calls.size();
		// Three times ABCDEFGHIJ plus X is 31 characters, against the 5 of PARIS that passes;
		// SEQNO J28010 differs from the first test's.
		SocketChannelPeer.send(PORTS[0], "{\"PCODE\":\"634050\",\"SEQNO\":\"J28010\",\"FILLER1.11\":\"ABCDEFGHIJABCDEFGHIJABCDEFGHIJX\"}");
		assertEquals(before, store.calls.size());
		assertTrue(SocketChannelPeer.tuxedoRequest("J28010").contains("RESPINFO[0]=\"收汇银行所在城市超长\""));
	}
}
