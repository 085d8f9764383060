/*
 * Drops a DayChangeNotify message into the incoming folder and runs KujiReceiveService.main on its
 * own thread. It waits for the three replies in the outgoing folder, then checks the new
 * accounting date written to services.properties. The listener thread gets a class loader over a
 * temporary classes folder that holds a copy of services.properties, so the date is written to
 * that copy. The thread is interrupted once the replies are there and must end within five
 * seconds.
 */
package cn.com.quavovik.psbc.service.kjpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.com.quavovik.psbc.util.ConstUtil;
import standin.StandIn;

public class KujiReceiveServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A DayChangeNotify on server2/dest1 gets Received, StartNotify and End replies on
	 * server2/dest2, and the new accounting date is stored in services.properties (here a copy on
	 * the listener thread's class path).
	 */
	@Test
	public void dayChangeNoticeIsAnsweredAndTheDateStored() throws Exception {
		// Points work.dir at the temporary folder, where the cpds folders below are laid out.
		StandIn.set("work.dir", tmp.getRoot().getPath());
		assertEquals("99306000000", ConstUtil.OWN_SYSTEM_CODE);
		File classes = tmp.newFolder("classes");
		InputStream is = getClass().getClassLoader().getResourceAsStream("services.properties");
		FileUtils.copyInputStreamToFile(is, new File(classes, "services.properties"));
		File in = new File(tmp.getRoot(), "cpds/server2/dest1");
		File out = new File(tmp.getRoot(), "cpds/server2/dest2");
		// The message is header lines, then a blank line, then the JSON body.
		FileUtils.writeStringToFile(new File(in, "20240306000000000-000001.msg"), "Send_sys_code=99100000000\nData_name=DayChangeNotify\n\n"
				+ "{\"system_id\":\"99100000000\",\"before_acc_date\":\"20240305\",\"acc_date\":\"20240306\",\"acc_date_token\":\"7\"}", "UTF-8");

		Thread listener = new Thread() {
			public void run() {
				KujiReceiveService.main(new String[] { "20" });
			}
		};
		// A null parent makes this loader find resources only in the classes folder, so
		// services.properties resolves to the copy.
		listener.setContextClassLoader(new URLClassLoader(new URL[] { classes.toURI().toURL() }, null));
		listener.start();
		// Polls every 20 ms for up to 250 rounds, about 5 seconds, until dest2 holds three files.
		for (int i = 0; i < 250 && (!out.isDirectory() || out.list().length < 3); i++)
			Thread.sleep(20);
		// main keeps listening, so interrupting the thread is how the test ends it.
		listener.interrupt();
		listener.join(5000);
		assertFalse(listener.isAlive());

		File[] replies = out.listFiles();
		// Sorted by file name so the replies line up with names in the order they were sent.
		Arrays.sort(replies);
		assertEquals(3, replies.length);
		String[] names = { "DayChangeNotifyReceived", "DayChangeStartNotify", "DayChangeEndNofity" };
		for (int i = 0; i < 3; i++) {
			String reply = FileUtils.readFileToString(replies[i], "UTF-8");
			assertTrue(reply, reply.contains("Data_name=" + names[i] + "\n") && reply.contains("Send_sys_code=99306000000\n"));
			// Each reply repeats the notice's dates and token, with system_id set to the own
			// system code 99306000000.
			assertTrue(reply, reply.endsWith("\n\n{\"system_id\":\"99306000000\",\"before_acc_date\":\"20240305\",\"acc_date\":\"20240306\",\"acc_date_token\":\"7\"}"));
		}
		Properties stored = new Properties();
		// Reads the copy that the listener thread wrote to.
		stored.load(FileUtils.openInputStream(new File(classes, "services.properties")));
		assertEquals("20240306", stored.getProperty("accdat"));
		assertEquals("000001", stored.getProperty("hbs"));
		assertEquals("99700040000", stored.getProperty("dsjSystemCode"));
	}
}
