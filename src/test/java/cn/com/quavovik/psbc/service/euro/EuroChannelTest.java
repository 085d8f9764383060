/*
 * Starts the Euro send service once for the class on its port and sends it JSON requests through
 * SocketChannelPeer. Each test then checks what reached the host callback, the reply fetched over
 * Tuxedo by SEQNO and, for an accepted request, the monitor record. The store callback is the only
 * link to the host. It keeps the latest request map and accepts or refuses it by PCODE alone, so
 * the refusal in the second test depends on nothing else.
 */
package cn.com.quavovik.psbc.service.euro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;

/** Euro requests: own reference, the host, the Tuxedo answer and the monitor record. */
public class EuroChannelTest {

	@ClassRule
	public static WorkFolder tmp = new WorkFolder();

	static final int PORT = ServicePortManager.Euro_Send_Port;
	static Task task;
	/**
	 * The listener thread writes this field and the test thread reads it, so it is volatile. It
	 * holds only the latest request, so a test must read it right after its own send.
	 */
	static volatile Map<?, ?> stored;

	/** The host takes every request but PCODE 635099. */
	static final ICallback store = new ICallback() {
		public Object invoke(Object... args) {
			stored = (Map<?, ?>) args[0];
			// Returns FALSE only when PCODE is 635099. Every other PCODE, and a missing one, is
			// accepted.
			return Boolean.valueOf(!"635099".equals(stored.get("PCODE")));
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		task = SocketChannelPeer.start("euro", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.euroSendService(state, store);
			}
		}, PORT);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
	}

	@Test
	public void requestGetsItsReferenceGoesToTheHostAndIsMonitored() throws Exception {
		// An empty string back means the request was accepted.
		assertEquals("", SocketChannelPeer.send(PORT, "{\"PCODE\":\"635010\",\"SEQNO\":\"J26001\",\"CURRENCY\":\"978\"}"));
		String ownref = (String) stored.get("OWNREF");
		// The reference must be EO followed by exactly 14 digits. A failed match prints the
		// reference as the message.
		assertTrue(ownref, ownref.matches("EO\\d{14}"));
		String reply = SocketChannelPeer.tuxedoRequest("J26001");
		// The Tuxedo reply for this SEQNO must carry the same reference the host callback saw,
		// together with the code 000000.
		assertTrue(reply, reply.contains("OWNREF[0]=\"" + ownref + "\"") && reply.contains("RESPCODE[0]=\"000000\""));
		// The monitor record must carry this request's SEQNO as sendTranId and its PCODE as
		// sourceTrancode.
		assertTrue(SocketChannelPeer.monitored("", "\"sendTranId\":\"J26001\"", "\"sourceTrancode\":\"635010\""));
	}

	@Test
	public void refusedByTheHostIsAnswered999999() throws Exception {
		// PCODE 635099 makes store return FALSE, so the host refuses this request.
		SocketChannelPeer.send(PORT, "{\"PCODE\":\"635099\",\"SEQNO\":\"J26002\",\"CURRENCY\":\"978\"}");
		assertTrue(SocketChannelPeer.tuxedoRequest("J26002").contains("RESPCODE[0]=\"999999\""));
	}
}
