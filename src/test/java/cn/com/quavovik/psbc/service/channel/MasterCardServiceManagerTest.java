package cn.com.quavovik.psbc.service.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sss.common.model.IState;
import org.sss.common.model.IStream;

import cn.com.quavovik.psbc.service.PeerKit;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import standin.StandIn;

/** J50: MasterCard file exchange, started as the host starts MasterCardServiceManager.service. */
public class MasterCardServiceManagerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static SocketChannelPeer.Task task;
	static SocketChannelPeer.Calls received = new SocketChannelPeer.Calls(Boolean.TRUE);
	static PeerKit.Front front;
	static File out, backup;
	static String oldServer;

	@BeforeClass
	public static void start() throws Exception {
		StandIn.set("work.dir", tmp.getRoot().getPath());
		oldServer = PeerKit.setting("services.properties", "fileServerPath", tmp.newFolder("fileserver").getPath());
		out = tmp.newFolder("out");
		backup = tmp.newFolder("bak");
		front = new PeerKit.Front("{\"RESPCODE\":\"000000\"}", 1);
		final Map<String, Object> rcvMap = new HashMap<String, Object>();
		rcvMap.put("MasterCardReceiveFileCallback", received);
		final Map<String, Object> sndMap = new HashMap<String, Object>();
		sndMap.put("MasterCardRemoteFrontAddress", front.address());
		sndMap.put("MasterCardSendMonitorPath", out.getPath());
		sndMap.put("MasterCardSendBackupPath", backup.getPath());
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
		front.server.close();
		PeerKit.setting("services.properties", "fileServerPath", oldServer);
	}

	@Test
	public void sendsTheScannedFileAndHandsOnTheReceivedOne() throws Exception {
		FileUtils.writeStringToFile(new File(out, "MC202401020001"), "T112 body", "UTF-8");
		assertTrue(PeerKit.await(new Callable<Boolean>() {
			public Boolean call() {
				return new File(backup, "MC202401020001").isFile();
			}
		}));
		assertEquals("MC202401020001T112 body", front.received.get(0));
		assertFalse(new File(out, "MC202401020001").exists());

		Socket s = SocketChannelPeer.connect(ServicePortManager.MASTERCARD_RCV_PORT);
		SocketChannelPeer.write(s, String.format("%08d", 22 + 8) + "IN202401020001" + "incoming");
		assertEquals("", SocketChannelPeer.readToEnd(s));
		assertTrue(PeerKit.await(new Callable<Boolean>() {
			public Boolean call() {
				return received.calls.size() == 1;
			}
		}));
		assertEquals("IN202401020001", received.calls.get(0)[0]);
		assertEquals("incoming", new String(IOUtils.toByteArray(((IStream) received.calls.get(0)[1]).getInputStream())));
	}
}
