/*
 * Runs the rhqz receive service on its port through SocketChannelPeer with six recording callbacks
 * and drives it with framed ISO 8583 queries. Each test checks the reply, the arguments each
 * callback got and the files the service writes. start readies the file server and the RHQZ file
 * folder before the service starts, and stop ends it after the last test. clear empties the
 * recorded calls before each test, so calls.get(0) belongs to the running test. send frames one
 * request and strips the reply's header, query builds the 8583 fields around it, and file reads a
 * written file back.
 */
package cn.com.quavovik.psbc.service.rhqz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;
import cn.com.quavovik.psbc.service.rhqz.handle.Method8583;
import cn.com.quavovik.psbc.util.ConstUtil;
import standin.StandIn;

/** The central-bank front's CIPS queries in ISO 8583 as the host starts them, driven by the front. */
public class RQReceiveServiceTest {

	/**
	 * A class rule, so one work folder serves every test; start calls its fileServer before the
	 * service runs.
	 */
	@ClassRule
	public static WorkFolder tmp = new WorkFolder();

	static Task task;
	/**
	 * Each Calls keeps the argument array of every invocation in calls and hands the service its
	 * answer field, which the tests set per query. They are passed to rhqzReceiveService in this
	 * order.
	 */
	static final Calls callback = new Calls(Boolean.TRUE), sum = new Calls(Boolean.TRUE), fund = new Calls(Boolean.TRUE),
			details = new Calls(Boolean.TRUE), fileName = new Calls(Boolean.TRUE), fetchFileName = new Calls(Boolean.TRUE);

	@BeforeClass
	public static void start() throws Exception {
		tmp.fileServer();
		// The service writes its query files into this folder, so the folder must exist before the
		// first request.
		new File(ConstUtil.RHQZ_FILE_PATH).mkdirs();
		task = SocketChannelPeer.start("rhqz", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.rhqzReceiveService(state, callback, sum, fund, details, fileName, fetchFileName);
			}
		}, ServicePortManager.Rhqz_RCV_PORT);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
	}

	@Before
	public void clear() {
		// Only the recorded calls are cleared, not answer, so an answer set by an earlier test
		// stays until a test sets its own.
		for (Calls cb : new Calls[] { callback, sum, fund, details, fileName, fetchFileName })
			cb.calls.clear();
	}

	/** One request: 12-byte header (body length in bytes 0-5), the body; the reply after its header. */
	static byte[] send(byte[] body) throws Exception {
		Socket socket = SocketChannelPeer.connect(ServicePortManager.Rhqz_RCV_PORT);
		try {
			// The six digits are zero-padded ASCII, e.g. a 57-byte body goes out as 000057.
			socket.getOutputStream().write(String.format("%06d", body.length).getBytes("US-ASCII"));
			// The remaining six header bytes, the same for every request.
			socket.getOutputStream().write(new byte[] { 0x0c, 0, 0, 0, 0, 0 });
			socket.getOutputStream().write(body);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[6];
			in.readFully(head);
			// The reply starts with its own six-digit length.
			int length = Integer.parseInt(new String(head, "US-ASCII"));
			byte[] reply;
			// A JSON request gets a reply whose length counts its own six digits and which carries
			// no code: the 30-byte NO cips business answer arrives as 000036. An 8583 reply has a
			// six-byte code after the length, which must be 000000, and there the length counts
			// only the body.
			if (body[0] == '{') {
				reply = new byte[length - 6];
			} else {
				byte[] code = new byte[6];
				in.readFully(code);
				assertEquals("000000", new String(code, "US-ASCII"));
				reply = new byte[length];
			}
			in.readFully(reply);
			// read returns -1 only at end of stream, so this proves the service sends exactly one
			// frame and then closes.
			assertEquals("nothing after the framed reply", -1, in.read());
			return reply;
		} finally {
			socket.close();
		}
	}

	/**
	 * The serial number comes back unchanged in the reply. TX_CODE picks the query (200700
	 * summary, 200701 funds, 200703 details), and FILLER1 carries its pipe-separated arguments.
	 */
	static Map<String, String> query(String code, String filler) throws Exception {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("TX_CODE", code);
		request.put("CLI_SERIAL_NO", "21993000010000270");
		request.put("PBOC_DATE", "20240105");
		request.put("TRANSS_CODE", "99306000000");
		request.put("FILLER1", filler);
		return Method8583.analyze8583(send(Method8583.make8583(request)));
	}

	static String file(String name) throws IOException {
		File file = new File(ConstUtil.RHQZ_FILE_PATH, name);
		tmp.made(file);
		// The null charset reads with the platform default, and platform line separators become
		// "\n" so the expected texts hold on any system.
		return FileUtils.readFileToString(file, (String) null).replace(System.getProperty("line.separator"), "\n");
	}

	@Test
	public void summaryQueryWritesTheFileAndAnswersIn8583() throws Exception {
		// One summary row; its amounts come back in the file with two decimals, 100.5 as 100.50.
		sum.answer = Arrays.asList(Arrays.<Object> asList("20240105", "11005293", "上级参与者", 100.5, 20.25, 80.25));
		fileName.answer = "99306000000CHZ2024010500001.i";
		Map<String, String> reply = query("200700", "20240105|0|11005293");
		assertEquals("000000", reply.get("RET_CODE"));
		assertEquals("请求信息处理成功", reply.get("ADD_RSP_INFO"));
		assertEquals("200700", reply.get("TX_CODE"));
		assertEquals("21993000010000270", reply.get("CLI_SERIAL_NO"));
		// trim removes any padding the field carries around name|description.
		assertEquals("99306000000CHZ2024010500001.i|CIPS交易汇总查询文件", reply.get("FILEINFO").trim());
		// Only the length is checked, since the value does not come from the request.
		assertEquals(8, reply.get("LOC_DATE").length());
		// The middle 0 of FILLER1 is not passed on: the callback gets only the first and third
		// values.
		assertArrayEquals(new Object[] { "20240105", "11005293" }, sum.calls.get(0));
		assertArrayEquals(new Object[] { "CHZ", "20240105" }, fileName.calls.get(0));
		// The header is the date and the row count in eight digits; each row is numbered from 1
		// before its values.
		assertEquals("20240105|00000001|\n1|20240105|11005293|上级参与者|100.50|20.25|80.25|\n",
				file("99306000000CHZ2024010500001.i"));
		// The written file is also put in the eftp folder under DATA_SHARE_MIDDLE.
		assertTrue(new File(StandIn.folder("eftp"), ConstUtil.DATA_SHARE_MIDDLE + "/99306000000CHZ2024010500001.i")
				.isFile());
	}

	@Test
	public void fundsAndDetailsQueriesWriteTheirFiles() throws Exception {
		fund.answer = Arrays.asList(Arrays.<Object> asList("20240105", "11005293", "P", 1.5, 2.5, -1.0));
		fileName.answer = "99306000000CZJ2024010500001.i";
		Map<String, String> reply = query("200701", "20240105|0|11005293");
		assertEquals("99306000000CZJ2024010500001.i|CIPS可用资金查询文件", reply.get("FILEINFO").trim());
		assertArrayEquals(new Object[] { "20240105", "11005293" }, fund.calls.get(0));
		// Fund rows carry no row number, and the text column is space-padded, so P becomes "P   ".
		assertTrue(file("99306000000CZJ2024010500001.i").startsWith("20240105|00000001|\n20240105|11005293|P   "));

		details.answer = Arrays.asList(Arrays.<Object> asList(20240105L, 1L, 12.5, "20240105120000", "D", "6222",
				"C", "CN", "20240105120000", 12345678901L, "01", "B1", "20240105", "ORG1", "RCV1", "ORIG", "KIND",
				"note", "OK", 1L, "x"));
		fileName.answer = "99306000000CMX2024010500001.i";
		reply = query("200703", "20240105|1|2|3|4|5|6|7");
		assertEquals("000000", reply.get("RET_CODE"));
		assertEquals("99306000000CMX2024010500001.i|CIPS交易明细查询文件", reply.get("FILEINFO").trim());
		// All eight FILLER1 values reach the details callback as strings.
		assertArrayEquals(new Object[] { "20240105", "1", "2", "3", "4", "5", "6", "7" }, details.calls.get(0));
		// Index 1, because this is the second file name asked for in this test.
		assertArrayEquals(new Object[] { "CMX", "20240105" }, fileName.calls.get(1));
		// The numeric 1 is right-aligned in six characters, and 12.5 is written zero-padded with
		// two decimals.
		assertTrue(file("99306000000CMX2024010500001.i").contains("\n20240105|     1|000000000000000000012.50|"));
	}

	@Test
	public void variableFieldLongerThan99BytesComesBackWhole() throws Exception {
		sum.answer = new ArrayList<Object>();
		fileName.answer = "99306000000CHZ2024010500002.i";
		StringBuilder filler = new StringBuilder("20240105|0|11005293|");
		// Each 附 is two bytes in GB18030, so FILLER1 is 20 + 60 × 2 = 140 bytes, more than a
		// two-digit length prefix allows.
		for (int i = 0; i < 60; i++)
			filler.append("附");
		Map<String, String> reply = query("200700", filler.toString());
		assertEquals("000000", reply.get("RET_CODE"));
		// The reply echoes FILLER1 whole, so its three-digit prefix survives in both directions.
		assertEquals(filler.toString(), reply.get("FILLER1"));
		// An empty answer gives a count of 00000000, with no row and no trailing newline.
		assertEquals("20240105|00000000|", file("99306000000CHZ2024010500002.i"));
	}

	@Test
	public void jsonIsAnsweredThatThereIsNoCipsBusiness() throws Exception {
		// A body starting with '{' is not read as 8583: the reply is the fixed text and the
		// summary callback is never called.
		assertEquals("99{\"desp\":\"NO cips business!\"}", new String(send("{\"TX_CODE\":\"200700\"}".getBytes()), "GB2312"));
		assertEquals(0, sum.calls.size());
	}
}
