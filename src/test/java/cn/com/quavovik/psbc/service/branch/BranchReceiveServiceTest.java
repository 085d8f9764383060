/*
 * Drives ServiceManager.jigouReceiveService over its socket and checks what it saves. Setup writes
 * three sync files into the StandIn eftp folders and starts the service on Jgou_Receive_Port,
 * handing it ACCDAT and the shared `saved` recorder. Each test sends XML notices through `send`
 * and reads the RESPCODE of each reply. The `saved` calls are counted from a `before` mark,
 * because the recorder is static and JUnit fixes no test order.
 */
package cn.com.quavovik.psbc.service.branch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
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
import cn.com.quavovik.psbc.util.ConstUtil;
import standin.StandIn;

/** Branch and teller incremental sync: a notice on the port, the file over EFTP, the rows to the host. */
public class BranchReceiveServiceTest {

	@ClassRule
	public static WorkFolder tmp = new WorkFolder();

	/**
	 * The accounting date given to the service; BRANCH and TELLER carry it in their names and
	 * their files carry it as CLEARDATE, so both pass the date checks.
	 */
	static final String ACCDAT = "20130129";
	/**
	 * The third name field, 710030, is also the PCODE of the branch notice and the code the save
	 * receives as its second argument.
	 */
	static final String BRANCH = ConstUtil.BRANCH_SYSTEM_CODE + "_99306000000_710030_1100_" + ACCDAT + "_I_0001_0001.xml";
	static final String TELLER = ConstUtil.GUIYUAN_SYSTEM_CODE + "_99306000000_611120_1100_" + ACCDAT + "_I_0001_0001.xml";
	/**
	 * Same date in the name as BRANCH but a file whose CLEARDATE is 20130130, so the refusal test
	 * reaches the check on the file's content rather than on its name.
	 */
	static final String OTHER = BRANCH.replace("0001_0001", "0002_0001");
	/**
	 * Recorder passed to the service as its save callback; each entry of `calls` is one call's
	 * arguments, with [0] the parsed rows and [1] the code.
	 */
	static final Calls saved = new Calls(Boolean.TRUE);
	static Task task;

	@BeforeClass
	public static void start() throws Exception {
		// a downloaded file is also put on the file server
		tmp.fileServer();
		// BRANCH and OTHER go under the BRANCH_SYSTEM_CODE folder, and TELLER under the
		// GUIYUAN_SYSTEM_CODE folder.
		FileUtils.writeStringToFile(new File(StandIn.folder("eftp/" + ConstUtil.BRANCH_SYSTEM_CODE), BRANCH),
				dataFile(ACCDAT, "1001|+|Branch A|+|01|-|\n1002|+|Branch B|+|02|-|"), "UTF-8");
		FileUtils.writeStringToFile(new File(StandIn.folder("eftp/" + ConstUtil.GUIYUAN_SYSTEM_CODE), TELLER),
				dataFile(ACCDAT, "T01|+|Teller One|+|1001|-|"), "UTF-8");
		FileUtils.writeStringToFile(new File(StandIn.folder("eftp/" + ConstUtil.BRANCH_SYSTEM_CODE), OTHER),
				dataFile("20130130", "1003|+|Branch C|+|03|-|"), "UTF-8");
		task = SocketChannelPeer.start("jg", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.jigouReceiveService(ACCDAT, state, saved);
			}
		}, ServicePortManager.Jgou_Receive_Port);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
		// Removes the three names from the batch folders so a later run starts without them.
		new File(ConstUtil.BATCH_BRANCH_FILE_PATH, BRANCH).delete();
		new File(ConstUtil.BATCH_GUIYUAN_FILE_PATH, TELLER).delete();
		new File(ConstUtil.BATCH_BRANCH_FILE_PATH, OTHER).delete();
	}

	/** A sync file: CLEARDATE in the head, rows split on |+| in the body. */
	public static String dataFile(String clearDate, String rows) {
		// Rows sit between newlines inside DATA, one per line, so `rows` should separate its rows
		// with "\n".
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><DATAHEAD><EXT_PARAMETERS>"
				+ "<PARAMETER NAME=\"CLEARDATE\">" + clearDate + "</PARAMETER></EXT_PARAMETERS></DATAHEAD>"
				+ "<DATABODY><DATA>\n" + rows + "\n</DATA></DATABODY></root>";
	}

	/**
	 * `fields` is inserted as raw XML after PCODE inside pub, so the caller must supply
	 * well-formed elements.
	 */
	public static String notice(String pcode, String fields) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><pub><PCODE>" + pcode + "</PCODE>" + fields + "</pub></root>";
	}

	/** Sends a notice (frame length without the header) and gives the RESPCODE of the reply. */
	static String send(String pcode, String field, String fileName) throws Exception {
		// "%-64s" pads the file name with trailing spaces to 64 characters; a longer name is left
		// as it is.
		String reply = SocketChannelPeer.exchange(ServicePortManager.Jgou_Receive_Port,
				notice(pcode, field + "<FILE_NAME>" + String.format("%-64s", fileName) + "</FILE_NAME>"), 6, false);
		// The reply is the assertion message, so a failure shows the whole reply.
		assertTrue(reply, reply.contains("<PCODE>" + pcode + "</PCODE>"));
		int at = reply.indexOf("<RESPCODE>");
		// "<RESPCODE>" is 10 characters, so the code is the six after it:
		// "<RESPCODE>000000</RESPCODE>" gives "000000". A missing tag gives null, which fails any
		// assertEquals against a code.
		return at < 0 ? null : reply.substring(at + 10, at + 16);
	}

	@Test
	public void savesBranchAndTellerRows() throws Exception {
		int before = saved.calls.size();
		assertEquals("000000", send("710030", "<NETWORK_CODE>103</NETWORK_CODE>", BRANCH));
		// The teller notice uses PCODE 612070 and names the file's code, 611120, in FILE_DIGEST.
		assertEquals("000000", send("612070", "<FILE_DIGEST>611120</FILE_DIGEST>", TELLER));

		// Exactly two saves, in send order: branch first, then teller.
		assertEquals(before + 2, saved.calls.size());
		List<?> branches = (List<?>) saved.calls.get(before)[0];
		// "1002|+|Branch B|+|02|-|" is expected as {"1002", "Branch B", "02"}, with the trailing
		// |-| removed from the last field.
		assertArrayEquals(new String[] { "1002", "Branch B", "02" }, (String[]) branches.get(1));
		assertEquals("710030", saved.calls.get(before)[1]);
		List<?> tellers = (List<?>) saved.calls.get(before + 1)[0];
		assertArrayEquals(new String[] { "T01", "Teller One", "1001" }, (String[]) tellers.get(0));
		assertEquals("611120", saved.calls.get(before + 1)[1]);
	}

	@Test
	public void noticeForAnotherDateOrMissingFileIsRefused() throws Exception {
		int before = saved.calls.size();
		assertEquals("999999", send("710030", "<NETWORK_CODE>103</NETWORK_CODE>", BRANCH.replace(ACCDAT, "20130130")));
		assertEquals("999999", send("612070", "<FILE_DIGEST>611120</FILE_DIGEST>", TELLER.replace(ACCDAT, "20130130")));
		// the file's CLEARDATE is another day
		assertEquals("999999", send("710030", "<NETWORK_CODE>103</NETWORK_CODE>", OTHER));
		// a file that fails to download
		assertEquals("999999", send("710030", "<NETWORK_CODE>103</NETWORK_CODE>", BRANCH.replace("0001_0001", "0009_0001")));
		// The same BRANCH file with NETWORK_CODE 101 instead of 103 is refused as well.
		assertEquals("999999", send("710030", "<NETWORK_CODE>101</NETWORK_CODE>", BRANCH));
		// None of the five refused notices may reach the save callback.
		assertEquals(before, saved.calls.size());
	}
}
