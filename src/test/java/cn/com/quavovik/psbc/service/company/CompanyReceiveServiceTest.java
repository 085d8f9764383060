/*
 * Runs the company receive service on Company_Receive_Port with two recorders, one for 200001
 * notices and one for queries, and exchanges JSON with it in six-digit frames. A 200001 notice
 * reaches the notices callback with trimmed fields and is answered 000000 with FILE_NAME and an
 * empty MAC. The same notice sent again, and text that is not JSON, are answered 999999.
 */
package cn.com.quavovik.psbc.service.company;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;

/** Company / UnionPay notices: JSON frames on the port, 200001 to the host's callback. */
public class CompanyReceiveServiceTest {

	@Test
	public void answersNoticesQueriesAndBadJson() throws Exception {
		// The recorder is built with TRUE then FALSE, and the second time the notice is sent its
		// answer is 999999 even though the callback is reached again.
		final Calls notices = new Calls(Boolean.TRUE, Boolean.FALSE);
		final Calls sel = new Calls(Boolean.TRUE);
		Task task = SocketChannelPeer.start("cp", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.companyService(state, notices, sel);
			}
		}, ServicePortManager.Company_Receive_Port);
		try {
			String notice = "{\"PCODE\":\"200001\",\"SEQNO\":\" 0001 \",\"SENDINST\":\"UPAY\",\"CLEARDATE\":\"20130129\","
					+ "\"FILE_NAME\":\"f.txt\",\"ALL_RESULT_NUM\":\"3\"}";
			Map<?, ?> reply = send(notice);
			assertEquals("000000", reply.get("RESPCODE"));
			assertEquals("f.txt", reply.get("FILE_NAME"));
			assertEquals("", reply.get("MAC"));
			// SEQNO " 0001 " reaches the callback trimmed to 0001, followed by SENDINST,
			// CLEARDATE, FILE_NAME and ALL_RESULT_NUM.
			assertEquals(Arrays.asList("0001", "UPAY", "20130129", "f.txt", "3"), Arrays.asList(notices.calls.get(0)));
			assertEquals("999999", send(notice).get("RESPCODE"));

			// 900001 is answered 000000 without a call to either recorder, as the counts at the
			// end show.
			assertEquals("000000", send("{\"PCODE\":\"900001\",\"SEQNO\":\"2\"}").get("RESPCODE"));
			// a request that is no JSON still gets an error reply
			assertEquals("999999", send("{not json").get("RESPCODE"));
			assertEquals(2, notices.calls.size());
			assertEquals(0, sel.calls.size());
		} finally {
			task.stop();
		}
	}

	/**
	 * Frames the JSON with a six-digit header (6, true) and parses the framed answer back into a
	 * map.
	 */
	private Map<?, ?> send(String json) throws Exception {
		return SocketChannelPeer.json(SocketChannelPeer.exchange(ServicePortManager.Company_Receive_Port, json, 6, true));
	}
}
