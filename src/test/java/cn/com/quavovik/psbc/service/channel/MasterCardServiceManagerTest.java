/*
 * Starts MasterCardServiceManager.service with a receive map and a send map, then checks both
 * directions. The receive map holds the `received` recorder. The send map points at a Front, a
 * monitored out folder, a backup folder and a short scan interval. The test drops a file into out
 * and waits for it to reach backup, then checks what the Front got. It then sends a frame to
 * MASTERCARD_RCV_PORT and checks the recorder.
 */
package cn.com.quavovik.psbc.service.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Condition;

/** MasterCard file exchange, started as the host starts MasterCardServiceManager.service. */
public class MasterCardServiceManagerTest {

	@ClassRule
	public static SocketChannelPeer.WorkFolder tmp = new SocketChannelPeer.WorkFolder();

	static SocketChannelPeer.Task task;
	static SocketChannelPeer.Calls received = new SocketChannelPeer.Calls(Boolean.TRUE);
	static SocketChannelPeer.Front front;
	static File out, backup;

	@BeforeClass
	public static void start() throws Exception {
		tmp.fileServer();
		out = tmp.newFolder("out");
		backup = tmp.newFolder("bak");
		// The Front answers every message it receives with this fixed JSON.
		front = new SocketChannelPeer.Front("{\"RESPCODE\":\"000000\"}");
		final Map<String, Object> rcvMap = new HashMap<String, Object>();
		rcvMap.put("MasterCardReceiveFileCallback", received);
		final Map<String, Object> sndMap = new HashMap<String, Object>();
		sndMap.put("MasterCardRemoteFrontAddress", front.address());
		sndMap.put("MasterCardSendMonitorPath", out.getPath());
		sndMap.put("MasterCardSendBackupPath", backup.getPath());
		// A small interval keeps the folder scan quick enough for `await` to see the backup.
		sndMap.put("MasterCardSendMonitorInterval", "100");
		task = SocketChannelPeer.start("mastercardFiles", new SocketChannelPeer.Entry() {
			public void run(IState state) throws Exception {
				MasterCardServiceManager.service(state, rcvMap, sndMap);
			}
		}, ServicePortManager.MASTERCARD_RCV_PORT);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
		front.down();
	}

	@Test
	public void sendsTheScannedFileAndHandsOnTheReceivedOne() throws Exception {
		FileUtils.writeStringToFile(new File(out, "MC202401020001"), "T112 body", "UTF-8");
		// Waiting for the backup copy gives the scanner time to finish before the Front's text is
		// read.
		SocketChannelPeer.await("the backup", new Condition() {
			public boolean holds() {
				return new File(backup, "MC202401020001").isFile();
			}
		});
		// The Front gets the file name immediately followed by the content, with no separator.
		assertEquals("MC202401020001T112 body", front.nextText());
		assertFalse(new File(out, "MC202401020001").exists());

		// The incoming frame has the same layout: a 14-character name, "IN202401020001", then the
		// body. The port is expected to answer with an empty string.
		assertEquals("", SocketChannelPeer.send(ServicePortManager.MASTERCARD_RCV_PORT, "IN202401020001" + "incoming"));
		// The hand-off can come after the reply, so the test waits for the first recorded call.
		received.await(1);
		assertEquals("IN202401020001", received.calls.get(0)[0]);
		// Argument 0 is the name and argument 1 the body, turned into a String by `text`.
		assertEquals("incoming", SocketChannelPeer.text(received.calls.get(0)[1]));
	}
}
