/*
 * Tests DatabaseLoginContext against an H2 file database in a temporary folder. Setup fills in
 * users, menu items and grants. Each test then logs in either through HostMain.login, which
 * returns a text summary, or through the login helper, which runs the context directly on its own
 * committed connection. The tests check menus, home pages, lockout, password expiry and the usrlog
 * rows by SQL.
 */
package cn.com.quavovik.eibs.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sss.presentation.zk.ZkContext;
import org.sss.presentation.zk.ZkNullImpl;

import standin.StandIn;
import standin.host.HostMain;

public class DatabaseLoginContextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Connection conn;

	/** The host's database made from schema.sql, with users whose password is "secret". */
	@Before
	public void database() throws Exception {
		StandIn.set("work.dir", tmp.getRoot().getPath());
		StandIn.set("db.url", "jdbc:h2:file:" + new File(tmp.getRoot(), "host").getAbsolutePath());
		StandIn.set("login.context", "cn.com.quavovik.eibs.auth.DatabaseLoginContext");
		conn = HostMain.connect();
		// One day is 86,400,000 ms, so bob's password date lies 61 days back, alice's and
		// monitor's are today, and carol's is unset.
		long day = 24L * 60 * 60 * 1000;
		user("00000001", "alice", new java.sql.Date(System.currentTimeMillis()));
		user("00000002", "bob", new java.sql.Date(System.currentTimeMillis() - 61 * day));
		user("00000003", "carol", null);
		user("00000004", "monitor", new java.sql.Date(System.currentTimeMillis()));
		// In the first test's expected menu, item 13 (menu.secret) is absent despite its user
		// grant with flag '1'. Item 20 reaches alice through role R1, and menu.log, the only item
		// with '2', is repeated under menu.frequent.
		String[] sql = {
				"INSERT INTO frm VALUES ('10', NULL, NULL, 'menu.sys', '0', '0')",
				"INSERT INTO frm VALUES ('11', '10', 'usrmgr', 'menu.usr', '0', '0')",
				"INSERT INTO frm VALUES ('12', '10', 'logv', 'menu.log', '2', '0')",
				"INSERT INTO frm VALUES ('13', '10', 'secret', 'menu.secret', '0', '0')",
				"INSERT INTO frm VALUES ('20', NULL, 'rolonly', 'menu.rol', '1', '0')",
				"INSERT INTO rol VALUES ('R1')",
				"INSERT INTO url VALUES ('R1', '00000001')",
				"INSERT INTO frr VALUES ('rol', 'R1', '20', '0')",
				"INSERT INTO frr VALUES ('usr', '00000001', '13', '1')" };
		for (String s : sql)
			conn.createStatement().executeUpdate(s);
	}

	@After
	public void close() throws Exception {
		conn.close();
	}

	private void user(String inr, String name, java.sql.Date changed) throws Exception {
		// Every user starts with the SHA-256 hex of secret as password, no failures and status
		// '0'.
		PreparedStatement stmt = conn.prepareStatement("INSERT INTO usr (inr, nam, pwd, fltcnt, sta, lstpwddat) VALUES (?, ?, ?, 0, '0', ?)");
		stmt.setString(1, inr);
		stmt.setString(2, name);
		stmt.setString(3, DigestUtils.sha256Hex("secret"));
		stmt.setDate(4, changed);
		stmt.executeUpdate();
	}

	private String query(String sql) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery(sql);
		StringBuilder buf = new StringBuilder();
		// Joins the first column of every row, each followed by ';', for example "1|0;" for a
		// single row.
		while (rs.next())
			buf.append(rs.getString(1)).append(';');
		return buf.toString();
	}

	private DatabaseLoginContext login(String user, String password) throws Exception {
		DatabaseLoginContext auth = new DatabaseLoginContext();
		ZkContext ctx = new ZkContext();
		ctx.setGui(new ZkNullImpl(ctx));
		ctx.setAuth(auth);
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("j_username", user);
		parameters.put("j_password", password);
		Connection c = HostMain.connect();
		// The login runs on its own connection with auto-commit off and is then committed, so its
		// writes are visible to the queries on conn; the connection is closed even if login
		// throws.
		try {
			c.setAutoCommit(false);
			auth.login(c, parameters);
			c.commit();
		} finally {
			c.close();
		}
		return auth;
	}

	@Test
	public void loginBuildsTheMenuAndWritesTheLoginLog() throws Exception {
		assertEquals("login alice: true\nHomePageName: /layout.zul\nHomeTransaction: office\nmenu:\n  menu.sys\n    menu.usr [usrmgr]\n    menu.log [logv]\n  menu.rol [rolonly]"
				+ "\n  menu.frequent\n    menu.log [logv]", HostMain.login("alice", "secret"));
		assertTrue(HostMain.login("nobody", "secret").endsWith("false error.username.password"));
		// There is one usrlog row per attempt, in insert order: S for alice's success and E for
		// the unknown user.
		assertEquals("alice|LOGIN|S;nobody|LOGIN|E;", query("SELECT usrnam || '|' || act || '|' || sta FROM usrlog ORDER BY inr"));

		DatabaseLoginContext auth = login("alice", "secret");
		assertEquals("00000001", auth.getValue("usrinr"));
		assertEquals("office", auth.getHomeTransaction());
		assertEquals("/layout.zul", auth.getHomePageName());
		DatabaseLoginContext monitor = login("monitor", "secret");
		assertEquals("/monitor.zul", monitor.getHomePageName());
		assertEquals(-1, monitor.getSessionTimeout());
	}

	@Test
	public void wrongPasswordLocksTheUserAtTheFifthFailure() throws Exception {
		for (int i = 1; i <= 4; i++) {
			assertEquals("login alice: false error.username.password", HostMain.login("alice", "wrong"));
			// Each wrong password adds one to fltcnt, while the status stays '0' through the first
			// four.
			assertEquals(i + "|0;", query("SELECT fltcnt || '|' || sta FROM usr WHERE nam='alice'"));
		}
		assertEquals("login alice: false error.username.password", HostMain.login("alice", "wrong"));
		// The fifth failure sets status '2', after which even the right password is refused as
		// locked.
		assertEquals("5|2;", query("SELECT fltcnt || '|' || sta FROM usr WHERE nam='alice'"));
		assertEquals("login alice: false error.user.locked", HostMain.login("alice", "secret"));
		// Six error rows: five wrong passwords plus the attempt refused as locked.
		assertEquals("6", query("SELECT COUNT(*) FROM usrlog WHERE usrnam='alice' AND sta='E'").replace(";", ""));
	}

	@Test
	public void expiredPasswordLeadsToThePasswordChange() throws Exception {
		DatabaseLoginContext old = login("bob", "secret");
		assertTrue(old.getErrorText(), old.getErrorText().isEmpty());
		// bob's 61-day-old password logs in without error but lands on dbeusp with an empty menu;
		// carol, with no date, also lands on dbeusp.
		assertEquals("dbeusp", old.getHomeTransaction());
		assertTrue(old.getMenu().isEmpty());
		assertEquals("dbeusp", login("carol", "secret").getHomeTransaction());

		// Status '1' turns the same login into an error, reported by HostMain as
		// error.user.expired.
		conn.createStatement().executeUpdate("UPDATE usr SET sta='1' WHERE nam='bob'");
		assertFalse(login("bob", "secret").getErrorText().isEmpty());
		assertEquals("login bob: false error.user.expired", HostMain.login("bob", "secret"));
	}
}
