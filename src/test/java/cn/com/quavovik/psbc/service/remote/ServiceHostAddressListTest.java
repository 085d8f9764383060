/*
 * Drives the host-list administration the host scripts use: error-count suspension for WU and MG,
 * status and first-host changes, cache-cluster requests and Jnwb front switching. Local server
 * sockets take the place of the cluster client port and the Jnwb fronts, and a two-front Route
 * takes the place of the cache host list. Each peer records what it read on a queue. The host
 * lists are static, so before saves the first hosts and the cluster port, and after puts them
 * back, re-enables every host and zeroes its error count.
 */
package cn.com.quavovik.psbc.service.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Front;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Route;
import cn.com.quavovik.psbc.service.cluster.ClusterConfig;

import com.quavovik.eibs.interfaceWork.remote.EndPoint;
import com.quavovik.eibs.interfaceWork.remote.HostAddressList;

/** Route and host-list administration, called as the host's scripts call it, with the cluster, cache and Jnwb peers. */
public class ServiceHostAddressListTest {

	Route cacheRoute;
	List<Front> cacheHosts;
	/**
	 * Every peer opened in a test, so restore can close them all.
	 */
	List<ServerSocket> peers = new ArrayList<ServerSocket>();
	BlockingQueue<String> clusterOrders = new LinkedBlockingQueue<String>();
	BlockingQueue<String> jnwbCommands = new LinkedBlockingQueue<String>();
	/**
	 * Saved before the cluster port is pointed at a local peer, and put back in restore.
	 */
	int oldClusterPort;
	EndPoint wuFirst, mgFirst;

	/** A peer on a free port: reads one message framed by a length of the given width, answers, hangs up. */
	ServerSocket peer(final int width, final boolean countsHeader, final BlockingQueue<String> got) throws IOException {
		// Port 0 lets the system pick a free port on the loopback address, with a backlog of 5.
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		peers.add(server);
		Thread t = new Thread() {
			public void run() {
				// Serves one connection after another until restore closes the socket.
				while (!server.isClosed()) {
					try {
						Socket s = server.accept();
						try {
							// Reads one frame whose length field has the given width; countsHeader
							// is passed through to readFrame.
							String text = new String(SocketChannelPeer.readFrame(s.getInputStream(), width, countsHeader), "UTF-8");
							got.add(text);
							// Cluster-style peers answer a success JSON. The others echo the text
							// with " done" added, e.g. "start" comes back as "start done".
							byte[] answer = (countsHeader ? "{\"RESPCODE\":\"000000\",\"RESPINFO\":\"done\"}" : text + " done").getBytes("UTF-8");
							SocketChannelPeer.writeFrame(s.getOutputStream(), answer, width, countsHeader);
						} finally {
							s.close();
						}
					} catch (IOException e) {
						// closed at the end of the test
					}
				}
			}
		};
		// A daemon, so a thread still blocked in accept never keeps the JVM running.
		t.setDaemon(true);
		t.start();
		return server;
	}

	@Before
	public void peers() throws Exception {
		cacheRoute = new Route(ServiceHostAddressList.CacheHostAddressList, 2);
		cacheHosts = cacheRoute.fronts;
		cacheRoute.up();
		wuFirst = ServiceHostAddressList.WUHostAddressList.getFirstHostAddress();
		mgFirst = ServiceHostAddressList.MGHostAddressList.getFirstHostAddress();
		oldClusterPort = ClusterConfig.CLUSTER_CLIENT_PORT;
		// Cluster orders now go to a local peer with a 6-wide length field, and the peer queues
		// each order as text.
		ClusterConfig.CLUSTER_CLIENT_PORT = peer(6, true, clusterOrders).getLocalPort();
	}

	@After
	public void restore() throws Exception {
		ClusterConfig.CLUSTER_CLIENT_PORT = oldClusterPort;
		cacheRoute.restore();
		for (ServerSocket server : peers)
			server.close();
		// Re-enables every WU and MG host and sets each error count to 0, so one test's
		// suspensions don't carry into the next.
		for (HostAddressList list : new HostAddressList[] { ServiceHostAddressList.WUHostAddressList, ServiceHostAddressList.MGHostAddressList }) {
			list.refreshHostEndPointAllEnable();
			for (String key : list.hostAddressErrorMap.keySet())
				list.hostAddressErrorMap.put(key, 0);
		}
		ServiceHostAddressList.WUHostAddressList.setFirstHostAddress(wuFirst);
		ServiceHostAddressList.MGHostAddressList.setFirstHostAddress(mgFirst);
	}

	static String host(HostAddressList list, int i) {
		// The address of the i-th entry in the list's status view.
		return (String) list.getHostEndPointStatus().get(i).get("HostAddress");
	}

	@Test
	public void errorCountAtTheLimitSuspendsTheHostAndSyncsTheCacheHosts() throws Exception {
		HostAddressList wu = ServiceHostAddressList.WUHostAddressList;
		String first = host(wu, 0), second = host(wu, 1);
		// With a limit of 3, the first host is at the limit and the second is one below.
		wu.hostAddressErrorMap.put(first, 3);
		wu.hostAddressErrorMap.put(second, 2);
		Calls updateFipsta = new Calls(Boolean.TRUE);
		ServiceHostAddressList.checkWesternUnionErrorCount(3, updateFipsta);

		// Only the host at the limit is reported to updateFipsta, with service "WUS" and status
		// false.
		assertEquals(1, updateFipsta.calls.size());
		assertArrayEquals(new Object[] { "WUS", first, false }, updateFipsta.calls.get(0));
		assertFalse(wu.getHostEndPointByHostAddress(first).isEnabled());
		assertTrue(wu.getHostEndPointByHostAddress(second).isEnabled());
		// The host below the limit stays enabled, and its count is reset to 0.
		assertEquals(Integer.valueOf(0), wu.hostAddressErrorMap.get(second));
		// Each cache front gets a CA0000 order for WU, telling the cache hosts to resync.
		for (Front cache : cacheHosts) {
			Map<String, Object> order = cache.next();
			assertEquals("CA0000", order.get("PCODE"));
			assertEquals("WU", order.get("HostName"));
		}

		// the database refusing the suspension leaves the host in use
		HostAddressList mg = ServiceHostAddressList.MGHostAddressList;
		mg.hostAddressErrorMap.put(host(mg, 0), 2);
		updateFipsta.answer = Boolean.FALSE;
		// MG's limit is 2 and its first host is at 2, but updateFipsta now answers FALSE.
		ServiceHostAddressList.checkMoneyGramErrorCount(2, updateFipsta);
		assertArrayEquals(new Object[] { "MGS", host(mg, 0), false }, updateFipsta.calls.get(1));
		// Because the database refused the suspension, the host is still enabled.
		assertTrue(mg.getHostEndPointByHostAddress(host(mg, 0)).isEnabled());
	}

	@Test
	public void statusAndFirstHostAreSetHereAndSentToTheOtherNode() throws Exception {
		HostAddressList mg = ServiceHostAddressList.MGHostAddressList;
		String second = host(mg, 1);
		// "all" disables every MG host; the cluster order carries HOSTADDRESS "ALL" with STATUS
		// "1" for false.
		ServiceHostAddressList.setMoneyGramHostEndPointStatus("all", false);
		for (Map<String, Object> status : ServiceHostAddressList.getMoneyGramHostEndPointStatus(null))
			assertEquals(Boolean.FALSE, status.get("Status"));
		// Waits at most 10 s for the peer to receive the order.
		Map<String, Object> order = SocketChannelPeer.json(clusterOrders.poll(10, TimeUnit.SECONDS));
		assertEquals("MG0001", order.get("PCODE"));
		assertEquals("ALL", order.get("HOSTADDRESS"));
		assertEquals("1", order.get("STATUS"));

		// Making a host the first one also enables it. An MG0000 order goes to the cluster, and an
		// MG order goes to the first cache front.
		ServiceHostAddressList.setMoneyGramFirstHostEndPoint(second);
		assertEquals(second, ServiceHostAddressList.getMoneyGramFirstHostAddress());
		assertTrue(mg.getHostEndPointByHostAddress(second).isEnabled());
		order = SocketChannelPeer.json(clusterOrders.poll(10, TimeUnit.SECONDS));
		assertEquals("MG0000", order.get("PCODE"));
		assertEquals(second, order.get("FIRSTHOSTADDRESS"));
		assertEquals("MG", cacheHosts.get(0).next().get("HostName"));

		Map<String, Object> answer = ServiceHostAddressList.sendCacheClusterRequest(host(ServiceHostAddressList.CacheHostAddressList, 0), "WU");
		assertEquals("000000", answer.get("responseCode"));
		// Nothing listens on a free port, so the request fails and the answer code is 999999.
		answer = ServiceHostAddressList.sendCacheClusterRequest("127.0.0.1:" + SocketChannelPeer.freePort(), "WU");
		assertEquals("999999", answer.get("responseCode"));
	}

	@Test
	public void jnwbFrontsAreSwitchedStopFirst() throws Exception {
		// Two Jnwb fronts with 8-wide length fields, sharing one command queue so the order of
		// commands can be checked.
		String running = "127.0.0.1:" + peer(8, false, jnwbCommands).getLocalPort();
		String standing = "127.0.0.1:" + peer(8, false, jnwbCommands).getLocalPort();
		List<Map<String, Object>> fronts = new ArrayList<Map<String, Object>>();
		for (String address : new String[] { running, standing }) {
			Map<String, Object> front = new HashMap<String, Object>();
			front.put("ManageHostAddress", address);
			// Only the running front is marked true.
			front.put("Status", address.equals(running));
			fronts.add(front);
		}
		Calls receive = new Calls(fronts), refresh = new Calls(Boolean.TRUE);
		// The running front is told to stop before the standing one is told to start. The refresh
		// callback records running as false, then standing as true.
		ServiceHostAddressList.checkJnwbErrorCount(receive, refresh);

		assertEquals("stop", jnwbCommands.poll(10, TimeUnit.SECONDS));
		assertEquals("start", jnwbCommands.poll(10, TimeUnit.SECONDS));
		assertArrayEquals(new Object[] { running, false }, refresh.calls.get(0));
		assertArrayEquals(new Object[] { standing, true }, refresh.calls.get(1));
		// The direct command returns the peer's echo.
		assertEquals("start done", ServiceHostAddressList.sendStartOrStopCommend(standing, true));

		// a front that does not answer is reported, and the host is not told
		String rtn = ServiceHostAddressList.setJnwbHostEndPointStatus("127.0.0.1:" + SocketChannelPeer.freePort(), true, refresh);
		// The error text names the socket, and refresh is still at the two earlier calls.
		assertTrue(rtn.contains("socket"));
		assertEquals(2, refresh.calls.size());
	}
}
