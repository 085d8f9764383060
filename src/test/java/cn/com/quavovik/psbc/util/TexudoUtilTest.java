/*
 * Tests TexudoUtil's calls to the central system. Replies and failures are driven by tuxedo.*
 * settings set through StandIn, and the traffic is read back from SocketChannelPeer's tuxedo
 * records. Each test starts with a work directory and a central key, and @After clears every key
 * in KEYS.
 */
package cn.com.quavovik.psbc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.com.quavovik.psbc.service.SocketChannelPeer;
import standin.StandIn;

/** The Tuxedo calls to the central system, services from interface.properties ("A" or "A,B"). */
public class TexudoUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every key a test may set; restore() clears each one, so a key a test starts to set must be
	 * added here too.
	 */
	static final String[] KEYS = { "csp.key.99306000000", "tuxedo.NOTIFY.SEQNO", "tuxedo.NOTIFY.SEQNO.1",
			"tuxedo.NOTIFY.RESPCODE.1", "tuxedo.ZB_SENDMSG.RESPCODE", "tuxedo.ZB_SENDMSG.RESPINFO" };

	@Before
	public void settings() {
		StandIn.set("work.dir", tmp.getRoot().getPath());
		StandIn.set("csp.key.99306000000", "central-test-key");
	}

	@After
	public void restore() {
		for (String key : KEYS)
			StandIn.set(key, null);
	}

	private static Map<String, Object> request() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("PCODE", "010101");
		map.put("SEQNO", "S1");
		return map;
	}

	@Test
	public void statusNoticesComeBackAsRows() throws Exception {
		StandIn.set("tuxedo.NOTIFY.SEQNO", "N1");
		StandIn.set("tuxedo.NOTIFY.SEQNO.1", "N2");
		StandIn.set("tuxedo.NOTIFY.RESPCODE.1", "000000");
		Map<String, Object> map = request();
		List<List<String>> rows = TexudoUtil.queryStatusNotify(map);
		assertEquals(Arrays.asList("PCODE", "RESPCODE", "SEQNO", "MAC"), rows.get(0));
		// The first data row holds the request's PCODE, the first SEQNO and the MAC that
		// queryStatusNotify put into the request map; the next row holds occurrence 1, with blanks
		// for the fields it lacks.
		assertEquals(Arrays.asList("010101", "", "N1", map.get("MAC")), rows.get(1));
		assertEquals(Arrays.asList("", "000000", "N2", ""), rows.get(2));
		assertEquals(16, map.get("MAC").toString().length());
		assertTrue(SocketChannelPeer.records("tuxedo").contains("tpcall NOTIFY flags=0 request {"));
	}

	@Test
	public void theSecondServiceAnswersWhenTheFirstFails() throws Exception {
		StandIn.set("tuxedo.ZB_SENDMSG.RESPCODE", "000000");
		StandIn.set("tuxedo.ZB_SENDMSG.RESPINFO", "second link");
		Map<String, Object> reply = TexudoUtil.SendMessage(request());
		assertEquals("000000", reply.get("RESPCODE"));
		assertEquals("second link", reply.get("RESPINFO"));
		String tuxedo = SocketChannelPeer.records("tuxedo");
		assertTrue(tuxedo, tuxedo.contains("tpcall SENDMSG failed: no such service"));
		// SENDMSG is tried first and fails, so the reply comes from ZB_SENDMSG, which the records
		// show was called after the failure.
		assertTrue(tuxedo, tuxedo.indexOf("tpcall ZB_SENDMSG flags=0") > tuxedo.indexOf("tpcall SENDMSG failed"));
	}
}
