/*
 * Loads the comma-separated list under key cmpy in trust.properties once, when the class loads,
 * and answers whether an address string is in it.
 */
package cn.com.quavovik.psbc.service.company;

import cn.com.quavovik.psbc.util.PropertyUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.util.ContainerUtils;

public class CompanyConfig {

	static final Log log = LogFactory.getLog(CompanyConfig.class);

	public static int COMPANY_RECEIVE_PORT = 7105;

	static List<String> trustList = new ArrayList<String>();

	static {
		try {
			String value = PropertyUtil.getProperty("trust.properties", "cmpy");
			if (!ContainerUtils.isEmpty(value)) {
				String[] trusts = value.split(",");
				for (String trust : trusts) {
					// Entries are stored untrimmed, so spaces around commas make them fail the
					// exact match; if reading the property throws, the list stays empty.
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
