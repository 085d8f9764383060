/*
 * Checks TagValidate's field formats. generTagReg turns a format into a regex with one group per
 * token, and validateTag matches a value against it, optionally limited by a map of allowed values
 * per token. splitTag returns the matched pieces keyed by token number.
 */
package com.quavovik.validate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TagValidateTest {

	@Test
	public void fieldIsCheckedAndSplitByItsPattern() throws Exception {
		// Traced: 6!n gives exactly six digits, the bracketed 4!n an optional group of four
		// digits, and 2a one or two letters.
		assertEquals("(\\d{6})(\\d{4})?([A-Za-z]{1,2})", TagValidate.generTagReg("6!n[4!n]2a", null));
		assertTrue(TagValidate.validateTag("240305USD1000,50", "6!n3!a15d", null));
		// An optional part of two tokens may be left out as a whole.
		assertTrue(TagValidate.validateTag("240305", "6!n[3!a15d]", null));
		assertTrue(TagValidate.validateTag("/12345\r\nJOHN SMITH", "[/34x]\r\n35x", null));

		// Token 4 ([1!a]) would need a letter after C but finds 7, so an optional token that
		// matches nothing gets no key.
		Map<Integer, String[]> parts = TagValidate.splitTag("0701020102C70000,00NTRF12070102", "6!n[4!n]2a[1!a]15d1!a3!c16x", null);
		assertArrayEquals(new Integer[] { 1, 2, 3, 5, 6, 7, 8 }, parts.keySet().toArray(new Integer[0]));
		assertEquals("070102", parts.get(1)[0]);
		assertEquals("70000,00", parts.get(5)[0]);
		assertEquals("12070102", parts.get(8)[0]);

		Map<String, String> adj = new HashMap<String, String>();
		// Key "1" limits token 1 to CRED or SPRI; ABCD fits 4!c but is not in the list.
		adj.put("1", "CRED|SPRI");
		assertTrue(TagValidate.validateTag("SPRI", "4!c", adj));
		assertFalse(TagValidate.validateTag("ABCD", "4!c", adj));
	}

	@Test
	public void valueBreakingItsPatternIsRejected() {
		// The x character set accepts this punctuation, but ';' and '<' are refused, and 17
		// characters exceed 16x.
		assertTrue(TagValidate.validateTag("REF-2024/01?(A).B,'C'+{D}", "35x", null));
		assertFalse(TagValidate.validateTag("REF;1", "16x", null));
		assertFalse(TagValidate.validateTag("A<B", "16x", null));
		assertFalse(TagValidate.validateTag("12345678901234567", "16x", null));
		// Refused in turn: a five-digit date, an amount without a comma, and only two letters for
		// 3!a.
		assertFalse(TagValidate.validateTag("24035USD1000,50", "6!n3!a15d", null));
		assertFalse(TagValidate.validateTag("240305USD1000", "6!n3!a15d", null));
		assertFalse(TagValidate.validateTag("240305US1000,", "6!n3!a15d", null));
	}
}
