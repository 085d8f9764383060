/*
 * Tests SimpleLoginContext through HostMain.login on an in-memory H2 database: any user with a
 * non-empty password logs in with a fixed menu, and an empty password is refused.
 */
package cn.com.quavovik.eibs.auth;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandIn;
import standin.host.HostMain;

public class SimpleLoginContextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void settings() {
		StandIn.set("work.dir", tmp.getRoot().getPath());
		StandIn.set("db.url", "jdbc:h2:mem:simplelogin");
		StandIn.set("login.context", "cn.com.quavovik.eibs.auth.SimpleLoginContext");
	}

	@After
	public void restore() {
		// Clears the login.context setting so it does not carry over to other tests.
		StandIn.set("login.context", null);
	}

	@Test
	public void anyUserWithAPasswordGetsTheShippedMenu() throws Exception {
		assertEquals("login teller: true\nmenu:\n  Root menu\n    Office [office]\n    Change password [dbeusp]\n    Monitor [monitor]",
				HostMain.login("teller", "any"));
		assertEquals("login teller: false User name / password is null.", HostMain.login("teller", ""));

		SimpleLoginContext auth = new SimpleLoginContext();
		// The header has two entries, the second carrying the password-change transaction dbeusp.
		assertEquals(2, auth.getHeader().size());
		assertEquals("dbeusp", auth.getHeader().get(1).getValue());
	}
}
