package com.quavovik.config;

import cn.com.quavovik.psbc.util.PropertyUtil;

/**
 * Settings of the channel transfer client: the transfer server's address ("host:port") from
 * services.properties {@code transferServer}.
 */
public class ConfigManager {

	private static final String DEFAULT_SERVER = "127.0.0.1:8090";

	private String server;

	public ConfigManager() {
		server = PropertyUtil.getCacheProperty("services.properties", "transferServer");
		if (server == null || server.length() == 0) {
			server = DEFAULT_SERVER;
		}
	}

	public String getServer() {
		return server;
	}
}
