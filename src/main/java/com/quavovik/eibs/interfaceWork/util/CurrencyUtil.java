/*
 * Maps ISO 4217 numeric codes to alphabetic ones and back through java.util.Currency, writing
 * numeric codes as three zero-padded digits.
 */
package com.quavovik.eibs.interfaceWork.util;

import java.util.Currency;

/**
 * ISO 4217 数字货币代码与字母货币代码互转(java.util.Currency)
 */
public class CurrencyUtil {

	/**
	 * 根据数字货币代码获取货币代码，如156得CNY；未知代码返回null
	 * @param numberCurrencyCode
	 * @return
	 */
	public String getCurrencyCode(String numberCurrencyCode) {
		if (numberCurrencyCode == null) {
			return null;
		}
		String code = numberCurrencyCode.trim();
		for (Currency currency : Currency.getAvailableCurrencies()) {
			// Codes are compared as text against each currency's number padded to three digits, so
			// "36" finds nothing while "036" matches.
			if (code.equals(String.format("%03d", currency.getNumericCode()))) {
				return currency.getCurrencyCode();
			}
		}
		return null;
	}

	/**
	 * 根据货币代码获取数字货币代码，如CNY得156；未知代码返回null
	 * @param currencyCode
	 * @return
	 */
	public String getNumberCurrencyCode(String currencyCode) {
		if (currencyCode == null) {
			return null;
		}
		try {
			return String.format("%03d", Currency.getInstance(currencyCode.trim()).getNumericCode());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
