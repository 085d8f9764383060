/*
 * Holds the coin service's network settings and an allow-list of caller addresses. The list is
 * loaded once when the class initializes, and trust() answers by exact string match against it.
 */
package cn.com.quavovik.psbc.service.coin;

import cn.com.quavovik.psbc.util.PropertyUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.util.ContainerUtils;

public class CoinConfig {
	static final Log log = LogFactory.getLog(CoinConfig.class);

	public static int RECEIVE_PORT = 7103;

	public static String SEND_IP = "172.29.32.41";

	public static int SEND_PORT = 8888;

	static List<String> trustList = new ArrayList<String>();

	static {
		// Entries are split on commas and kept untrimmed, so "a, b" yields " b". A failure here is
		// only logged, and trust() returns false for any address that did not get into the list.
		try {
			String value = PropertyUtil.getProperty("trust.properties",
					"coinstar");
			if (!ContainerUtils.isEmpty(value)) {
				String[] trusts = value.split(",");
				for (String trust : trusts) {
					trustList.add(trust);
				}
			}
			log.info(trustList);
		} catch (Exception e) {
			log.warn("load trust.properties.", e);
		}
	}

	public static boolean trust(String ip) {
		return trustList.contains(ip);
	}

}
