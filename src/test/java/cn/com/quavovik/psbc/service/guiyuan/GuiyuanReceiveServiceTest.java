/*
 * Starts the teller sync listener, sends it 611120 notices that name a file, and checks the XML
 * reply code and the host callback. Before each test, hub places the teller file in the EFTP
 * folder for the teller system code. The service fetches the file from there and hands its rows to
 * the callback together with the notice's code. A notice naming a file that is not in that folder
 * is answered 999999 and makes no callback.
 */
package cn.com.quavovik.psbc.service.guiyuan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;
import cn.com.quavovik.psbc.service.branch.BranchReceiveServiceTest;
import cn.com.quavovik.psbc.util.ConstUtil;
import standin.StandIn;

/** Teller sync on its own listener: a 611120 notice, the file over EFTP, the rows to the host. */
public class GuiyuanReceiveServiceTest {

	@Rule
	public WorkFolder tmp = new WorkFolder();

	static final String TELLER = ConstUtil.GUIYUAN_SYSTEM_CODE + "_99306000000_611120_1100_20130129_I_0001_0003.xml";

	@Before
	public void hub() throws Exception {
		// a downloaded file is also put on the file server
		tmp.fileServer();
		// Writes two rows of three values, separated by |+| and ended by |-|, through
		// BranchReceiveServiceTest.dataFile with the date 20130129.
		FileUtils.writeStringToFile(new File(StandIn.folder("eftp/" + ConstUtil.GUIYUAN_SYSTEM_CODE), TELLER),
				BranchReceiveServiceTest.dataFile("20130129", "T01|+|Teller One|+|1001|-|\nT02|+|Teller Two|+|1002|-|"), "UTF-8");
		tmp.made(new File(ConstUtil.BATCH_GUIYUAN_FILE_PATH, TELLER));
	}

	@Test
	public void savesTellerRowsAndRefusesMissingFile() throws Exception {
		// Answering TRUE lets the save succeed, and every call's arguments are kept in calls.
		final Calls saved = new Calls(Boolean.TRUE);
		Task task = SocketChannelPeer.start("gy", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.guiyuanReceiveService(state, saved);
			}
		}, ServicePortManager.Guiyuan_Receive_Port);
		try {
			assertTrue(send(TELLER).endsWith("<RESPCODE>000000</RESPCODE></pub></root>"));
			assertEquals(1, saved.calls.size());
			// The first argument is the list of parsed rows.
			List<?> rows = (List<?>) saved.calls.get(0)[0];
			assertEquals(2, rows.size());
			// Each row arrives as a String array split on |+|, without the |-| ending.
			assertArrayEquals(new String[] { "T02", "Teller Two", "1002" }, (String[]) rows.get(1));
			// The second argument is the notice's transaction code.
			assertEquals("611120", saved.calls.get(0)[1]);

			// a file that fails to download is refused
			assertTrue(send("missing.xml").endsWith("<RESPCODE>999999</RESPCODE></pub></root>"));
			// Still one call, so the refused notice saved nothing.
			assertEquals(1, saved.calls.size());
		} finally {
			task.stop();
		}
	}

	/**
	 * Wraps the name in a FILE_NAME element of a 611120 notice and returns the reply text. The
	 * caller checks only how that text ends.
	 */
	private String send(String fileName) throws Exception {
		return SocketChannelPeer.exchange(ServicePortManager.Guiyuan_Receive_Port,
				BranchReceiveServiceTest.notice("611120", "<FILE_NAME>" + fileName + "</FILE_NAME>"), 6, true);
	}
}
