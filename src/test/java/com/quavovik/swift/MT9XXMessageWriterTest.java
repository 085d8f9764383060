/*
 * Builds an MT950 from a host map with MT9XXMessageWriter and compares the whole text. The result
 * is then read back with MessageReader.getSwfMsgInfoViaMsg to confirm the type, statement number
 * and closing amount. A map lacking the closing balance must yield null.
 */
package com.quavovik.swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MT9XXMessageWriterTest {

	/** An MT950 from the host's map, read back by the MT reader. */
	@Test
	public void writesMT950() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("SWT_RECE_BANK_NO", "BANKDEFFXXX");
		map.put("SWT_TAG20", "STMT0105");
		map.put("SWT_TAG25", "123456789");
		map.put("SWT_TAG28_STATEMENT", "12");
		map.put("SWT_TAG28_SEQUENCE", "1");
		map.put("SWT_TAG60", "C240104USD10000,00");
		// Each SWT_LIST61 entry becomes one :61: line, in list order.
		List<String> lines = new ArrayList<String>();
		lines.add("2401050105C500,00NTRFREF1//BANKREF1");
		lines.add("2401050105D200,00NTRFREF2");
		map.put("SWT_LIST61", lines);
		map.put("SWT_TAG62", "C240105USD10300,00");
		String msg = MT9XXMessageWriter.generMT950Message(map);
		// 28C joins SWT_TAG28_STATEMENT and SWT_TAG28_SEQUENCE with a slash ("12" and "1" give
		// "12/1"), while SWT_TAG60 and SWT_TAG62 are written as 60F and 62F.
		assertEquals("{1:F01EXBKZZZZAXXX0000000000}{2:I950BANKDEFFXXXXN}{4:\r\n:20:STMT0105\r\n:25:123456789\r\n"
				+ ":28C:12/1\r\n:60F:C240104USD10000,00\r\n:61:2401050105C500,00NTRFREF1//BANKREF1\r\n"
				+ ":61:2401050105D200,00NTRFREF2\r\n:62F:C240105USD10300,00\r\n-}", msg);
		Map<String, String> info = MessageReader.getSwfMsgInfoViaMsg(msg);
		assertEquals("950", info.get("mty"));
		assertEquals("12/1", info.get("bilnum"));
		// amt is read from 62F with a point in place of the comma: "10300,00" becomes "10300.00".
		assertEquals("10300.00", info.get("amt"));
		assertNull(info.get("valamt"));

		// With no SWT_TAG62 the writer returns null rather than a message without a closing
		// balance.
		map.remove("SWT_TAG62");
		assertNull(MT9XXMessageWriter.generMT950Message(map));
	}
}
