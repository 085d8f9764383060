/*
 * Checks CurrencyUtil's lookups between numeric and alphabetic ISO currency codes, in both
 * directions.
 */
package cn.com.quavovik.psbc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CurrencyUtilTest {

	@Test
	public void numericAndAlphaCodesBothWays() {
		assertEquals("CNY", CurrencyUtil.getCurrencyCode("156"));
		assertEquals("USD", CurrencyUtil.getCurrencyCode("840"));
		assertEquals("156", CurrencyUtil.getNumberCurrencyCode("CNY"));
		// The numeric code comes back as text with its leading zero kept.
		assertEquals("036", CurrencyUtil.getNumberCurrencyCode("AUD"));
		assertNull(CurrencyUtil.getCurrencyCode("999999"));
	}
}
