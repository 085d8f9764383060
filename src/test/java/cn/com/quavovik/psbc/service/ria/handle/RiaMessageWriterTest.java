/*
 * storeFile writes a cancellation acknowledgement and an order status XML file for one status row
 * into a folder. sendFile then delivers the acknowledgement to a Front peer that answers with a
 * fixed JSON reply. The peer's record of the request shows the file's name and content as sent.
 */
package cn.com.quavovik.psbc.service.ria.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.google.gson.Gson;

import cn.com.quavovik.psbc.service.SocketChannelPeer.Front;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;
import cn.com.quavovik.psbc.service.ria.RiaScanFileSendService;

/** The cancellation acknowledgement and order status files, then their one-shot send. */
public class RiaMessageWriterTest {

	@Rule
	public WorkFolder tmp = new WorkFolder();

	@Before
	public void pointAtFolder() throws Exception {
		// Runs before each test, since the rule gives each test its own folder.
		tmp.fileServer();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void writesBothFilesAndSendsOne() throws Exception {
		File ack = tmp.newFolder("ack");
		Map<String, String> row = new HashMap<String, String>();
		row.put("SCOrderNo", "SC9");
		row.put("Date", "20240102");
		row.put("Time", "101010");
		row.put("Status", "3");
		assertTrue(RiaMessageWriter.storeFile("PC01", ack.getPath(), Arrays.asList(row)));

		File[] files = ack.listFiles();
		// Files sort by path name, so Ack_ comes before OrderStatus_ whatever the timestamps in
		// the names.
		Arrays.sort(files);
		assertEquals(2, files.length);
		assertTrue(files[0].getName().matches("Ack_CancellationRequests_PC01_\\d{8}_\\d{6}\\.xml"));
		assertTrue(files[1].getName().matches("OrderStatus_PC01_\\d{8}_\\d{6}\\.xml"));
		String status = FileUtils.readFileToString(files[1], "UTF-8");
		assertTrue(status.contains("<SCOrderNo>SC9</SCOrderNo>"));
		// The status 3 is written as two digits.
		assertTrue(status.contains("<StatusCode>03</StatusCode>"));

		Front front = new Front("{\"RESPCODE\":\"000000\"}");
		try {
			// sendFile returns true on the front's 000000 reply.
			assertTrue(RiaScanFileSendService.sendFile(files[0].getPath(), front.address()));
			// The request is JSON with FileName and the file's text in FileData.
			Map<String, String> sent = new Gson().fromJson(front.nextText(), Map.class);
			assertEquals(files[0].getName(), sent.get("FileName"));
			assertTrue(sent.get("FileData").contains("<NotificationDesc>Success</NotificationDesc>"));
		} finally {
			// down in finally stops the peer even when an assertion fails.
			front.down();
		}
	}
}
