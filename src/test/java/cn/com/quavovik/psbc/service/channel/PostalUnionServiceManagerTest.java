/*
 * Starts PostalUnionServiceManager.service on PostalUnion_Send_Port and service2 on
 * PostalUnion_Receive_Port, both with one shared paramMap. The counter tests send JSON requests
 * and then check the `counter` recorder and the "tuxedo" records for the reply line with that
 * SEQNO. The file test has three steps. It checks the outgoing file reaching the Front, posts a
 * Resord file on the receive port, and drops a Monord file into the monitored folder. It then
 * checks the maps handed to `messages` and where the files end up.
 */
package cn.com.quavovik.psbc.service.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Condition;

/** PostalUnion counter requests and file exchange, started as the host starts PostalUnionServiceManager.service and service2. */
public class PostalUnionServiceManagerTest {

	@ClassRule
	public static SocketChannelPeer.WorkFolder tmp = new SocketChannelPeer.WorkFolder();

	static SocketChannelPeer.Task counterTask, fileTask;
	static SocketChannelPeer.Calls counter = new SocketChannelPeer.Calls(Boolean.TRUE);
	static SocketChannelPeer.Calls fetch;
	static SocketChannelPeer.Calls sendState = new SocketChannelPeer.Calls(Boolean.TRUE);
	static SocketChannelPeer.Calls messages = new SocketChannelPeer.Calls(Boolean.TRUE);
	static SocketChannelPeer.Front front;
	static File in, backup, outgoing;

	@BeforeClass
	public static void start() throws Exception {
		// Settings are put in before either service starts.
		tmp.set("csp.key.99306000000", "postalunion-test-key");
		tmp.set("tuxedo.ASYNCREPLY.NOTEINFO", "delivered");
		tmp.fileServer();
		in = tmp.newFolder("in");
		backup = tmp.newFolder("bak");
		// The only file offered for sending; `fetch` is built with its path, and the Front is
		// later expected to receive it under its name.
		outgoing = new File(tmp.newFolder("send"), "Monord_001.xml");
		FileUtils.writeStringToFile(outgoing, "<Monord IFSVersion=\"3.13.000\"/>", "UTF-8");
		front = new SocketChannelPeer.Front("{\"RESPCODE\":\"000000\",\"RESPINFO\":\"ok\"}");
		fetch = new SocketChannelPeer.Calls(outgoing.getPath(), null);

		final Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("PostalUnionSendServiceCallback", counter);
		paramMap.put("PostalUnionSocketSendServiceFetchCallback", fetch);
		paramMap.put("PostalUnionSocketSendServiceStateCallback", sendState);
		paramMap.put("PostalUnionRemoteFrontAddress", front.address());
		paramMap.put("PostalUnionMessageHandleServiceCallback", messages);
		paramMap.put("PostalUnionMessageHandleServiceMonitorPath", in.getPath());
		paramMap.put("PostalUnionMessageHandleServiceBackupPath", backup.getPath());
		paramMap.put("PostalUnionMessageHandleServiceMonitorInterval", "100");
		final Map<String, String> parasMap = new HashMap<String, String>();
		// The receive folder is also the handler's monitored folder, so a file posted on the
		// receive port is picked up and resolved like a dropped file.
		parasMap.put("PostalUnionReceiveDir", in.getPath());
		counterTask = SocketChannelPeer.start("postalUnion", new SocketChannelPeer.Entry() {
			public void run(IState state) throws Exception {
				PostalUnionServiceManager.service(state, paramMap);
			}
		}, ServicePortManager.PostalUnion_Send_Port);
		fileTask = SocketChannelPeer.start("postalUnionFiles", new SocketChannelPeer.Entry() {
			public void run(IState state) throws Exception {
				PostalUnionServiceManager.service2(state, paramMap, parasMap);
			}
		}, ServicePortManager.PostalUnion_Receive_Port);
	}

	@AfterClass
	public static void stop() throws Exception {
		counterTask.stop();
		fileTask.stop();
		front.down();
	}

	private static String request(String currency, String seqno) throws Exception {
		// Every request uses PCODE 611001, AMOUNT 100.0 and the same RETRIEVALREFNBR; only
		// CURRENCY and SEQNO vary.
		return SocketChannelPeer.send(ServicePortManager.PostalUnion_Send_Port, "{\"PCODE\":\"611001\",\"CURRENCY\":\"" + currency
				+ "\",\"AMOUNT\":100.0,\"SEQNO\":\"" + seqno + "\",\"RETRIEVALREFNBR\":\"99700010000\"}");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void counterRequestIsStoredAndAnsweredThroughTuxedo() throws Exception {
		// The counter port answers with an empty string; the real answer is expected in the
		// "tuxedo" records.
		assertEquals("", request("840", "PU1"));
		// The last call is read because the recorder is shared with the refusal test.
		Map<String, Object> stored = (Map<String, Object>) counter.calls.get(counter.calls.size() - 1)[0];
		assertEquals("PU1", stored.get("SEQNO"));
		assertTrue(stored.get("OWNREF").toString().startsWith("J20A00010001ORN"));
		String tuxedo = SocketChannelPeer.records("tuxedo");
		// (?s) lets .* cross lines, while [^\n]* keeps SEQNO and RESPCODE on one record line, so
		// the 000000 must belong to PU1's reply and not to some other request's.
		assertTrue(tuxedo, tuxedo.matches("(?s).*tpcall ASYNCREPLY flags=0 request \\{[^\\n]*SEQNO\\[0\\]=\"PU1\"[^\\n]*RESPCODE\\[0\\]=\"000000\".*"));
	}

	@Test
	public void cnyRequestIsRefused() throws Exception {
		int before = counter.calls.size();
		// Currency 156 must store nothing, and its reply line carries 999999.
		request("156", "PU2");
		assertEquals(before, counter.calls.size());
		String tuxedo = SocketChannelPeer.records("tuxedo");
		assertTrue(tuxedo, tuxedo.matches("(?s).*tpcall ASYNCREPLY flags=0 request \\{[^\\n]*SEQNO\\[0\\]=\"PU2\"[^\\n]*RESPCODE\\[0\\]=\"999999\".*"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void filesAreSentReceivedAndResolved() throws Exception {
		sendState.await(1);
		// The send service reports once, with TRUE as its first argument.
		assertEquals(Boolean.TRUE, sendState.calls.get(0)[0]);
		assertTrue(front.nextText().contains("\"FileName\":\"Monord_001.xml\""));

		// The expected FileUTCDT value joins Y, M and D, then a space, then T: 2024/01/02 and
		// 10:00 give "20240102 10:00".
		String resord = "<Resord IFSVersion=\"3.13.000\"><FileUTCDT Y=\"2024\" M=\"01\" D=\"02\" T=\"10:00\"/>"
				+ "<ListDetails OriginID=\"DST0001\" ListID=\"L1\"/><Order No=\"N1\" LocalNo=\"R1\"><Event StateCd=\"PAID\"/></Order></Resord>";
		assertEquals("00000014000000", SocketChannelPeer.send(ServicePortManager.PostalUnion_Receive_Port,
				"{\"FileName\":\"Resord_001.xml\",\"FileData\":\"" + resord.replace("\"", "\\\"") + "\"}"));
		// Resolved files go under a folder named by the current month, for example
		// bak/202401/Resord_001.xml in January 2024; the file-server copy at that path is checked
		// as well.
		final File moved = new File(backup, new SimpleDateFormat("yyyyMM").format(new Date()) + "/Resord_001.xml");
		SocketChannelPeer.await("the resolved file", new Condition() {
			public boolean holds() {
				return moved.isFile() && FileImp.fsExists(moved.getPath());
			}
		});
		// Call 0 is the Resord, because the Monord file is written only after this point.
		Map<String, Object> map = (Map<String, Object>) messages.calls.get(0)[0];
		assertEquals("20240102 10:00", ((Map<String, String>) map.get("IFSCommonMap")).get("FileUTCDT"));
		assertEquals(1, map.get("IFSOrderListSize"));
		assertEquals("PAID", ((List<Map<String, String>>) map.get("IFSOrderList")).get(0).get("Order_Event.StateCd"));

		// Written straight into the monitored folder rather than sent on the port. Attributes are
		// expected as element.attribute keys such as Clearing.TotalAmount, and order attributes as
		// Order_No.
		FileUtils.writeStringToFile(new File(in, "Monord_002.xml"), "<Monord IFSVersion=\"3.13.000\"><Clearing TotalAmount=\"1234.50\" "
				+ "TransferredCurrCd=\"USD\"/><Order No=\"J20A1\"/><Order No=\"J20A2\"/></Monord>", "UTF-8");
		messages.await(2);
		map = (Map<String, Object>) messages.calls.get(1)[0];
		assertEquals("1234.50", ((Map<String, String>) map.get("IFSCommonMap")).get("Clearing.TotalAmount"));
		assertEquals(2, map.get("IFSOrderListSize"));
		assertEquals("J20A2", ((List<Map<String, String>>) map.get("IFSOrderList")).get(1).get("Order_No"));
		// The resolved Resord no longer remains in the monitored folder.
		assertFalse(new File(in, "Resord_001.xml").exists());
	}
}
