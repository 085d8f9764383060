/*
 * Holds one host and port parsed from ip:port text, with an enabled flag that starts true and is
 * volatile so other threads see changes to it.
 */
package com.quavovik.eibs.interfaceWork.remote;

/**
 * 路由节点：主机地址、端口及启用状态
 */
public class EndPoint {

	private String ipAddress;

	private int port;

	private volatile boolean enabled = true;

	public EndPoint(String ipAddress, int port) {
		this.ipAddress = ipAddress;
		this.port = port;
	}

	/**
	 * 解析"ip:port"，格式错误返回null
	 * @param hostAddress
	 * @return
	 */
	public static EndPoint tryParse(String hostAddress) {
		if (hostAddress == null) {
			return null;
		}
		String address = hostAddress.trim();
		// The last colon splits host from port, so " a:9000 " gives host a and port 9000; text
		// with no colon, or with the colon at index 0 and so no host, gives null.
		int idx = address.lastIndexOf(':');
		if (idx <= 0) {
			return null;
		}
		try {
			return new EndPoint(address.substring(0, idx).trim(), Integer.parseInt(address.substring(idx + 1).trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		return ipAddress + ":" + port + (enabled ? "" : "(disabled)");
	}
}
