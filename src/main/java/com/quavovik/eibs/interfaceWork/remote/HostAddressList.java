/*
 * Parses comma-separated ip:port text into EndPoints, keeps an error count per ip:port key and a
 * preferred host, and gives IPSwitcher its connection order. The list is only replaced with a
 * fresh copy, never changed in place. Error counts survive a replacement, because
 * setHostAddressList adds a zero count only for keys not yet present.
 */
package com.quavovik.eibs.interfaceWork.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 路由列表：按"ip:port,ip:port"配置的主机、各主机错误计数及优先主机
 */
public class HostAddressList {
	static final Log log = LogFactory.getLog(HostAddressList.class);

	/**
	 * 各主机("ip:port")错误计数
	 */
	public Map<String, Integer> hostAddressErrorMap = new ConcurrentHashMap<String, Integer>();

	/**
	 * Volatile and swapped whole, so a loop over it keeps one snapshot while another thread sets a
	 * new list.
	 */
	private volatile List<EndPoint> hostAddressList = new ArrayList<EndPoint>();

	private volatile EndPoint firstHostAddress;

	public HostAddressList(String name, String hostAddresses) {
		List<EndPoint> list = new ArrayList<EndPoint>();
		if (hostAddresses != null) {
			// Blank entries from doubled or trailing commas are skipped quietly, and malformed
			// ones are logged and dropped, so "a:1,,b:x" keeps only a:1.
			for (String hostAddress : hostAddresses.split(",")) {
				if (hostAddress.trim().length() == 0) {
					continue;
				}
				EndPoint point = EndPoint.tryParse(hostAddress);
				if (point == null) {
					log.warn(name + "地址格式错误:" + hostAddress);
				} else {
					list.add(point);
				}
			}
		}
		setHostAddressList(list);
		if (!list.isEmpty()) {
			// The first valid entry becomes the preferred host; with no valid entry it stays null.
			firstHostAddress = list.get(0);
		}
		log.info(name + ":" + list);
	}

	/**
	 * 替换路由列表，新主机错误计数从0开始
	 * @param list
	 */
	public void setHostAddressList(List<EndPoint> list) {
		for (EndPoint point : list) {
			String key = getEndPointHostAddress(point);
			if (!hostAddressErrorMap.containsKey(key)) {
				hostAddressErrorMap.put(key, 0);
			}
		}
		hostAddressList = new ArrayList<EndPoint>(list);
	}

	/**
	 * "ip:port"
	 * @param point
	 * @return
	 */
	public String getEndPointHostAddress(EndPoint point) {
		return point.getIpAddress() + ":" + point.getPort();
	}

	/**
	 * 按"ip:port"查找路由节点，未找到返回null
	 * @param hostAddress
	 * @return
	 */
	public EndPoint getHostEndPointByHostAddress(String hostAddress) {
		if (hostAddress == null) {
			return null;
		}
		for (EndPoint point : hostAddressList) {
			// Only the argument is trimmed, and the match ignores case; with duplicate entries the
			// first one in list order is returned.
			if (getEndPointHostAddress(point).equalsIgnoreCase(hostAddress.trim())) {
				return point;
			}
		}
		return null;
	}

	public void setHostEndPointStatusByHostAddress(String hostAddress, boolean enable) {
		EndPoint point = getHostEndPointByHostAddress(hostAddress);
		if (point != null) {
			point.setEnabled(enable);
		}
	}

	public void refreshHostEndPointAllEnable() {
		for (EndPoint point : hostAddressList) {
			point.setEnabled(true);
		}
	}

	public void refreshHostEndPointAllDisable() {
		for (EndPoint point : hostAddressList) {
			point.setEnabled(false);
		}
	}

	public EndPoint getFirstHostAddress() {
		return firstHostAddress;
	}

	public void setFirstHostAddress(EndPoint point) {
		this.firstHostAddress = point;
	}

	/**
	 * 各主机状态：HostAddress("ip:port")、Status(启用)
	 * @return
	 */
	public List<Map<String, Object>> getHostEndPointStatus() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (EndPoint point : hostAddressList) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("HostAddress", getEndPointHostAddress(point));
			map.put("Status", point.isEnabled());
			list.add(map);
		}
		return list;
	}

	/**
	 * 主机错误计数加1
	 * @param point
	 */
	void addHostError(EndPoint point) {
		String key = getEndPointHostAddress(point);
		// The map is concurrent, but this get-then-put takes two steps, so the lock keeps two
		// simultaneous failures counted as two.
		synchronized (hostAddressErrorMap) {
			Integer count = hostAddressErrorMap.get(key);
			hostAddressErrorMap.put(key, count == null ? 1 : count + 1);
		}
	}

	/**
	 * 连接顺序：优先主机在前，其余按列表顺序
	 * @return
	 */
	List<EndPoint> getOrderedHostAddressList() {
		List<EndPoint> list = new ArrayList<EndPoint>(hostAddressList);
		EndPoint first = firstHostAddress;
		if (first != null) {
			// Looking the preferred host up again by its ip:port text finds the equal entry in the
			// current list, so after a replacement that entry moves to the front; with no match
			// the copy keeps plain list order.
			EndPoint point = getHostEndPointByHostAddress(getEndPointHostAddress(first));
			if (point != null) {
				list.remove(point);
				list.add(0, point);
			}
		}
		return list;
	}
}
