/*
 * Checks that AbsXmlResolver parses a GBK document, keeps its previous root when loadXml is given
 * malformed XML, tells XML from non-XML with or without an encoding, and ignores an empty value in
 * put.
 */
package com.quavovik.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AbsXmlResolverTest {

	@Test
	public void loadsXmlAndKeepsTheLastGoodDocument() {
		AbsXmlResolver xml = new AbsXmlResolver("<?xml version=\"1.0\" encoding=\"GBK\"?><MSG><NAME>张三</NAME></MSG>", "GBK");
		assertEquals("张三", xml.getRootElement().getChildText("NAME"));
		// The unclosed NAME makes loadXml return false, and the root from the earlier document
		// remains.
		assertFalse(xml.loadXml("<MSG><NAME></MSG>"));
		assertEquals("MSG", xml.getRootElement().getName());
		assertTrue(xml.isXml("<A/>"));
		assertFalse(xml.isXml("<A>"));
		assertTrue(xml.isXml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><A>é</A>", "UTF-8"));

		Map<String, String> map = new HashMap<String, String>();
		xml.put(map, "k", "v");
		// The empty value leaves the earlier "v" in place.
		xml.put(map, "k", "");
		assertEquals("v", map.get("k"));
	}
}
