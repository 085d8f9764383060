/*
 * Connects to the first enabled host in HostAddressList's order and counts an error against each
 * host that fails. It remembers the host and socket it reached, so later calls can reuse the
 * socket or mark that host.
 */
package com.quavovik.eibs.interfaceWork.remote;

import java.io.IOException;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 按路由列表取可用连接：从优先主机开始，连接失败计数并换下一台启用的主机
 */
public class IPSwitcher {
	static final Log log = LogFactory.getLog(IPSwitcher.class);

	private String name;

	private HostAddressList hostAddressList;

	private EndPoint currentEndPoint;

	private Socket currentSocket;

	public IPSwitcher(String name, HostAddressList hostAddressList) {
		this.name = name;
		this.hostAddressList = hostAddressList;
	}

	public IPSwitcher(String name, String hostAddresses) {
		this(name, new HostAddressList(name, hostAddresses));
	}

	/**
	 * 依次连接启用的主机，返回第一个连上的Socket；都连不上返回null
	 * @return
	 */
	public Socket getAvailableSocket() {
		for (EndPoint point : hostAddressList.getOrderedHostAddressList()) {
			// Disabled hosts are skipped without counting an error, so when every host is disabled
			// the method returns null at once.
			if (!point.isEnabled()) {
				continue;
			}
			String hostAddress = hostAddressList.getEndPointHostAddress(point);
			try {
				Socket socket = new Socket(point.getIpAddress(), point.getPort());
				currentEndPoint = point;
				currentSocket = socket;
				log.info(name + "连接主机:" + hostAddress);
				return socket;
			} catch (IOException e) {
				log.warn(name + "连接主机" + hostAddress + "失败:" + e.getMessage());
				hostAddressList.addHostError(point);
			}
		}
		log.error(name + "没有可连接的主机");
		// Clearing both fields makes getCurrentSocket try again on its next call and keeps
		// setCurrentHostError from counting against a stale host.
		currentEndPoint = null;
		currentSocket = null;
		return null;
	}

	/**
	 * 当前连接；尚未连接或已关闭时取可用连接
	 * @return
	 */
	public Socket getCurrentSocket() {
		// isClosed turns true only after a local close, so a socket the peer dropped is still
		// returned here.
		if (currentSocket != null && !currentSocket.isClosed()) {
			return currentSocket;
		}
		return getAvailableSocket();
	}

	/**
	 * 当前主机错误计数加1
	 */
	public void setCurrentHostError() {
		if (currentEndPoint != null) {
			hostAddressList.addHostError(currentEndPoint);
		}
	}

	/**
	 * 设置当前主机启用状态
	 * @param enabled
	 */
	public void setCurrentHostStatus(boolean enabled) {
		if (currentEndPoint != null) {
			currentEndPoint.setEnabled(enabled);
		}
	}
}
