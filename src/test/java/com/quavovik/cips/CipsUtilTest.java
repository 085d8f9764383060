/*
 * Tests CipsUtil's XML schema validation and its text helpers: Base64 over UTF-8, line-wrapped
 * Base64, charset conversion, splitting on the |+| separator, and the check for message types that
 * need no signature. Files are written into a temporary folder. One validation goes through
 * HostMain.call, which takes the class-and-method name and a string array of arguments.
 */
package com.quavovik.cips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.host.HostMain;

public class CipsUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A schema whose Document holds a string MsgId and a decimal Amt, so an amount that is not a
	 * number fails validation.
	 */
	static final String XSD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:test:cips\""
			+ " xmlns=\"urn:test:cips\" elementFormDefault=\"qualified\">\n"
			+ "<xs:element name=\"Document\"><xs:complexType><xs:sequence>"
			+ "<xs:element name=\"MsgId\" type=\"xs:string\"/><xs:element name=\"Amt\" type=\"xs:decimal\"/>"
			+ "</xs:sequence></xs:complexType></xs:element>\n</xs:schema>\n";

	private File file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileUtils.writeStringToFile(f, text, "UTF-8");
		return f;
	}

	private String doc(String amt) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Document xmlns=\"urn:test:cips\"><MsgId>CIPS1</MsgId><Amt>" + amt
				+ "</Amt></Document>\n";
	}

	/** A CIPS message checked against a schema given by path, and by stream; one that fails its schema. */
	@Test
	public void validatesAgainstASchemaGivenByPath() throws Exception {
		String xsd = file("msg.xsd", XSD).getPath();
		File good = file("good.xml", doc("12.50"));
		File bad = file("bad.xml", doc("TWELVE"));
		// Through HostMain.call the boolean result comes back boxed, hence the comparison with
		// Boolean.TRUE.
		assertEquals(Boolean.TRUE, HostMain.call("com.quavovik.cips.CipsUtil.validatePath", new String[] { good.getPath(), xsd }));
		assertFalse(CipsUtil.validatePath(bad.getPath(), xsd));
		assertTrue(CipsUtil.validate(xsd, new FileInputStream(good)));
		assertFalse(CipsUtil.validate(xsd, new FileInputStream(bad)));
		// A truncated document is expected to give false, not an exception.
		assertFalse(CipsUtil.validate(xsd, new FileInputStream(file("cut.xml", "<Document xmlns=\"urn:test:cips\"><MsgId>"))));
	}

	/** Base64 in UTF-8, "|+|" rows cut at "|-|", and the text helpers. */
	@Test
	public void convertsAndSplitsText() throws Exception {
		String text = "CIPS 中文";
		assertEquals(text, CipsUtil.decode(CipsUtil.encode(text)));
		assertArrayEquals(text.getBytes("UTF-8"), CipsUtil.decodeBase64(CipsUtil.encode(text)));
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 10; i++)
			longText.append("0123456789");
		// For 100 characters encodeSafe is expected to break the Base64 after 76 characters, so
		// the first CRLF starts at index 76.
		assertEquals(77, CipsUtil.encodeSafe(longText.toString()).indexOf("\r\n") + 1);
		assertEquals(text, CipsUtil.bytesToString(CipsUtil.strToBytes(text, "GB18030"), "GB18030"));

		// Each line is cut at |-| and the part before it is split on |+|; blank lines give no row,
		// and a CRLF ending is treated like LF.
		List<String[]> rows = CipsUtil.dealJGitem("111 01000001|+|RemitNo|-|x\r\n01000010|+|RemitNo2|-|\n\n", "UTF-8");
		assertEquals(2, rows.size());
		assertArrayEquals(new String[] { "111 01000001", "RemitNo" }, rows.get(0));
		assertArrayEquals(new String[] { "01000010", "RemitNo2" }, rows.get(1));
		assertArrayEquals(new String[] { "a", "b", "c" }, CipsUtil.split("a|+|b|+|c", CipsUtil.SPLITREG));

		assertTrue(CipsUtil.notNeedSign("cips.111.001.01"));
		assertFalse(CipsUtil.notNeedSign("cips.999.001.01"));
		assertEquals("BC", CipsUtil.getSubStr("ABCDE", 1, 3));
		// A start index equal to the length yields null rather than an empty string.
		assertNull(CipsUtil.getSubStr("ABC", 3));
		assertTrue(CipsUtil.startWith("cips.111.001.01", "cips"));
		assertEquals("ABC", CipsUtil.codeTransfer("ABC", "GB18030"));
		try {
			CipsUtil.dealJGitem("  ", "UTF-8");
			fail("blank content accepted");
		} catch (IllegalArgumentException e) {
		}
	}
}
