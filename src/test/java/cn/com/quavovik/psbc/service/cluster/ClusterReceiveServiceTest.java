/*
 * Starts the cluster receive service on CLUSTER_SERVER_PORT once for the class and sends requests
 * with ClusterConfig's server and client senders, reading ReturnCode and ReturnDesc from each
 * reply. X00001 is passed on as a DCC_SYSSIGN call whose recorded fields are checked, and
 * EFTPUPLOAD copies a file onto the eftp folder. WU0001 and MG0000 change the static WU and MG
 * host lists, while a bad address or an unknown code gives FALSE. Tests that change shared
 * settings or host lists put them back in finally blocks.
 */
package cn.com.quavovik.psbc.service.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;
import cn.com.quavovik.psbc.service.remote.ServiceHostAddressList;
import cn.com.quavovik.psbc.util.ConstUtil;

import com.quavovik.eibs.interfaceWork.remote.EndPoint;

import standin.StandIn;

/** Cluster control channel: the other node's requests through ClusterConfig's senders. */
public class ClusterReceiveServiceTest {

	@ClassRule
	public static WorkFolder tmp = new WorkFolder();

	static Task task;

	@BeforeClass
	public static void start() throws Exception {
		task = SocketChannelPeer.start("cl", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.clusterReceiveService(state);
			}
		}, ClusterConfig.CLUSTER_SERVER_PORT);
		// A connection to CLUSTER_CLIENT_PORT is opened and closed before any test, since
		// sendRequestToClusterClient is also used below.
		SocketChannelPeer.connect(ClusterConfig.CLUSTER_CLIENT_PORT).close();
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
	}

	/**
	 * Takes the fields as name/value pairs, so request("X00001", "ACCDAT", "20130129") gives
	 * {PCODE=X00001, ACCDAT=20130129}. An odd number of fields throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	static Map<String, Object> request(String pcode, String... fields) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("PCODE", pcode);
		for (int i = 0; i < fields.length; i += 2)
			map.put(fields[i], fields[i + 1]);
		return map;
	}

	@Test
	public void proxiesNetTestToTuxedo() throws Exception {
		// These two settings shape the DCC_SYSSIGN answer: with 000000 the reply's ReturnCode is
		// TRUE, and the other value comes back as ReturnDesc.
		StandIn.set("tuxedo.DCC_SYSSIGN.167872197", "000000");
		StandIn.set("tuxedo.DCC_SYSSIGN.167872228", "net ok");
		try {
			Map<String, Object> reply = ClusterConfig.sendRequestToClusterServer(request("X00001", "ACCDAT", "20130129"));
			assertEquals(Boolean.TRUE, reply.get("ReturnCode"));
			assertEquals("net ok", reply.get("ReturnDesc"));
		} finally {
			// Clearing them in finally keeps later calls from receiving this answer.
			StandIn.set("tuxedo.DCC_SYSSIGN.167872197", null);
			StandIn.set("tuxedo.DCC_SYSSIGN.167872228", null);
		}
		String calls = SocketChannelPeer.records("tuxedo");
		// The recorded call must show flags 0 and the value 000100, and the next assertion looks
		// for ACCDAT 20130129 among its fields.
		assertTrue(calls, calls.contains("tpcall DCC_SYSSIGN flags=0 request {167872161[0]=\"000100\""));
		assertTrue(calls, calls.contains("167872173[0]=\"20130129\""));
	}

	@Test
	public void uploadsFileOverEftp() throws Exception {
		File file = tmp.newFile("pl20130129.txt");
		FileUtils.writeStringToFile(file, "row", "UTF-8");
		// EFTPUPLOAD with ZJQS_SYSTEM_CODE copies the file into the DATA_SHARE_MIDDLE folder of
		// the eftp folder, where its text is read back.
		Map<String, Object> reply = ClusterConfig.sendRequestToClusterClient(
				request("EFTPUPLOAD", "FILENAME", file.getPath(), "SYSTEMCODE", ConstUtil.ZJQS_SYSTEM_CODE));
		assertEquals(Boolean.TRUE, reply.get("ReturnCode"));
		assertEquals("row", FileUtils.readFileToString(
				new File(StandIn.folder("eftp/" + ConstUtil.DATA_SHARE_MIDDLE), file.getName()), "UTF-8"));
	}

	@Test
	public void changesRoutesAndRefusesUnknownCode() throws Exception {
		// The WU entry's enabled flag and the first MG endpoint are saved here and put back in
		// finally, since both lists are static and shared.
		EndPoint wu = ServiceHostAddressList.WUHostAddressList.getHostEndPointByHostAddress("127.0.0.1:17202");
		EndPoint mgFirst = ServiceHostAddressList.MGHostAddressList.getFirstHostAddress();
		boolean wuEnabled = wu.isEnabled();
		try {
			Map<String, Object> reply = ClusterConfig.sendRequestToClusterClient(
					request("WU0001", "HOSTADDRESS", "127.0.0.1:17202", "STATUS", "1"));
			assertEquals(Boolean.TRUE, reply.get("ReturnCode"));
			assertFalse(wu.isEnabled());

			// MG0000 makes the endpoint with this address the first of the MG list; assertSame
			// checks it is that very object, not an equal one.
			reply = ClusterConfig.sendRequestToClusterServer(request("MG0000", "FIRSTHOSTADDRESS", "127.0.0.1:17204"));
			assertEquals(Boolean.TRUE, reply.get("ReturnCode"));
			assertSame(ServiceHostAddressList.MGHostAddressList.getHostEndPointByHostAddress("127.0.0.1:17204"),
					ServiceHostAddressList.MGHostAddressList.getFirstHostAddress());

			// An address that is not in the MG list and a PCODE with no handler both give
			// ReturnCode FALSE.
			reply = ClusterConfig.sendRequestToClusterServer(request("MG0000", "FIRSTHOSTADDRESS", "127.0.0.1:1"));
			assertEquals(Boolean.FALSE, reply.get("ReturnCode"));
			reply = ClusterConfig.sendRequestToClusterServer(request("X09999"));
			assertEquals(Boolean.FALSE, reply.get("ReturnCode"));
		} finally {
			wu.setEnabled(wuEnabled);
			ServiceHostAddressList.MGHostAddressList.setFirstHostAddress(mgFirst);
		}
	}
}
