/*
 * Tests how IPSwitcher moves from a host that refuses connections to the next one in its list,
 * keeping an error count per host in HostAddressList.hostAddressErrorMap.
 */
package com.quavovik.eibs.interfaceWork.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IPSwitcherTest {

	ServerSocket server;
	String refused;
	String accepting;

	@Before
	public void ports() throws Exception {
		// Binding port 0 and then closing the socket leaves a local port that refuses connections,
		// at least until something else takes it.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		refused = "127.0.0.1:" + closed.getLocalPort();
		closed.close();
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		accepting = "127.0.0.1:" + server.getLocalPort();
	}

	@After
	public void close() throws Exception {
		server.close();
	}

	@Test
	public void movesToNextHostAndCountsTheError() throws Exception {
		HostAddressList list = new HostAddressList("test", refused + "," + accepting);
		IPSwitcher switcher = new IPSwitcher("test", list);
		Socket socket = switcher.getAvailableSocket();
		try {
			assertEquals(server.getLocalPort(), socket.getPort());
			assertEquals(Integer.valueOf(1), list.hostAddressErrorMap.get(refused));
			assertEquals(Integer.valueOf(0), list.hostAddressErrorMap.get(accepting));
			// setCurrentHostError adds one to the error count of the host the switcher last
			// connected to.
			switcher.setCurrentHostError();
			assertEquals(Integer.valueOf(1), list.hostAddressErrorMap.get(accepting));
		} finally {
			socket.close();
		}
	}

	@Test
	public void nullWhenNoEnabledHostConnects() throws Exception {
		IPSwitcher switcher = new IPSwitcher("test", refused + "," + accepting);
		Socket socket = switcher.getAvailableSocket();
		socket.close();
		// Disabling the accepting host leaves only the refusing one, so the next
		// getAvailableSocket returns null.
		switcher.setCurrentHostStatus(false);
		assertNull(switcher.getAvailableSocket());
	}
}
