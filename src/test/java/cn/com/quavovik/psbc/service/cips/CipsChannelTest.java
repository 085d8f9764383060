/*
 * Starts the send service on CIPS_SND_PORT through SocketChannelPeer, with a Calls recorder as the
 * host callback, then sends one request. It checks three things: the socket gives back an empty
 * string, the answer fetched by SEQNO carries RESPCODE 999999, and the recorder holds no call.
 */
package cn.com.quavovik.psbc.service.cips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;

/** CIPS counter requests: the channel is closed, every request is answered 999999. */
public class CipsChannelTest {

	@Rule
	public WorkFolder tmp = new WorkFolder();

	@Test
	public void everyRequestIsAnsweredNotOpenWithoutTheHost() throws Exception {
		final Calls store = new Calls(Boolean.TRUE);
		Task task = SocketChannelPeer.start("cips", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.cipsSendService(state, store);
			}
		}, ServicePortManager.CIPS_SND_PORT);
		try {
			String json = "{\"PCODE\":\"628550\",\"SEQNO\":\"J29001\"}";
			// send yields an empty string, so the answer is fetched separately by its SEQNO,
			// J29001.
			assertEquals("", SocketChannelPeer.send(ServicePortManager.CIPS_SND_PORT, json));
			String reply = SocketChannelPeer.tuxedoRequest("J29001");
			assertTrue(reply, reply.contains("RESPCODE[0]=\"999999\", RESPINFO[0]=\"CIPS业务暂未开通\""));
			// An empty recorder shows that the request never reached the host callback.
			assertTrue(store.calls.isEmpty());
		} finally {
			// Stopping the task in finally frees the port even when an assertion fails.
			task.stop();
		}
	}
}
