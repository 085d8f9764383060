/*
 * A ServerSocket on the port named in ConstUtil.Rhqz_Server plays the central-bank front for two
 * connections, answering the first with code 00 and the second with 99. Meanwhile dealCipsToRhqz
 * is called twice with a fetch callback that gives the same JSON file each time. The test checks
 * the framed request the handler sent. It also checks that the result callback gets true with the
 * desp text for 00 and false for 99.
 */
package cn.com.quavovik.psbc.service.rhqz.handle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.sss.common.impl.ServiceThread;

import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;
import cn.com.quavovik.psbc.util.ConstUtil;

/** dealCipsToRhqz against the central-bank front as a local peer on services.properties' RhqzServer. */
public class RhqzSendServiceHandlerTest {

	@Rule
	public WorkFolder tmp = new WorkFolder();

	@Test
	public void fileIsSentAndTheFrontsAnswerReported() throws Exception {
		final File file = tmp.newFile("cips.json");
		FileUtils.writeStringToFile(file, "{\"MsgId\":\"CIPS001\"}", (String) null);
		final List<String> requests = new ArrayList<String>();
		// Backlog 1 on the loopback interface; only the port after the colon is used.
		final ServerSocket front = new ServerSocket(Integer.parseInt(ConstUtil.Rhqz_Server.split(":")[1]), 1,
				InetAddress.getByName("127.0.0.1"));
		Thread peer = new Thread() {
			public void run() {
				try {
					for (String code : new String[] { "00", "99" }) {
						Socket s = front.accept();
						DataInputStream in = new DataInputStream(s.getInputStream());
						// The request starts with nine ASCII digits counting header and body, so
						// the 19-byte JSON goes out as 000000028.
						byte[] head = new byte[9];
						in.readFully(head);
						byte[] body = new byte[Integer.parseInt(new String(head)) - 9];
						in.readFully(body);
						requests.add(new String(head) + new String(body));
						// The reply is a two-character code followed by JSON, framed by writeFrame
						// with a six-digit length.
						SocketChannelPeer.writeFrame(s.getOutputStream(), (code + "{\"desp\":\"answer " + code + "\"}").getBytes(), 6, true);
						s.close();
					}
				} catch (Exception e) {
					// A failure is kept as text in requests so it is not lost with the thread.
					requests.add(e.toString());
				}
			}
		};
		peer.start();
		Calls fetch = new Calls(file.getPath()), callback = new Calls(Boolean.TRUE);
		ServiceThread state = new ServiceThread(null, null, null, "rhqzSend", 0, 100);
		try {
			RhqzSendServiceHandler.dealCipsToRhqz(state, fetch, callback);
			RhqzSendServiceHandler.dealCipsToRhqz(state, fetch, callback);
			// A bounded wait, so a stuck peer cannot hold the test.
			peer.join(5000);
		} finally {
			// Closing in finally frees the front's port even when the calls throw.
			front.close();
		}
		assertEquals("000000028{\"MsgId\":\"CIPS001\"}", requests.get(0));
		assertEquals(2, callback.calls.size());
		assertArrayEquals(new Object[] { true, "answer 00" }, callback.calls.get(0));
		assertArrayEquals(new Object[] { false, "answer 99" }, callback.calls.get(1));
	}
}
