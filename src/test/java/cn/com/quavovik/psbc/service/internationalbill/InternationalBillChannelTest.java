/*
 * Starts the international-bill send service for the class, sends it counter requests as JSON, and
 * reads each SEQNO's reply over Tuxedo. A request reaches the store callback carrying the
 * reference that the ownref callback returns. A request in currency 156 is answered 999999 without
 * reaching store. A second test runs the MQ send service on its own task and reads the queue back.
 * That test waits for the sent callback before stopping the task, so the queue is read only after
 * the put.
 */
package cn.com.quavovik.psbc.service.internationalbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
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

/** International-bill counter requests and their MQ send. */
public class InternationalBillChannelTest {

	@ClassRule
	public static WorkFolder tmp = new WorkFolder();

	static final int PORT = ServicePortManager.internationalBill_Send_Port;
	/**
	 * store answers TRUE and ownref gives IB2024000001. Both keep their calls for the whole class.
	 */
	static final Calls store = new Calls(Boolean.TRUE), ownref = new Calls("IB2024000001");
	static Task task;

	@BeforeClass
	public static void start() throws Exception {
		task = SocketChannelPeer.start("ib", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.internationalBillSendService(state, store, ownref);
			}
		}, PORT);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void requestGoesToTheHostWithItsReferenceAndCnyIsRefused() throws Exception {
		// An empty string back means the request was accepted.
		assertEquals("", SocketChannelPeer.send(PORT, "{\"PCODE\":\"632010\",\"SEQNO\":\"J23001\",\"CURRENCY\":\"978\"}"));
		// The map given to store carries the reference from ownref under OWNREF.
		assertEquals("IB2024000001", ((Map<String, Object>) store.calls.get(0)[0]).get("OWNREF"));
		String reply = SocketChannelPeer.tuxedoRequest("J23001");
		assertTrue(reply, reply.contains("RESPCODE[0]=\"000000\""));

		SocketChannelPeer.send(PORT, "{\"PCODE\":\"632010\",\"SEQNO\":\"J23002\",\"CURRENCY\":\"156\"}");
		// Still one call, so the 156 request never reached the host.
		assertEquals(1, store.calls.size());
		assertTrue(SocketChannelPeer.tuxedoRequest("J23002").contains("RESPCODE[0]=\"999999\""));
	}

	@Test
	public void mqSendPutsTheFetchedFile() throws Exception {
		File file = tmp.newFile("ib-out.txt");
		FileUtils.writeStringToFile(file, "ib out", "UTF-8");
		// Builds the MQ settings under the SwtMQSend prefix with queue manager QM_IB and queue
		// SWT.OUT. The same pair is read back at the end.
		final Map<String, String> map = SocketChannelPeer.mq(new HashMap<String, String>(), "SwtMQSend", "QM_IB", "SWT.OUT");
		map.put("SwtMQSendReqService", "X");
		final Calls fetch = new Calls(null, file.getPath(), null);
		final Calls sent = new Calls(Boolean.TRUE);
		Task mq = SocketChannelPeer.start("ibmq", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.internationalBillMQSendService(state, map, fetch, sent);
			}
		}, 0);
		// Waits for the first sent call before stopping the task. Otherwise the queue could be
		// read before the file was put.
		sent.await(1);
		mq.stop();
		// sent receives the path, a true flag and the service's Chinese success message.
		assertEquals(Arrays.asList(file.getPath(), true, "成功发送文件"), Arrays.asList(sent.calls.get(0)));
		// The queue holds exactly one message, the file's content.
		assertEquals(Arrays.asList("ib out"), SocketChannelPeer.queue("QM_IB", "SWT.OUT"));
	}
}
