/*
 * Loads a comma-separated list of trusted source addresses from a cached property when
 * constructed, and answers exact-match membership queries through trust.
 */
package cn.com.quavovik.psbc.service;

import cn.com.quavovik.psbc.util.PropertyUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.util.ContainerUtils;

/**
 * 其他服务配置基于 源IP地址是否是信任的 ,本类载入信任地址列表
 */
public class AbsServiceConfig {
	static final Log log = LogFactory.getLog(AbsServiceConfig.class);
	protected List<String> trustList = new ArrayList<String>();

	/**
	 * 判断是否是配置的ip地址
	 * @param ip
	 * @return
	 */
	public boolean trust(String ip) {
		return trustList.contains(ip);
	}

	public AbsServiceConfig(String propertyFile, String propertyName) {
		try {
			String value = PropertyUtil.getCacheProperty(propertyFile, propertyName);
			if (!ContainerUtils.isEmpty(value)) {
				String[] trusts = value.split(",");
				for (String trust : trusts) {
					trustList.add(trust);
				}
			}
			log.info(new StringBuilder(String.valueOf(propertyName)).append("trust address:").toString());
			log.info(trustList);
		} catch (Exception e) {
			// On any exception the list keeps whatever was added so far, possibly nothing, so
			// unlisted addresses stay untrusted.
			log.warn("load trust.properties.", e);
		}
	}

}
