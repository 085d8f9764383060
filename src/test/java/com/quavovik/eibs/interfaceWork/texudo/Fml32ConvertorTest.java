package com.quavovik.eibs.interfaceWork.texudo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.quavovik.psbc.service.coin.FML32FieldTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import weblogic.wtc.jatmi.TypedFML32;

public class Fml32ConvertorTest {

	// Keys are field names of the table; NAME.n is occurrence n, and the map read back keys
	// occurrence 0 as NAME. Names the table does not know are left out.
	@Test
	public void mapToFml32AndBackByName() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("PCODE", "634050");
		map.put("AMOUNT", 1234.5);
		map.put("FILLER1.0", "first");
		map.put("FILLER1.2", "third");
		map.put("RECEIPTNO", "1234567890");
		map.put("NOSUCHFIELD", "x");
		Fml32Convertor convertor = new Fml32Convertor();

		TypedFML32 fml32 = convertor.getFml32FromMap(new TypedFML32(new FML32FieldTable()), map);
		assertEquals("634050", fml32.Fget(FML32FieldTable.PCODE, 0));
		assertEquals(3, fml32.Foccur(FML32FieldTable.FILLER1));

		Map<String, Object> back = convertor.getJsonMapFromFml32(fml32);
		assertEquals("634050", back.get("PCODE"));
		assertEquals(Double.valueOf(1234.5), back.get("AMOUNT"));
		assertEquals("first", back.get("FILLER1"));
		assertEquals("", back.get("FILLER1.1"));
		assertEquals("third", back.get("FILLER1.2"));
		assertEquals("1234567890", back.get("RECEIPTNO"));
		assertFalse(back.containsKey("NOSUCHFIELD"));
		assertEquals(6, back.size());
	}

	// A header row of the present fields, then one row per occurrence; nothing for no buffer.
	@Test
	public void notifyRowsPerOccurrence() throws Exception {
		Fml32Convertor convertor = new Fml32Convertor();
		assertTrue(convertor.getNotifyListFromFml32(null).isEmpty());
		assertTrue(convertor.getJsonMapFromFml32(new TypedFML32(new FML32FieldTable())).isEmpty());

		TypedFML32 fml32 = new TypedFML32(new FML32FieldTable());
		fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
		fml32.Fchg(FML32FieldTable.NOTEINFO, 0, "a");
		fml32.Fchg(FML32FieldTable.NOTEINFO, 1, "b");
		List<List<String>> rows = convertor.getNotifyListFromFml32(fml32);
		assertEquals(Arrays.asList(Arrays.asList("RESPCODE", "NOTEINFO"), Arrays.asList("000000", "a"),
				Arrays.asList("", "b")), rows);
	}
}
