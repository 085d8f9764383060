/*
 * Builds 8583 packets with make8583 and reads them back with analyze8583 to pin the
 * variable-length prefixes: FILLER1 takes a three-digit byte count, ADD_RSP_INFO a two-digit one.
 */
package cn.com.quavovik.psbc.service.rhqz.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The length prefix of variable 8583 fields: its digit count bounds the field, 999 bytes for three
 * digits, 99 bytes for two.
 */
public class Method8583Test {

	/**
	 * Concatenates text the given number of times; zero times gives "".
	 */
	static String repeat(String text, int times) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < times; i++)
			buf.append(text);
		return buf.toString();
	}

	@Test
	public void variableFieldLongerThan99BytesGoesOutAndComesBack() throws Exception {
		// 20 ASCII bytes plus 60 two-byte 附 in GB18030 make 140 bytes.
		String filler = "20240105|0|11005293|" + repeat("附", 60);
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("TX_CODE", "200700");
		fields.put("FILLER1", filler);
		byte[] packet = Method8583.make8583(fields);
		// After the first 16 bytes come TX_CODE, the three-digit length 140 and FILLER1, with
		// nothing in between.
		assertEquals("200700" + "140" + filler, new String(packet, 16, packet.length - 16, "GB18030"));
		Map<String, String> back = Method8583.analyze8583(packet);
		assertEquals(filler, back.get("FILLER1"));
		assertEquals("200700", back.get("TX_CODE"));
	}

	@Test
	public void twoDigitFieldOver99BytesRefusesTheMessage() throws Exception {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("TX_CODE", "200700");
		fields.put("ADD_RSP_INFO", repeat("x", 99));
		assertEquals(repeat("x", 99), Method8583.analyze8583(Method8583.make8583(fields)).get("ADD_RSP_INFO"));
		fields.put("ADD_RSP_INFO", repeat("x", 100));
		// At 100 bytes make8583 returns null rather than throwing, while 99 bytes still
		// round-trips.
		assertNull(Method8583.make8583(fields));
	}
}
