/*
 * Reads a comma-separated address list from the jgtb key of trust.properties once, at class load,
 * and answers whether an address is in it by exact string match.
 */
package cn.com.quavovik.psbc.service.branch;

import cn.com.quavovik.psbc.util.PropertyUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.util.ContainerUtils;

public class BranchConfig {

	static final Log log = LogFactory.getLog(BranchConfig.class);

	public static int JGOU_RECEIVE_PORT = 8103;

	static List<String> trustList = new ArrayList<String>();

	static {
		try {
			String value = PropertyUtil.getProperty("trust.properties", "jgtb");
			if (!ContainerUtils.isEmpty(value)) {
				// Entries are not trimmed, so a value of a, b stores " b", which b alone never
				// matches.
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
