/*
 * Exercises the MQ-based services: the SWIFT file sender, the GHD receive-and-send pair, the
 * single and three-queue receivers, the on/off switch of the send services, and the monitor
 * records. Each test fills the shared settings map with a queue manager and queue per prefix, puts
 * messages on named queues, and starts a service in a peer task. It then waits on recording
 * callbacks and stops the task before checking what stayed on the queues. The Store callback
 * decides by its fixed answer whether the service takes a message or refuses it.
 */
package cn.com.quavovik.psbc.service.mq;

import static cn.com.quavovik.psbc.service.SocketChannelPeer.await;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.put;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.queue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.sss.common.impl.ServiceThread;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

import com.google.gson.Gson;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Condition;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;

/** MQ channels: SWIFT out, GHD receive and send, the generic receivers, monitoring records. */
public class MQChannelTest {

	/**
	 * A per-test rule, so each test gets a new folder and the files it writes don't outlast it.
	 */
	@Rule
	public WorkFolder tmp = new WorkFolder();

	/**
	 * Holds the host's settings by key. JUnit makes a new instance per test, so each test starts
	 * with an empty map.
	 */
	Map<String, String> map = new HashMap<String, String>();

	/** The host's MQ settings of a prefix: queue manager QM_<prefix>, queue <queue>. */
	void mq(String prefix, String queue) {
		// Only the queue manager name is built here, as "QM_" plus the prefix; e.g.
		// mq("SwtMQSend", "SWT.OUT") pairs QM_SwtMQSend with SWT.OUT.
		SocketChannelPeer.mq(map, prefix, "QM_" + prefix, queue);
	}

	/**
	 * Writes the text as UTF-8 into a new file in the test's folder and returns it, so its path
	 * can be handed to fetch callbacks.
	 */
	File file(String name, String text) throws Exception {
		File file = tmp.newFile(name);
		FileUtils.writeStringToFile(file, text, "UTF-8");
		return file;
	}

	/** Starts the SWIFT sender on the map's settings. */
	Task swo(final Calls fetch, final Calls sent) throws Exception {
		return SocketChannelPeer.start("swo", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.swoService(state, map, fetch, sent);
			}
		}, 0);
	}

	/** A receive callback that keeps the text of each message and answers the given answer. */
	static class Store implements ICallback {
		/**
		 * A copy-on-write list, because the service thread adds while the test thread reads the
		 * size inside await conditions.
		 */
		final List<String> texts = new CopyOnWriteArrayList<String>();
		final Boolean answer;

		Store(Boolean answer) {
			this.answer = answer;
		}

		public Object invoke(Object... args) {
			// Records each message as "<text>|<second argument>", e.g.
			// "fxq|接收FxqMQReceive系统上送报文文件", which the tests compare whole.
			texts.add(SocketChannelPeer.text(args[0]) + "|" + args[1]);
			return answer;
		}
	}

	@Test
	public void swoServicePutsEachFetchedFileOnTheQueue() throws Exception {
		mq("SwtMQSend", "SWT.OUT");
		map.put("SwtMQSendReqService", "Y");
		final String path = file("mt103.txt", "MT103 out").getPath();
		final String empty = file("empty.txt", "").getPath();
		// Fetch answers the two file paths in turn and then null. The empty file is there to be
		// reported as a failure.
		final Calls fetch = new Calls(path, empty, null);
		final Calls sent = new Calls(Boolean.TRUE);
		Task task = swo(fetch, sent);
		// Blocks until the sent callback has been called twice, once for each fetched file.
		sent.await(2);
		task.stop();
		// Each sent call carries the path, a success flag and a message. The empty file gets false
		// and a message ending in its path.
		assertArrayEquals(new Object[] { path, true, "成功发送文件" }, sent.calls.get(0));
		assertArrayEquals(new Object[] { empty, false, "发送文件失败,空文件" + empty }, sent.calls.get(1));
		// Only the non-empty file's text reached SWT.OUT.
		assertEquals(Arrays.asList("MT103 out"), queue("QM_SwtMQSend", "SWT.OUT"));
	}

	@Test
	public void gjhdServiceDrainsTheReceiveQueueAndSendsAFile() throws Exception {
		mq("GhdMQSend", "GHD.OUT");
		map.put("GhdMQSendReqService", "Y");
		// The receive queue is named only by this key; it lives under the same queue manager as
		// the send side, QM_GhdMQSend.
		map.put("GhdMQReceiveReqQueue", "GHD.IN");
		// The message is on GHD.IN before the service starts, so it is read during the first
		// drain.
		put("QM_GhdMQSend", "GHD.IN", "1.msg", "ghd in");
		final Store received = new Store(Boolean.TRUE);
		final Calls fetch = new Calls(file("ghd.txt", "ghd out").getPath(), null);
		final Calls sent = new Calls(Boolean.TRUE);
		Task task = SocketChannelPeer.start("ghd", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.gjhdService(state, map, received, fetch, sent);
			}
		}, 0);
		sent.await(1);
		task.stop();
		assertEquals(Arrays.asList("ghd in|接收GhdMQSend系统上送报文文件"), received.texts);
		// The received message was taken off GHD.IN, not just read.
		assertEquals(Collections.emptyList(), queue("QM_GhdMQSend", "GHD.IN"));
		assertEquals(Arrays.asList("ghd out"), queue("QM_GhdMQSend", "GHD.OUT"));
	}

	@Test
	public void receiversHandEveryMessageToTheHost() throws Exception {
		mq("FxqMQReceive", "FXQ.IN");
		mq("HxMQReceive", "HX.IN");
		// Hx1 and Hx2 get only a queue name; their queues are put under QM_HxMQReceive, the Hx
		// prefix's manager, as the puts below show.
		map.put("Hx1MQReceiveReqQueue", "HX1.IN");
		map.put("Hx2MQReceiveReqQueue", "HX2.IN");
		put("QM_FxqMQReceive", "FXQ.IN", "1.msg", "fxq");
		put("QM_HxMQReceive", "HX.IN", "1.msg", "hx");
		put("QM_HxMQReceive", "HX1.IN", "1.msg", "hx1");
		put("QM_HxMQReceive", "HX2.IN", "1.msg", "hx2");
		final Store fxq = new Store(Boolean.TRUE), hx = new Store(Boolean.TRUE);
		Task one = SocketChannelPeer.start("fxq", new Entry() {
			public void run(IState state) throws Exception {
				ReceiveMQService.service(state, "Fxq", map, fxq);
			}
		}, 0);
		Task three = SocketChannelPeer.start("hx", new Entry() {
			public void run(IState state) throws Exception {
				ReceiveExMQService.service(state, "Hx", "Hx1", "Hx2", map, hx);
			}
		}, 0);
		// Waits until the two receivers have handed on four messages in total: one from FXQ.IN and
		// three from the Hx queues.
		await("four messages", new Condition() {
			public boolean holds() {
				return fxq.texts.size() + hx.texts.size() == 4;
			}
		});
		one.stop();
		three.stop();
		assertEquals(Arrays.asList("fxq|接收FxqMQReceive系统上送报文文件"), fxq.texts);
		// All three Hx queues are reported under the HxMQReceive name, in the order HX, HX1, HX2.
		assertEquals(Arrays.asList("hx|接收HxMQReceive系统上送报文文件", "hx1|接收HxMQReceive系统上送报文文件",
				"hx2|接收HxMQReceive系统上送报文文件"), hx.texts);
		for (String queue : new String[] { "HX.IN", "HX1.IN", "HX2.IN" })
			assertEquals(Collections.emptyList(), queue("QM_HxMQReceive", queue));
	}

	@Test
	public void falseFromTheHostBacksTheGetAndThePutOut() throws Exception {
		mq("FxqMQReceive", "FXQ.IN");
		mq("SwtMQSend", "SWT.OUT");
		map.put("SwtMQSendReqService", "Y");
		put("QM_FxqMQReceive", "FXQ.IN", "1.msg", "kept");
		// Answers FALSE to every message, so the receive service must not keep any of them.
		final Store refused = new Store(Boolean.FALSE);
		final Calls fetch = new Calls(file("refused.txt", "not sent").getPath(), null);
		// The sent callback also answers FALSE, refusing the one fetched file after it has been
		// put.
		final Calls sent = new Calls(Boolean.FALSE);
		Task get = SocketChannelPeer.start("fxq", new Entry() {
			public void run(IState state) throws Exception {
				ReceiveMQService.service(state, "Fxq", map, refused);
			}
		}, 0);
		Task put = swo(fetch, sent);
		await("refusals", new Condition() {
			public boolean holds() {
				// At least two offers of the message means it went back to the queue after the
				// first refusal and was read again.
				return refused.texts.size() >= 2 && sent.calls.size() == 1;
			}
		});
		get.stop();
		put.stop();
		// the refused message came back and was offered again; the refused put never showed
		assertEquals("kept|接收FxqMQReceive系统上送报文文件", refused.texts.get(1));
		assertEquals(Arrays.asList("kept"), queue("QM_FxqMQReceive", "FXQ.IN"));
		// Nothing is left on SWT.OUT, so the put was backed out after the callback's FALSE.
		assertEquals(Collections.emptyList(), queue("QM_SwtMQSend", "SWT.OUT"));
	}

	/**
	 * The timeout fails the test if any of these calls blocks instead of returning at once.
	 */
	@Test(timeout = 10000)
	public void closedSwitchStartsNothing() throws Exception {
		mq("SwtMQSend", "SWT.OUT");
		mq("GhdMQSend", "GHD.OUT");
		// The SWIFT switch is "N". No switch key is set for the other three services at all, so
		// the test covers both a closed switch and a missing one.
		map.put("SwtMQSendReqService", "N");
		Calls fetch = new Calls("never");
		ServiceThread state = new ServiceThread(null, null, null, "closed", 0, 100);
		ServiceManager.swoService(state, map, fetch, fetch);
		ServiceManager.gjhdService(state, map, fetch, fetch, fetch);
		ServiceManager.bankPostalMQSendService(state, map, fetch, fetch);
		ServiceManager.internationalBillMQSendService(state, map, fetch, fetch);
		// None of the four services asked fetch for anything, so none of them started work.
		assertTrue(fetch.calls.isEmpty());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void monitorRecordsGoToTheMonitorQueue() throws Exception {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("PCODE", "631090");
		request.put("SEQNO", "000123");
		request.put("RECEIPTNO", "R9");
		request.put("FILLER1.0", "MON1");
		// The four times are chosen so that the test expects 500 for both itTimes and chTime in
		// the record.
		SendMessageToMonitorMQ.invokeSendRTMessage(request, new Date(0), new Date(1000), new Date(200), new Date(700),
				"000000", "99700010000", "99306000000");
		SendMessageToMonitorMQ.invokeSendFile(new Date(0), new Date(5), "MIO", "接收", "99350000000", "false", "a.txt", "/in/");
		SendMessageToMonitorMQ.invokeSendRouteMessage("WU", "127.0.0.1", "17201", "0");

		// All three calls put their record on MONITOR_QU under MONITOR_QM, in call order.
		List<String> records = queue("MONITOR_QM", "MONITOR_QU");
		assertEquals(3, records.size());
		// Each record is a two-character type followed by JSON: "00" for the invokeSendRTMessage
		// record, "02" for the file record and "03" for the route record.
		assertEquals("00", records.get(0).substring(0, 2));
		Map<String, Object> rt = new Gson().fromJson(records.get(0).substring(2), Map.class);
		assertEquals(500.0, rt.get("itTimes"));
		assertEquals(500.0, rt.get("chTime"));
		// FILLER1.0 becomes monitorId, RECEIPTNO becomes orderId and SEQNO becomes sendTranId.
		assertEquals("MON1", rt.get("monitorId"));
		assertEquals("R9", rt.get("orderId"));
		assertEquals("000123", rt.get("sendTranId"));
		Map<String, Object> file = new Gson().fromJson(records.get(1).substring(2), Map.class);
		assertEquals("02", records.get(1).substring(0, 2));
		assertEquals("1", file.get("downFlag"));
		assertEquals("03", records.get(2).substring(0, 2));

		File got = tmp.newFile("got.txt");
		// With false, recv writes the head record to the file but leaves it on the queue, so the
		// count stays at 3.
		SendMessageToMonitorMQ.recv(got.getPath(), false);
		assertEquals(records.get(0), FileUtils.readFileToString(got, "UTF-8"));
		assertEquals(3, queue("MONITOR_QM", "MONITOR_QU").size());
		// With true, the head record is taken off, leaving 2.
		SendMessageToMonitorMQ.recv(got.getPath(), true);
		assertEquals(2, queue("MONITOR_QM", "MONITOR_QU").size());
	}
}
