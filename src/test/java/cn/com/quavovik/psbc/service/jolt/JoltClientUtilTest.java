/*
 * Calls JoltClientUtil's teller register and logout with a teller map. It checks that the reply's
 * code and text come from the configured TELLERSVC answer and that PCODE is set for each
 * operation. The register test also reads the jolt record to check the call's target and input
 * fields.
 */
package cn.com.quavovik.psbc.service.jolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;

/** Teller register and logout over Jolt (service channelservername of services.properties). */
public class JoltClientUtilTest {

	@Rule
	public WorkFolder tmp = new WorkFolder();

	/**
	 * Puts four common fields in the map, then each key=value argument. Splitting on = keeps only
	 * the text before a second =, and an argument with no = throws.
	 */
	private static Map<String, Object> teller(String... fields) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("SEQNO", "S1");
		map.put("TELLER_CODE", "20000000001");
		map.put("IS_AUTH", "01");
		map.put("SYS_TRACE_NO", "T1");
		for (String field : fields)
			map.put(field.split("=")[0], field.split("=")[1]);
		return map;
	}

	@Test
	public void registersTheTeller() throws Exception {
		// Configures the RESPCODE and RESPINFO that the TELLERSVC call answers with in this test.
		tmp.set("jolt.TELLERSVC.RESPCODE", "000000");
		tmp.set("jolt.TELLERSVC.RESPINFO", "registered");
		Map<String, Object> reply = JoltClientUtil.sendUserRegister(
				teller("TELLER_NAME=ZHANG", "PERSONCODE=1101", "TELLER_INST=11005293"));
		assertEquals("000000", reply.get("RESPCODE"));
		assertEquals("registered", reply.get("RESPINFO"));
		// Register sets PCODE 612010. Logout sets 612030.
		assertEquals("612010", reply.get("PCODE"));
		String jolt = SocketChannelPeer.records("jolt");
		assertTrue(jolt, jolt.contains("call TELLERSVC at //127.0.0.1:17210 inputs PCODE[0]S=\"612010\":SEQNO[0]S=\"S1\":TELLER_NAME[0]S=\"ZHANG\""));
		// TRANSINST is not in the teller map, so the client adds it to the inputs itself.
		assertTrue(jolt, jolt.contains("TRANSINST[0]S=\"99306000000\""));
	}

	@Test
	public void logoutAnsweredWithAnErrorCodeGivesThatCode() throws Exception {
		tmp.set("jolt.TELLERSVC.RESPCODE", "TL0012");
		tmp.set("jolt.TELLERSVC.RESPINFO", "teller not signed on");
		Map<String, Object> reply = JoltClientUtil.sendUserLoginOut(teller("CHG_TELLER_NO=20000000002"));
		// An error code is handed back as given, together with its text.
		assertEquals("TL0012", reply.get("RESPCODE"));
		assertEquals("teller not signed on", reply.get("RESPINFO"));
		assertEquals("612030", reply.get("PCODE"));
	}
}
