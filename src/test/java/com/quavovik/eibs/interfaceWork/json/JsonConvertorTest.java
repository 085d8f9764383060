/*
 * Tests JsonConvertor's round trip between a map and JSON bytes, and that empty input gives an
 * empty map.
 */
package com.quavovik.eibs.interfaceWork.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class JsonConvertorTest {

	@Test
	public void mapToBytesAndBack() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("PCODE", "631080");
		map.put("AMOUNT", 12);
		byte[] bytes = JsonConvertor.mapToByte(map);
		assertEquals(new String(bytes), JsonConvertor.mapToString(map));

		Map<String, Object> back = JsonConvertor.byteToMap(bytes, Map.class);
		assertEquals("631080", back.get("PCODE"));
		// The integer 12 is expected back as a Double.
		assertEquals(Double.valueOf(12), back.get("AMOUNT"));
		assertEquals(2, back.size());
	}

	@Test
	public void emptyInputGivesEmptyMap() {
		Map<String, Object> map = JsonConvertor.byteToMap(new byte[0], Map.class);
		assertTrue(map.isEmpty());
		// The empty map must accept puts, so it cannot be an immutable empty map.
		map.put("RESPCODE", "999999");
		assertEquals(1, map.size());
	}
}
