/*
 * Checks ConstUtil's settings, formats and parsers against fixed inputs, and PropertyUtil reading
 * and writing property files found through the thread context class loader. The test swaps that
 * loader for one rooted in a temporary folder so that setProperty writes a copy, and restore()
 * puts the original back afterwards.
 */
package cn.com.quavovik.psbc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConstUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Captured when the test object is built, before any swap.
	 */
	final ClassLoader loader = Thread.currentThread().getContextClassLoader();

	@After
	public void restore() {
		Thread.currentThread().setContextClassLoader(loader);
	}

	@Test
	public void settingsAndFormatsAsTheCallersUseThem() throws Exception {
		assertEquals("99700040000", ConstUtil.DSJ_SYSTEM_CODE);
		assertTrue(ConstUtil.IS_EFTP_UPLOAD);
		assertEquals("99700060000JGXZ000020240305A00010001.xml", ConstUtil.getPartyName("20240305"));
		// 12.345 is rounded up to two places, giving 12.35.
		assertEquals("12.35", ConstUtil.getPlaintValue("12.345"));
		// 12.34 times 10000 is 123400, zero-filled to 16 digits; Amount12ToString turns 0.29 into
		// 2900 in 12 digits; RateToString turns 0.035 times 1,000,000 into 35000 in 16 digits.
		assertEquals("0000000000123400", ConstUtil.Amount16ToString(12.34));
		assertEquals("000000002900", ConstUtil.Amount12ToString(0.29));
		assertEquals("0000000000035000", ConstUtil.RateToString(0.035));
		// Blank strings count as empty, and CheckAccdate ignores the trailing space.
		assertTrue(ConstUtil.isEmpty(" ") && !ConstUtil.isEmpty("x"));
		assertTrue(ConstUtil.CheckAccdate("20240305", "20240305 "));
		assertEquals("20240305093000", ConstUtil.XMLDdateToString(ConstUtil.StringToXmlDate("20240305093000")));
		assertEquals("2024-03-05", ConstUtil.formatDate(new GregorianCalendar(2024, Calendar.MARCH, 5).getTime(), "yyyy-MM-dd"));
		Map<String, Object> time = new LinkedHashMap<String, Object>();
		for (Object v : new Object[] { 2024.0, 3.0, 5.0, "x", 9.0, 7.0, 1.0 })
			time.put("k" + time.size(), v);
		// Numeric values are joined in insertion order, the first as four digits and the rest as
		// two digits each; the string value is skipped.
		assertEquals("20240305090701", ConstUtil.StringMapToString(time));
		assertEquals("b.xml", ConstUtil.getFileName("/out/b.xml"));
		File mt = tmp.newFile("202.sf2");
		FileUtils.writeStringToFile(mt, "{1:F01X}{2:I202Y}{4:\r\n:20:R\r\n-}", "UTF-8");
		// Returns block 4, from its opening brace to its closing one.
		assertEquals("{4:\r\n:20:R\r\n-}", ConstUtil.get202PartOfFour(mt.getPath()));

		assertEquals("EIBS", PropertyUtil.getProperty("services.properties", "strServiceCode"));
		// A missing property file yields an empty string rather than an exception.
		assertEquals("", PropertyUtil.getProperty("none.properties", "x"));
		File classes = tmp.newFolder("classes");
		FileUtils.writeStringToFile(new File(classes, "services.properties"), "hbs=000009\n", "ISO-8859-1");
		// With a null parent only the temp folder is searched, so setProperty rewrites the temp
		// copy; for a missing file it returns false.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { classes.toURI().toURL() }, null));
		assertTrue(PropertyUtil.setProperty("services.properties", "hbs", "000010"));
		assertEquals("000010", PropertyUtil.getProperty("services.properties", "hbs"));
		assertFalse(PropertyUtil.setProperty("none.properties", "hbs", "1"));
	}
}
