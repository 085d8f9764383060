/*
 * Starts the MasterCard service once for the class and talks framed JSON over one socket. It is
 * given clearing date 20240102, the store, sequence and stateUpdate callbacks, and configured
 * Tuxedo replies. For 652001 the request goes to the Tuxedo service named in interface.properties.
 * The reply gets SEQNO, trace number, clear date and MAC, and a second frame on the same socket
 * goes to stateUpdate. For 652003 nothing is answered and the request is only stored.
 */
package cn.com.quavovik.psbc.service.mastercard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;

/** The MasterCard forwarder on MASTERCARD_PORT, started as the host starts ServiceManager.mastercardService. */
public class MastercardServiceTest {

	@ClassRule
	public static SocketChannelPeer.WorkFolder tmp = new SocketChannelPeer.WorkFolder();

	static SocketChannelPeer.Task task;
	/**
	 * store keeps every call for the class, so the second test counts from a snapshot.
	 */
	static SocketChannelPeer.Calls store = new SocketChannelPeer.Calls(Boolean.TRUE);
	/**
	 * The service splits this value. The first 17 characters, 20240102000000012, become SEQNO, and
	 * the remaining 14, 00000000000999, become STD_SYS_TRACE_NO.
	 */
	static SocketChannelPeer.Calls sequence = new SocketChannelPeer.Calls("2024010200000001200000000000999");
	static SocketChannelPeer.Calls stateUpdate = new SocketChannelPeer.Calls(Boolean.TRUE);

	@BeforeClass
	public static void start() throws Exception {
		tmp.set("csp.key.99306000000", "mastercard-test-key");
		// Tuxedo answers are set per service name. interface.properties routes 652001 to
		// MCARD652001.
		tmp.set("tuxedo.MCARD652003.RESPCODE", "000000");
		tmp.set("tuxedo.MCARD652001.RESPCODE", "000000");
		tmp.set("tuxedo.MCARD652001.RESPINFO", "booked");
		tmp.setting("interface.properties", "AsynchronousFunctionName652001", "MCARD652001");
		task = SocketChannelPeer.start("mastercard", new SocketChannelPeer.Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.mastercardService(state, "20240102", store, sequence, stateUpdate);
			}
		}, ServicePortManager.MASTERCARD_PORT);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void forwardsToTuxedoAnswersStoresAndTakesTheStateFrame() throws Exception {
		Socket s = SocketChannelPeer.connect(ServicePortManager.MASTERCARD_PORT);
		// The request wraps its fields in a GJ object.
		SocketChannelPeer.writeFrame(s.getOutputStream(), "{\"GJ\":{\"PCODE\":\"652001\",\"AMOUNT\":12.5}}".getBytes());
		Map<String, Object> reply = SocketChannelPeer.json(new String(SocketChannelPeer.readFrame(s.getInputStream())));
		Map<String, Object> gj = (Map<String, Object>) reply.get("GJ");
		assertEquals("000000", gj.get("RESPCODE"));
		assertEquals("booked", gj.get("RESPINFO"));
		assertEquals("20240102000000012", gj.get("SEQNO"));
		assertEquals("00000000000999", gj.get("STD_SYS_TRACE_NO"));
		assertEquals("20240102", gj.get("CLEARDATE"));
		// The MAC is checked only for its length of 16.
		assertEquals(16, gj.get("MAC").toString().length());

		// A second frame on the same socket is taken as the state frame.
		SocketChannelPeer.writeFrame(s.getOutputStream(), "{\"RESPCODE\":\"000000\"}".getBytes());
		// stateUpdate runs on the listener thread, so the test waits for its first call before
		// reading it.
		stateUpdate.await(1);
		s.close();
		// stateUpdate gets the state frame as a map and the SEQNO of the booked request.
		assertEquals("20240102000000012", stateUpdate.calls.get(0)[1]);
		assertEquals("000000", ((Map<String, Object>) stateUpdate.calls.get(0)[0]).get("RESPCODE"));
		Object[] stored = store.calls.get(store.calls.size() - 1);
		assertEquals("booked", ((Map<String, Map<String, Object>>) stored[0]).get("GJ").get("RESPINFO"));
		// The second stored argument is the reply text, which carries the Tuxedo RESPINFO.
		assertTrue(SocketChannelPeer.text(stored[1]).contains("\"booked\""));
		assertTrue(SocketChannelPeer.records("tuxedo").contains("tpcall MCARD652001 flags=0 request {PCODE[0]=\"652001\""));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pcode652003IsOnlyStored() throws Exception {
		// store is shared, and test order is not fixed, so this test counts from here.
		final int before = store.calls.size();
		Socket s = SocketChannelPeer.connect(ServicePortManager.MASTERCARD_PORT);
		SocketChannelPeer.writeFrame(s.getOutputStream(), "{\"GJ\":{\"PCODE\":\"652003\"}}".getBytes());
		// The service sends nothing back and closes the socket.
		assertEquals("", SocketChannelPeer.readToEnd(s));
		// The store call may come after the close, so the test waits for it.
		store.await(before + 1);
		assertEquals("000000", ((Map<String, Map<String, Object>>) store.calls.get(before)[0]).get("GJ").get("RESPCODE"));
	}
}
