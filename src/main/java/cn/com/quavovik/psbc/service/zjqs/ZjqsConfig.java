/*
 * Holds fixed port settings and a list of trusted IP addresses that is read once, when the class
 * loads, from the "zjqs" key of trust.properties; trust checks an address against that list.
 */
package cn.com.quavovik.psbc.service.zjqs;

import cn.com.quavovik.psbc.util.PropertyUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.util.ContainerUtils;

public class ZjqsConfig {

	static final Log log = LogFactory.getLog(ZjqsConfig.class);
	
	public static int RECEIVE_PORT = 6103;
	public static String SEND_IP = "";
	public static int SEND_PORT = 8888;
	public static int GUIYUAN_RECEIVE_PORT = 8103;
	
	static List<String> trustList = new ArrayList<String>();

	static {
		try {
			String value = PropertyUtil.getProperty("trust.properties", "zjqs");
			if (!ContainerUtils.isEmpty(value)) {
				// Entries are split on commas without trimming, so "a, b" stores " b".
				String[] trusts = value.split(",");
				for (String trust : trusts) {
					trustList.add(trust);
				}
			}
			log.info(trustList);
		} catch (Exception e) {
			// If loading fails, the list stays as filled so far.
			log.warn("load trust.properties.", e);
		}
	}

	public static boolean trust(String ip) {
		// Matching is exact string equality.
		return trustList.contains(ip);
	}
}
