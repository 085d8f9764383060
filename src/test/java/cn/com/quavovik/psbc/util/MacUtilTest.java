/*
 * Exercises MacUtil: MAC generation and verification under keys set through StandIn, the csp.log
 * record each call writes under the work directory, and the field arrays built for LJJZ and ZJQS
 * messages. The @After method clears both keys so later tests start with neither set.
 */
package cn.com.quavovik.psbc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandIn;

public class MacUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restore() {
		StandIn.set("csp.key.99306000000", null);
		StandIn.set("csp.key.99700010000", null);
	}

	/** The MAC is made under the own system code and checked under the international-business code. */
	@Test
	public void macMadeHereVerifiesWhenBothSubjectsShareTheKey() throws Exception {
		StandIn.set("work.dir", tmp.getRoot().getPath());
		String[] data = { "000001", null, "100.00" };
		// With neither key set yet, genMac answers null instead of a MAC.
		assertNull(MacUtil.genMac(data));
		StandIn.set("csp.key.99306000000", "k1");
		StandIn.set("csp.key.99700010000", "k1");
		byte[] mac = MacUtil.genMac(data);
		assertEquals(16, mac.length);
		// The array form must give the same MAC as this text, which has two spaces where the null
		// element sits.
		assertArrayEquals(mac, MacUtil.genMac("000001  100.00".getBytes()));
		assertTrue(MacUtil.verifyMac(new String(mac), data));
		assertFalse(MacUtil.verifyMac(new String(mac), new String[] { "000001", null, "100.01" }));
		StandIn.set("csp.key.99700010000", "k2");
		// Verifying under a different key for the international-business subject fails, although
		// the MAC bytes are unchanged.
		assertFalse(MacUtil.verifyMac(mac, data));
		String records = FileUtils.readFileToString(new File(tmp.getRoot(), "records/csp.log"), "UTF-8");
		assertTrue(records, records.contains("GenMac algo 2 subject 99306000000: " + new String(mac)));
		assertTrue(records, records.contains("VerifyMac algo 2 subject 99700010000: " + new String(mac) + " verified"));

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("PCODE", "020765");
		map.put("SEQNO", "42");
		map.put("AMOUNT", 1234.5);
		String[] ljjz = MacUtil.getEncDataStrForLJJZ(map);
		// The LJJZ array has 14 slots, and a slot with no source key, slot 1 here, stays null;
		// AMOUNT 1234.5 becomes 1234.50, right-aligned in 17 characters.
		assertEquals(14, ljjz.length);
		assertEquals("020765", ljjz[0]);
		assertNull(ljjz[1]);
		assertEquals("          1234.50", ljjz[2]);
		assertEquals("42", ljjz[3]);
		map.put("TX_AMOUNT", 7.0);
		map.put("CURRENCY", "CNY");
		String[] zjqs = MacUtil.getEncDataStrForZJQS(map);
		assertEquals("42", zjqs[0]);
		assertEquals("             7.00", zjqs[2]);
		assertEquals("CNY", zjqs[3]);
	}
}
