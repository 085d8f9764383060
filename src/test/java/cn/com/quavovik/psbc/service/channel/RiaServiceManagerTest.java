/*
 * Starts RiaServiceManager.service on Ria_Send_Port and service2 on Ria_Receive_Port, both with
 * one shared paramMap. Files posted on the receive port are written to the monitored folder and
 * resolved there. Each resolved file is handed to the `messages` recorder as a map tagged with a
 * Type. For an order import, the list of fields `messages` is built with comes back as an
 * acknowledgement, which is sent to the Front and moved to ackBackup. Types missing from
 * RiaProcessType are put in the unprocessed folder or in a nested backup folder. Teardown expects
 * the acknowledgement sender thread to end once the tasks stop.
 */
package cn.com.quavovik.psbc.service.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.sss.common.model.IState;

import com.google.gson.Gson;

import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Condition;
import cn.com.quavovik.psbc.service.ria.RiaScanFileSendService;

/** Ria counter requests and file exchange, started as the host starts RiaServiceManager.service and service2. */
public class RiaServiceManagerTest {

	@ClassRule
	public static SocketChannelPeer.WorkFolder tmp = new SocketChannelPeer.WorkFolder();

	/**
	 * One order with OrderNo SC1; the acknowledgement fields in `start` use the same SCOrderNo and
	 * PIN.
	 */
	static final String ORDER_IMPORT = "<?xml version=\"1.0\" encoding=\"GBK\"?><FromRIA><Order><SendingCorrespID>SC</SendingCorrespID>"
			+ "<OrderNo>SC1</OrderNo><PIN>P1</PIN><PayingCorrespSeqID>1</PayingCorrespSeqID><SalesDate>20240102</SalesDate>"
			+ "<SalesTime>1010</SalesTime><CountryFrom>US</CountryFrom><CountryTo>CN</CountryTo><CorrespLocID>L</CorrespLocID>"
			+ "<SendingCorrespBranchCode>B</SendingCorrespBranchCode><BeneQuestion/><BeneAnswer/><PmtInstruction/><PromoCode/>"
			+ "<PromoCodeType/></Order></FromRIA>";

	static SocketChannelPeer.Task counterTask, fileTask;
	static SocketChannelPeer.Calls counter = new SocketChannelPeer.Calls(Boolean.TRUE);
	static SocketChannelPeer.Calls messages;
	static SocketChannelPeer.Front front;
	static File in, unprocessed, backup, ack, ackBackup;

	@BeforeClass
	public static void start() throws Exception {
		tmp.set("csp.key.99306000000", "ria-test-key");
		tmp.set("tuxedo.ASYNCREPLY.NOTEINFO", "delivered");
		tmp.fileServer();
		in = tmp.newFolder("in");
		unprocessed = tmp.newFolder("unprocessed");
		backup = tmp.newFolder("bak");
		ack = tmp.newFolder("ack");
		ackBackup = tmp.newFolder("ackbak");
		front = new SocketChannelPeer.Front("{\"RESPCODE\":\"000000\"}");
		// A LinkedHashMap keeps the fields in the order listed; each "name=value" pair is split on
		// "=".
		Map<String, String> ackMap = new LinkedHashMap<String, String>();
		for (String field : new String[] { "SCOrderNo=SC1", "PCOrderNo=PC1", "SpecialPIN=P1", "ProcessDate=20240102",
				"ProcessTime=101010", "NotificationCode=1000", "NotificationDesc=Accepted" })
			ackMap.put(field.split("=")[0], field.split("=")[1]);
		// The recorder is built with a one-element list holding the acknowledgement fields, and
		// the acknowledgement sent to the Front is expected to contain SCOrderNo SC1 from them.
		messages = new SocketChannelPeer.Calls(Arrays.asList(ackMap));

		final Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("RiaSendServiceCallback", counter);
		paramMap.put("RiaMessageHandleServiceCallback", messages);
		// PC01 appears in the acknowledgement file name, as in Ack_OrderImport_PC01_….
		paramMap.put("RiaPayingCorrespID", "PC01");
		paramMap.put("RiaMessageHandleServiceMonitorPath", in.getPath());
		paramMap.put("RiaMessageHandleServiceBackupPath", backup.getPath());
		paramMap.put("RiaMessageHandleServiceAckPath", ack.getPath());
		paramMap.put("RiaMessageHandleServiceMonitorInterval", "100");
		paramMap.put("RiaMessageHandleServiceAckBackupPath", ackBackup.getPath());
		paramMap.put("RiaReceiveAckInterval", "1000");
		paramMap.put("RiaRemoteFrontAddress", front.address());
		final Map<String, String> parasMap = new HashMap<String, String>();
		parasMap.put("RiaReceiveDir", in.getPath());
		// Only these five types are resolved; the test's Weird and Other files are not in the
		// list.
		parasMap.put("RiaProcessType", "OrderImport,CancellationRequests,Ack_OrderStatus,Ack_NoticesFromPC,DailyTransRpt");
		parasMap.put("RiaReceiveUnProcessDir", unprocessed.getPath());
		counterTask = SocketChannelPeer.start("ria", new SocketChannelPeer.Entry() {
			public void run(IState state) throws Exception {
				RiaServiceManager.service(state, paramMap);
			}
		}, ServicePortManager.Ria_Send_Port);
		fileTask = SocketChannelPeer.start("riaFiles", new SocketChannelPeer.Entry() {
			public void run(IState state) throws Exception {
				RiaServiceManager.service2(state, paramMap, parasMap);
			}
		}, ServicePortManager.Ria_Receive_Port);
	}

	@AfterClass
	public static void stop() throws Exception {
		counterTask.stop();
		fileTask.stop();
		front.down();
		// The acknowledgement sender ends with its task.
		Thread sender = RiaScanFileSendService.getInstance(null, null, null, 0, null);
		// Waits up to 10 seconds; a thread still alive after that fails the class.
		sender.join(10000);
		assertFalse(sender.isAlive());
	}

	/** The first map of the given Type that the resolvers handed to the host. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> message(String type) {
		// Scans the recorded calls in order and returns the first match, or null, so `await` can
		// poll it until a resolver has run.
		for (Object[] call : messages.calls)
			if (type.equals(((Map<String, Object>) call[0]).get("Type")))
				return (Map<String, Object>) call[0];
		return null;
	}

	/**
	 * Gson escapes quotes and control characters in the data; the other tests' hand-built JSON
	 * does not.
	 */
	private static String file(String name, String data) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("FileName", name);
		map.put("FileData", data);
		return new Gson().toJson(map);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void counterRequestIsStoredAndAnsweredThroughTuxedo() throws Exception {
		assertEquals("", SocketChannelPeer.send(ServicePortManager.Ria_Send_Port,
				"{\"PCODE\":\"613001\",\"CURRENCY\":\"840\",\"AMOUNT\":10.0,\"SEQNO\":\"R1\",\"RETRIEVALREFNBR\":\"99700010000\"}"));
		// Index 0 is safe because only this test sends on the counter port.
		assertEquals("R1", ((Map<String, Object>) counter.calls.get(0)[0]).get("SEQNO"));
		String tuxedo = SocketChannelPeer.records("tuxedo");
		assertTrue(tuxedo, tuxedo.matches("(?s).*tpcall ASYNCREPLY flags=0 request \\{[^\\n]*SEQNO\\[0\\]=\"R1\"[^\\n]*RESPCODE\\[0\\]=\"000000\".*"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void orderImportIsReceivedResolvedAndAcknowledged() throws Exception {
		assertEquals("00000014000000", SocketChannelPeer.send(ServicePortManager.Ria_Receive_Port, file("OrderImport_20240102.xml", ORDER_IMPORT)));
		SocketChannelPeer.await("the acknowledgement", new Condition() {
			public boolean holds() {
				// Only the order import produces an acknowledgement, so exactly one file is
				// expected in ackBackup.
				return ackBackup.list().length == 1;
			}
		});
		String ackName = ackBackup.list()[0];
		// Example of a matching name: Ack_OrderImport_PC01_12345678_123456.xml, that is, eight
		// digits, then six digits.
		assertTrue(ackName, ackName.matches("Ack_OrderImport_PC01_\\d{8}_\\d{6}\\.xml"));
		// The Front gets the acknowledgement as JSON holding the same FileName and the XML as
		// FileData, which also names the source file.
		Map<String, String> sent = new Gson().fromJson(front.nextText(), Map.class);
		assertEquals(ackName, sent.get("FileName"));
		assertTrue(sent.get("FileData").contains("<SCOrderNo>SC1</SCOrderNo>"));
		assertTrue(sent.get("FileData").contains("<SourceFileName>OrderImport_20240102.xml</SourceFileName>"));

		Map<String, Object> map = message("O");
		assertEquals("SC1", ((List<Map<String, String>>) map.get("OrderList")).get(0).get("OrderNo"));
		// The source file is kept under bak/<yyyyMM>.
		assertTrue(new File(backup, new SimpleDateFormat("yyyyMM").format(new Date()) + "/OrderImport_20240102.xml").isFile());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void dailyReportOfADayWithoutTransactionsIsHandedOn() throws Exception {
		assertEquals("00000014000000", SocketChannelPeer.send(ServicePortManager.Ria_Receive_Port,
				file("DailyTransRpt_20240102.xml", "<DailyTransRpt><ReportDate>20240102</ReportDate></DailyTransRpt>")));
		SocketChannelPeer.await("the daily report", new Condition() {
			public boolean holds() {
				return message("DR") != null;
			}
		});
		assertEquals("20240102", message("DR").get("ReportDate"));
		// A report holding only ReportDate still yields a "DR" map, with an empty OrderMap.
		assertTrue(((Map<String, Object>) message("DR").get("OrderMap")).isEmpty());
	}

	@Test
	public void unknownFileTypesAreSetAside() throws Exception {
		assertEquals("00000014000000", SocketChannelPeer.send(ServicePortManager.Ria_Receive_Port, file("Weird_20240102.xml", "<x/>")));
		// Checked right after the reply, without waiting, so the file is expected in unprocessed
		// once the port has answered.
		assertTrue(new File(unprocessed, "Weird_20240102.xml").isFile());

		File dropped = new File(in, "Other_20240102.xml");
		FileUtils.writeStringToFile(dropped, "<x/>", "UTF-8");
		// The dropped file is uploaded to the file server too, so the check below can see that the
		// server copy under its old path is removed.
		assertTrue(FileImp.fsUpload(dropped.getPath()));
		// A dropped file of an unlisted type goes one level deeper than resolved files:
		// bak/backup/<yyyyMM>.
		final File aside = new File(backup, "backup/" + new SimpleDateFormat("yyyyMM").format(new Date()) + "/Other_20240102.xml");
		SocketChannelPeer.await("the file set aside", new Condition() {
			public boolean holds() {
				return aside.isFile() && FileImp.fsExists(aside.getPath());
			}
		});
		assertFalse(FileImp.fsExists(dropped.getPath()));
		// The unlisted file must never reach the message callback.
		for (Object[] call : messages.calls)
			assertFalse(call[0].toString().contains("Other"));
	}
}
