/*
 * Converts between currency codes and numeric currency codes by passing each call to a new
 * instance of the eibs interfaceWork CurrencyUtil. Both methods synchronize on this class, so
 * conversions run one at a time.
 */
package cn.com.quavovik.psbc.util;

/**
 * 货币代码、数字代码互转
 */
public class CurrencyUtil {

	/**
	 * 根据数字货币代码获取货币代码
	 *
	 * @param numberCurrencyCode 数字货币代码
	 * @return 货币代码
	 */
	public synchronized static String getCurrencyCode(String numberCurrencyCode) {
		com.quavovik.eibs.interfaceWork.util.CurrencyUtil currencyUtil = new com.quavovik.eibs.interfaceWork.util.CurrencyUtil();
		return currencyUtil.getCurrencyCode(numberCurrencyCode);
	}

	/**
	 * 根据货币代码获取数字货币代码
	 *
	 * @param currencyCode 货币代码
	 * @return 数字货币代码
	 */
	public synchronized static String getNumberCurrencyCode(String currencyCode) {

		com.quavovik.eibs.interfaceWork.util.CurrencyUtil currencyUtil = new com.quavovik.eibs.interfaceWork.util.CurrencyUtil();

		return currencyUtil.getNumberCurrencyCode(currencyCode);
	}
}
