/*
 * Calls dealSwtToTxqz with the send switch set to Y, a fetch callback that gives a file path and a
 * result callback, while front plays the communication front on SWT_RCV_PORT. The front reads one
 * SWIFT frame, answers a JSON reply and closes. The test checks what the front read and that the
 * result callback gets the path, true or false by rspcod, and desp. Without the switch, nothing is
 * fetched.
 */
package cn.com.quavovik.psbc.service.swift.handle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sss.common.impl.ServiceThread;

import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;

/** SWIFT outbound to the communication front: one fetched file per call to the front on SWT_RCV_PORT. */
public class SwtSendServiceHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The front: reads one framed SWIFT message and answers the given JSON framed with its length. */
	static Future<String> front(final ServerSocket server, final String answer) {
		// A fresh single-thread executor per front; shutdown lets its thread end once the one task
		// is done.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		Future<String> got = pool.submit(new Callable<String>() {
			public String call() throws Exception {
				// Blocks until the handler connects, so front must be started before the handler
				// is called.
				Socket socket = server.accept();
				try {
					// A 10-second read timeout fails the future rather than hanging if the handler
					// sends nothing.
					socket.setSoTimeout(10000);
					int length = Integer.parseInt(SocketChannelPeer.read(socket, 8));
					// The eight-digit length counts only the body, so three more characters are
					// read for the type.
					String message = SocketChannelPeer.read(socket, 3 + length);
					SocketChannelPeer.write(socket, String.format("%08d", answer.getBytes("UTF-8").length) + answer);
					return message;
				} finally {
					// Both are closed so the next listen can bind the same port again.
					socket.close();
					server.close();
				}
			}
		});
		pool.shutdown();
		return got;
	}

	static ServerSocket listen() throws Exception {
		ServerSocket server = new ServerSocket();
		// Lets the port be bound again right after the previous front closed it.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", ServicePortManager.SWT_RCV_PORT));
		return server;
	}

	@Test
	public void fetchedFileGoesToTheFrontAndItsAnswerToTheHost() throws Exception {
		File file = tmp.newFile("swt1.txt");
		FileUtils.writeStringToFile(file, "{1:F01PSBCCNBJAXXX}{4:\r\n:20:OUT1\r\n:70:汇款附言\r\n-}", (String) null);
		Map<String, String> map = new HashMap<String, String>();
		map.put("SwtMQSendReqService", "Y");
		Calls fetch = new Calls(file.getPath());
		Calls result = new Calls(Boolean.TRUE);

		Future<String> front = front(listen(), "{\"rspcod\":\"000000\",\"desp\":\"accepted\"}");
		SwtSendServiceHandler.dealSwtToTxqz(new ServiceThread(null, null, null, "txqz", 0, 100), map, fetch, result);
		// get waits for the front and rethrows its failure; the front saw SWT followed by the
		// file's text.
		assertEquals("SWT{1:F01PSBCCNBJAXXX}{4:\r\n:20:OUT1\r\n:70:汇款附言\r\n-}", front.get());
		assertArrayEquals(new Object[] { file.getPath(), true, "accepted" }, result.calls.get(0));

		// A new front is needed, since the first closed its server; fetch gives the same file
		// again.
		front = front(listen(), "{\"rspcod\":\"999999\",\"desp\":\"format error\"}");
		SwtSendServiceHandler.dealSwtToTxqz(new ServiceThread(null, null, null, "txqz", 0, 100), map, fetch, result);
		front.get();
		// rspcod 999999 turns into false, with desp passed on.
		assertArrayEquals(new Object[] { file.getPath(), false, "format error" }, result.calls.get(1));
	}

	@Test
	public void closedSwitchFetchesNothing() throws Exception {
		Calls fetch = new Calls("never");
		// An empty map lacks the send switch, so fetch is never asked.
		SwtSendServiceHandler.dealSwtToTxqz(new ServiceThread(null, null, null, "txqz", 0, 100),
				new HashMap<String, String>(), fetch, new Calls(Boolean.TRUE));
		assertTrue(fetch.calls.isEmpty());
	}
}
