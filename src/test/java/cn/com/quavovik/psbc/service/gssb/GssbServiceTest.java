/*
 * Puts two report files in the EFTP folder, sends both names to the report listener in one
 * length-prefixed frame, and reads one reply per file. The file whose first-line count matches its
 * rows reaches the host callback as parsed rows, along with its name. The other file is answered
 * 999988 and never reaches the callback.
 */
package cn.com.quavovik.psbc.service.gssb;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;
import cn.com.quavovik.psbc.util.ConstUtil;
import standin.StandIn;

/** Balance-of-payments report files: names on the port, files over EFTP, rows to the host. */
public class GssbServiceTest {

	@Rule
	public WorkFolder tmp = new WorkFolder();

	/**
	 * Each name is 23 characters long.
	 */
	static final String GOOD = "GSSB20130129000001A.txt", BAD = "GSSB20130129000002A.txt";

	@Before
	public void hub() throws Exception {
		File hub = StandIn.folder("eftp/" + ConstUtil.BUSINESS_SYSTEM_CODE);
		// The first line gives the row count 2, which the two rows after it match.
		FileUtils.writeStringToFile(new File(hub, GOOD), "2\nA|1|x\nB|2|y\n", "UTF-8");
		// Here the count 3 is followed by only one row.
		FileUtils.writeStringToFile(new File(hub, BAD), "3\nA|1|x\n", "UTF-8");
		tmp.made(new File(ConstUtil.REPORT_FILE_PATH, GOOD));
		tmp.made(new File(ConstUtil.REPORT_FILE_PATH, BAD));
	}

	@Test
	public void receivesReportFiles() throws Exception {
		final Calls rows = new Calls(Boolean.TRUE);
		Task task = SocketChannelPeer.start("gss", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.gssbService(state, rows);
			}
		}, GssbConfig.RECEIVE_PORT);
		try {
			Socket peer = SocketChannelPeer.connect(GssbConfig.RECEIVE_PORT);
			// The body has 54 characters: 000001, the file count 02 and two 23-character names.
			// The 8-digit prefix also counts itself, so it reads 00000062.
			String body = "000001" + "02" + GOOD + BAD;
			SocketChannelPeer.write(peer, String.format("%08d", 8 + body.length()) + body);
			String first = SocketChannelPeer.read(peer, 6);
			assertEquals("000000" + GOOD, SocketChannelPeer.read(peer, 6 + GOOD.length()));
			// Each reply starts with a 6-digit length that counts itself, the 6-character code and
			// the name. So 12 plus the name length is subtracted to skip the rest of the first
			// reply.
			SocketChannelPeer.read(peer, Integer.parseInt(first) - 12 - GOOD.length());
			// the second file's header counts 3 rows where it holds 1
			SocketChannelPeer.read(peer, 6);
			assertEquals("999988" + BAD, SocketChannelPeer.read(peer, 6 + BAD.length()));

			// Only the file whose count matched was handed to the host.
			assertEquals(1, rows.calls.size());
			List<?> list = (List<?>) rows.calls.get(0)[0];
			// The count line is kept as a one-value row ahead of the data rows.
			assertEquals(Arrays.asList(Arrays.asList("2"), Arrays.asList("A", "1", "x"), Arrays.asList("B", "2", "y")), list);
			assertEquals(GOOD, rows.calls.get(0)[1]);
		} finally {
			task.stop();
		}
	}
}
