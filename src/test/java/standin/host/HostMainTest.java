/*
 * Starts and stops the whole host through HostMain, using settings written with StandIn.set and a
 * fresh temporary work folder and H2 file database for each test. Effects are checked through
 * records/callbacks.log. listen is itself used as a task entry and stores its state and thread in
 * static fields so the test can compare them with TaskManager.services. Other tests cover a cron
 * schedule, database login with a failure counter, and call's argument conversion.
 */
package standin.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sss.common.impl.ServiceThread;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.TaskManager;
import standin.StandIn;

public class HostMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These are static because the host calls listen as a static entry; the fields are volatile
	 * since the task thread writes them and the test thread reads them.
	 */
	static final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	static volatile Object state;
	static volatile Thread thread;

	/** A task entry: two listeners on one state, each closed by its stop callback. */
	public static void listen(IState state, Map<String, Object> map, ICallback opened, int count) throws IOException {
		HostMainTest.state = state;
		thread = Thread.currentThread();
		// Each listener gets its own stop callback, so stopping the one state must run all of
		// them; the test expects both of the two to be closed.
		for (int i = 0; i < count; i++) {
			final ServerSocket listener = new ServerSocket(0);
			listeners.add(listener);
			state.setStopCallback(new IState.IStopCallback() {
				public void stop() {
					try {
						listener.close();
					} catch (IOException e) {
					}
				}
			});
		}
		((ICallback) map.get("peerCallback")).invoke("peer");
		// The records show this as "listen.opened [2] -> true", which the test waits for.
		opened.invoke(count);
		// Keeps the task thread in the entry until the state says stop, so the thread is still
		// alive until stop is asked for.
		while (state.getContinued())
			state.sleep();
	}

	/**
	 * Target of the call test, whose string "4" must arrive as the int times.
	 */
	public static String repeat(String text, int times) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < times; i++)
			buf.append(text);
		return buf.toString();
	}

	@Before
	public void settings() throws IOException {
		StandIn.set("work.dir", tmp.getRoot().getPath());
		StandIn.set("db.url", "jdbc:h2:file:" + new File(tmp.getRoot(), "host").getAbsolutePath());
		// Clears tasks so each test runs only the tasks it sets itself.
		StandIn.set("tasks", "");
	}

	private String records() throws Exception {
		File file = new File(tmp.getRoot(), "records/callbacks.log");
		// Returns an empty string until the first record has been written.
		return file.exists() ? FileUtils.readFileToString(file, "UTF-8") : "";
	}

	private String await(String text) throws Exception {
		// Polls up to 100 times at 50 ms, about 5 seconds, then returns the records anyway so a
		// failing assert shows them.
		for (int i = 0; i < 100 && !records().contains(text); i++)
			Thread.sleep(50);
		return records();
	}

	@Test
	public void taskRunsEntryOnItsThreadAndStopsEveryListener() throws Exception {
		File scan = tmp.newFolder("scan");
		FileUtils.writeStringToFile(new File(scan, "a.txt"), "hello", "UTF-8");
		StandIn.set("tasks", "listen,scan");
		StandIn.set("task.listen.entry", "standin.host.HostMainTest.listen");
		StandIn.set("task.listen.slptim", "50");
		StandIn.set("listen.count", "2");
		StandIn.set("peerCallback", "callback");
		StandIn.set("task.scan.entry", "cn.com.quavovik.eibs.FileScanService.service1");
		StandIn.set("task.scan.slptim", "50");
		StandIn.set("scan.path", scan.getPath());
		HostMain.start();

		String records = await("listen.opened [2] -> true");
		assertTrue(records, records.contains("peerCallback [peer] -> true"));
		// The state handed to the entry must be the task's ServiceThread itself, and the entry
		// must run on that same thread.
		assertSame(TaskManager.services.get("listen"), state);
		assertSame(state, thread);
		records = await("scan.callback [stream:");
		// 8 is the length of "[stream:"; the saved file's path lies between it and the next "] ->
		// true".
		String saved = records.substring(records.indexOf("[stream:") + 8, records.indexOf("] -> true", records.indexOf("[stream:")));
		assertEquals("hello", FileUtils.readFileToString(new File(saved), "UTF-8"));

		// Kept before stop so its thread can still be checked afterwards.
		ServiceThread scanThread = TaskManager.services.get("scan");
		HostMain.stop();
		assertEquals(2, listeners.size());
		for (ServerSocket listener : listeners)
			assertTrue(listener.isClosed());
		assertFalse(thread.isAlive());
		assertFalse(scanThread.isAlive());

		// A stopped task starts again when the host asks for it.
		HostMain.start();
		assertTrue(TaskManager.services.get("scan").isAlive());
		HostMain.stop();
	}

	@Test
	public void scheduleFromSettingsFires() throws Exception {
		StandIn.set("quartz.hostTestWarn.method", "createSndWarningMsgQuartz");
		// This cron fires every second; the method is reset in finally so later tests do not
		// schedule it, even if start throws.
		StandIn.set("quartz.hostTestWarn.cron", "* * * * * ?");
		try {
			HostMain.start();
		} finally {
			StandIn.set("quartz.hostTestWarn.method", null);
		}
		assertTrue(await("hostTestWarn [] -> true").contains("hostTestWarn [] -> true"));
	}

	@Test
	public void loginWithRightAndWrongPassword() throws Exception {
		StandIn.set("login.context", "cn.com.quavovik.eibs.auth.DatabaseLoginContext");
		Connection conn = HostMain.connect();
		// The password is stored as the SHA-256 hex of "secret" with a failure count of 0, and one
		// menu row follows.
		PreparedStatement stmt = conn.prepareStatement("INSERT INTO usr (inr, nam, pwd, fltcnt, sta, lstpwddat) VALUES (?, ?, ?, 0, '0', ?)");
		stmt.setString(1, "1");
		stmt.setString(2, "alice");
		stmt.setString(3, DigestUtils.sha256Hex("secret"));
		stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
		stmt.executeUpdate();
		stmt = conn.prepareStatement("INSERT INTO frm (inr, pntinr, frm, dsp, typ, flg) VALUES ('1', NULL, 'office', 'host.test.menu', '0', '0')");
		stmt.executeUpdate();
		conn.close();

		String right = HostMain.login("alice", "secret");
		assertTrue(right, right.startsWith("login alice: true\nHomePageName: "));
		assertTrue(right, right.contains("host.test.menu [office]"));
		assertTrue(HostMain.login("alice", "wrong").startsWith("login alice: false "));
		conn = HostMain.connect();
		ResultSet rs = conn.createStatement().executeQuery("SELECT fltcnt FROM usr WHERE nam='alice'");
		rs.next();
		// The wrong password must raise the failure count from 0 to 1.
		assertEquals(1, rs.getInt(1));
		conn.close();
	}

	@Test
	public void callConvertsArgumentsToParameterTypes() throws Exception {
		// The string "4" is converted to repeat's int parameter, giving four copies of "ab".
		assertEquals("abababab", HostMain.call("standin.host.HostMainTest.repeat", new String[] { "ab", "4" }));
	}
}
