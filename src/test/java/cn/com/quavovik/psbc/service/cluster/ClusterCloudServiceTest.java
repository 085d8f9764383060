/*
 * Runs the cluster cloud service on CLUSTER_CLOUD_PORT_HF with a map from PCODE names to Calls
 * recorders that play the host's callbacks. Requests go through
 * ClusterConfig.sendRequestToClusterCloud, which uses CLUSTER_CLOUD_PORT_YZ; start() points that
 * port at HF for the class and stop() puts it back. A known PCODE has its fields passed to its
 * callback, and the callback's map comes back as the reply. An unknown PCODE, or a serialised map
 * that holds a File, gets 999999 with no callback.
 */
package cn.com.quavovik.psbc.service.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;

/** Cluster cloud: the other data centre's serialised maps, answered by the host's callbacks from the map. */
public class ClusterCloudServiceTest {

	/**
	 * The counter recorder answers 000000 with COUNT 7, which the first test expects back
	 * unchanged in the reply.
	 */
	static final Calls counter = new Calls(answer("000000", 7L));
	static final Calls save = new Calls(answer("000000", null));
	static int oldPortYZ;
	static Task task;

	@BeforeClass
	public static void start() throws Exception {
		// both data centres on this machine: the listener's port is the one the sender picks
		oldPortYZ = ClusterConfig.CLUSTER_CLOUD_PORT_YZ;
		ClusterConfig.CLUSTER_CLOUD_PORT_YZ = ClusterConfig.CLUSTER_CLOUD_PORT_HF;
		// Keys are the PCODE values the service looks up; csdbUnknown has no entry, which is what
		// yields 999999 in the first test.
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("csdbCounter", counter);
		map.put("csdbInsertOrUpdate", save);
		task = SocketChannelPeer.start("cc", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.clusterCloudService(state, map);
			}
		}, ClusterConfig.CLUSTER_CLOUD_PORT_HF);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The YZ port is restored after the task stops so that later classes see its first value.
		task.stop();
		ClusterConfig.CLUSTER_CLOUD_PORT_YZ = oldPortYZ;
	}

	/**
	 * Builds a reply map with RESPCODE, a fixed RESPINFO and COUNT; a null count is kept as a null
	 * value, which HashMap allows.
	 */
	static Map<String, Object> answer(String code, Long count) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("RESPCODE", code);
		map.put("RESPINFO", "ok");
		map.put("COUNT", count);
		return map;
	}

	@Test
	public void countsAndSavesThroughHostCallbacks() throws Exception {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("PCODE", "csdbCounter");
		request.put("db", "eibs");
		request.put("counterName", "SEQ");
		request.put("pattern", "yyyyMMdd");
		Map<String, Object> reply = ClusterConfig.sendRequestToClusterCloud(request);
		assertEquals("000000", reply.get("RESPCODE"));
		assertEquals(7L, reply.get("COUNT"));
		// The counter callback received db, counterName and pattern as its arguments, in that
		// order.
		assertEquals(Arrays.asList("eibs", "SEQ", "yyyyMMdd"), Arrays.asList(counter.calls.get(0)));

		List<Object> rows = Arrays.<Object> asList(answer("a", 1L));
		request.clear();
		request.put("PCODE", "csdbInsertOrUpdate");
		request.put("db", "eibs");
		request.put("list", rows);
		assertEquals("000000", ClusterConfig.sendRequestToClusterCloud(request).get("RESPCODE"));
		// The save callback's second argument is compared with equals, since the list crossed the
		// socket serialised.
		assertEquals(rows, save.calls.get(0)[1]);

		request.clear();
		request.put("PCODE", "csdbUnknown");
		assertEquals("999999", ClusterConfig.sendRequestToClusterCloud(request).get("RESPCODE"));
	}

	@Test
	public void refusesClassNotAllowed() throws Exception {
		int before = counter.calls.size();
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("PCODE", "csdbCounter");
		// A java.io.File value is a class the service does not accept, so the whole map is refused
		// before any callback.
		request.put("db", new File("eibs"));
		// The map is written with plain Java serialisation here rather than through
		// sendRequestToClusterCloud, so the File object goes onto the socket as it is.
		Socket peer = SocketChannelPeer.connect(ClusterConfig.CLUSTER_CLOUD_PORT_HF);
		ObjectOutputStream os = new ObjectOutputStream(peer.getOutputStream());
		os.writeObject(request);
		os.flush();
		Map<?, ?> reply = (Map<?, ?>) new ObjectInputStream(peer.getInputStream()).readObject();
		peer.close();
		assertEquals("999999", reply.get("RESPCODE"));
		// The error reply carries no PCODE, and the counter recorder's call count is the same as
		// before the request.
		assertTrue(reply.get("PCODE") == null);
		assertEquals(before, counter.calls.size());
	}
}
