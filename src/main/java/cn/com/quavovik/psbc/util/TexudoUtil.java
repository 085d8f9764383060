/*
 * Static helpers that send request maps to remote services over TexudoConnection and turn the
 * replies back into Java values. Each method takes the same path: optionally add a MAC to the map,
 * convert the map to a TypedFML32 buffer with Fml32Convertor, look up service names in
 * interface.properties, send, and convert the reply buffer back. Most methods read a
 * comma-separated list of names and fall back from the first to the second when the first reply is
 * empty. Every method is static synchronized, so they all share one class lock and only one call
 * of any of them runs at a time.
 */
package cn.com.quavovik.psbc.util;

import cn.com.quavovik.psbc.service.coin.FML32FieldTable;
import com.quavovik.eibs.interfaceWork.texudo.Fml32Convertor;
import com.quavovik.eibs.interfaceWork.texudo.TexudoConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.util.ContainerUtils;

import weblogic.wtc.jatmi.TypedFML32;

public class TexudoUtil {
	static final Log logger = LogFactory.getLog(TexudoUtil.class);

	/****
	 * 报文转发
	 * 
	 * @param map
	 * @return
	 */
	public synchronized static Map<String, Object> SendMessage(Map<String, Object> map) {
		// The MAC is computed from the incoming map and stored under "MAC" before the FML32
		// conversion, so the caller's map is changed and the MAC travels in the request; when
		// genMac returns null no MAC field is added.
		String[] encData = MacUtil.getEncDataStrForLJJZ(map);
		byte[] encBuff = MacUtil.genMac(encData);
		if (encBuff != null) {
			map.put("MAC", new String(encBuff));
		}

		logger.info("准备向逻辑集中发送报文:");
		logger.info(map);
		Fml32Convertor fml32Convertor = new Fml32Convertor();
		FML32FieldTable fieldTable = new FML32FieldTable();
		TypedFML32 fml32 = new TypedFML32(fieldTable);
		// Reply holder starts as an empty buffer, so if no service is tried it is still converted
		// below.
		TypedFML32 tmpfml32 = new TypedFML32(fieldTable);
		fml32 = fml32Convertor.getFml32FromMap(fml32, map);
		try {
			String callName = cn.com.quavovik.psbc.util.PropertyUtil.getCacheProperty("interface.properties", "SendMessageFunctionName");
			if (!ContainerUtils.isEmpty(callName)) {
				// For "a,b" the first name is "a" and the fallback is "b"; for "a" there is no
				// fallback; for ",b" the first name is empty, nothing is sent, and the empty reply
				// buffer is converted.
				String[] callNames = callName.split(",");
				// 域链接一
				callName = callNames[0];
				if (!ContainerUtils.isEmpty(callName)) {
					logger.info("尝试SendMessageFunctionName域链接1：" + callName);
					TexudoConnection conn = new TexudoConnection(callName);
					try {
						tmpfml32 = conn.send(fml32);
						// An empty reply is treated as the first service being unavailable and is
						// the only trigger for trying the second name; an exception skips the
						// fallback and goes to the outer catch.
						if (ContainerUtils.isEmpty(tmpfml32)) {
							logger.info("SendMessageFunctionName域链接1：" + callName + ",不可用");
							// 域链接2
							callName = callNames.length > 1 ? callNames[1] : "";
							if (!ContainerUtils.isEmpty(callName)) {
								logger.info("尝试SendMessageFunctionName域链接2：" + callName);
								// The first connection is closed before the variable is reused,
								// because the finally block only sees the last connection
								// assigned.
								conn.close();
								conn = new TexudoConnection(callName);
								tmpfml32 = conn.send(fml32);
								if (ContainerUtils.isEmpty(tmpfml32))
									logger.info("SendMessageFunctionName域链接2：" + callName + ",不可用");
							}
						}
					} finally {
						conn.close();
					}
				}
				logger.info("收到逻辑集中返回.");
				Map<String, Object> responseMap = fml32Convertor.getJsonMapFromFml32(tmpfml32);
				logger.info(responseMap);

				// Returned even when both services gave empty replies, so the caller gets whatever
				// the converter makes of an empty buffer rather than null.
				return responseMap;
			}
			logger.info("SendMessageFunctionName未配置");

		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		}
		// Reached only when the property is empty or an exception was caught.
		return null;
	}

	/****
	 * 报文转发
	 * 
	 * @param map
	 * @return
	 */
	public synchronized static Map<String, Object> SendMessageToGjyw(Map<String, Object> map) {
		String[] encData = MacUtil.getEncDataStrForLJJZ(map);
		byte[] encBuff = MacUtil.genMac(encData);
		if (encBuff != null) {
			map.put("MAC", new String(encBuff));
		}

		logger.info("准备向逻辑集中发送报文:");
		logger.info(map);
		Fml32Convertor fml32Convertor = new Fml32Convertor();
		FML32FieldTable fieldTable = new FML32FieldTable();
		TypedFML32 fml32 = new TypedFML32(fieldTable);
		fml32 = fml32Convertor.getFml32FromMap(fml32, map);
		try {
			TexudoConnection conn = new TexudoConnection(
					cn.com.quavovik.psbc.util.PropertyUtil.getCacheProperty("interface.properties", "AsynchronousFunctionNameToGjyw"));
			fml32 = conn.send(fml32);

			logger.info("收到逻辑集中返回.");
			Map<String, Object> responseMap = fml32Convertor.getJsonMapFromFml32(fml32);
			logger.info(responseMap);
			// Close runs only on success; on any exception the method returns null.
			conn.close();
			return responseMap;
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
			return null;
		}
	}

	/****
	 * 网络测试
	 * 
	 * @param map
	 * @return
	 */
	public synchronized static Map<String, Object> NetworkTest(Map<String, Object> map) {
		logger.info("准备向逻辑集中发送网络测试:");
		logger.info(map);
		Fml32Convertor fml32Convertor = new Fml32Convertor();
		FML32FieldTable fieldTable = new FML32FieldTable();
		TypedFML32 fml32 = new TypedFML32(fieldTable);
		fml32 = fml32Convertor.getFml32FromMap(fml32, map);
		TypedFML32 tmpfml32 = new TypedFML32(fieldTable);
		fml32Convertor.getJsonMapFromFml32(fml32);
		try {
			String callName = cn.com.quavovik.psbc.util.PropertyUtil.getCacheProperty("interface.properties", "NetworkTestFunctionName");
			if (ContainerUtils.isEmpty(callName)) {
				logger.info("NetworkTestFunctionName未配置");
			} else {
				String[] callNames = callName.split(",");
				// 域链接一
				callName = callNames[0];
				if (!ContainerUtils.isEmpty(callName)) {
					logger.info("尝试NetworkTestFunctionName域链接1：" + callName);
					TexudoConnection conn = new TexudoConnection(callName);
					tmpfml32 = conn.send(fml32);
					if (ContainerUtils.isEmpty(tmpfml32)) {
						logger.info("NetworkTestFunctionName域链接1：" + callName + ",不可用");
						// 域链接2
						callName = callNames.length > 1 ? callNames[1] : "";
						if (!ContainerUtils.isEmpty(callName)) {
							logger.info("尝试NetworkTestFunctionName域链接2：" + callName);
							conn.close();
							conn = new TexudoConnection(callName);
							tmpfml32 = conn.send(fml32);
							if (ContainerUtils.isEmpty(tmpfml32))
								logger.info("NetworkTestFunctionName域链接2：" + callName + ",不可用");
						}
					}
					conn.close();
				}
				logger.info("收到逻辑集中返回.");
				Map<String, Object> responseMap = fml32Convertor.getJsonMapFromFml32(tmpfml32);
				logger.info(responseMap);
				// A response map is returned whenever the property is set; null only when it is
				// missing or an exception occurred.
				return responseMap;
			}
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		}
		return null;
	}

	/****
	 * 主机通知
	 * 
	 * @param map
	 * @return
	 */
	public synchronized static List<List<String>> queryStatusNotify(Map<String, Object> map) {
		String[] encData = MacUtil.getEncDataStrForLJJZ(map);
		byte[] encBuff = MacUtil.genMac(encData);
		if (encBuff != null) {
			map.put("MAC", new String(encBuff));
		}
		// Starts as an empty list so that a missing property or an exception yields an empty list,
		// never null.
		List<List<String>> statusRecordList = new ArrayList<List<String>>();
		try {
			logger.info("准备向逻辑集中发送主机通知消息请求:");
			// The request map is logged at debug level here, unlike SendMessage which logs it at
			// info.
			logger.debug(map);
			Fml32Convertor fml32Convertor = new Fml32Convertor();
			FML32FieldTable fieldTable = new FML32FieldTable();
			TypedFML32 fml32 = new TypedFML32(fieldTable);
			TypedFML32 tmpfml32 = new TypedFML32(fieldTable);
			fml32 = fml32Convertor.getFml32FromMap(fml32, map);
			fml32Convertor.getJsonMapFromFml32(fml32);
			String callName = cn.com.quavovik.psbc.util.PropertyUtil.getCacheProperty("interface.properties", "NotifyFunctionName");
			if (ContainerUtils.isEmpty(callName)) {
				logger.info("NotifyFunctionName未配置");
			} else {
				String[] callNames = callName.split(",");
				// 域链接一
				callName = callNames[0];
				if (!ContainerUtils.isEmpty(callName)) {
					logger.info("尝试NotifyFunctionName域链接1：" + callName);
					TexudoConnection conn = new TexudoConnection(callName);
					tmpfml32 = conn.send(fml32);
					if (ContainerUtils.isEmpty(tmpfml32)) {
						logger.info("NotifyFunctionName域链接1：" + callName + ",不可用");
						// 域链接2
						callName = callNames.length > 1 ? callNames[1] : "";
						if (!ContainerUtils.isEmpty(callName)) {
							logger.info("尝试NotifyFunctionName域链接2：" + callName);
							conn.close();
							conn = new TexudoConnection(callName);
							tmpfml32 = conn.send(fml32);
							if (ContainerUtils.isEmpty(tmpfml32))
								logger.info("NotifyFunctionName域链接2：" + callName + ",不可用");
						}
					}
					conn.close();
				}
				logger.info("收到逻辑集中返回.");
				// The list replaces the initial empty one only after a reply, possibly empty, has
				// been received.
				statusRecordList = fml32Convertor.getNotifyListFromFml32(tmpfml32);
				logger.info(statusRecordList);
			}
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		}

		return statusRecordList;
	}

	/****
	 * 主机通知应答
	 * 
	 * @param map
	 */
	public synchronized static void queryStatusNotifyReplay(Map<String, Object> map) {
		String[] encData = MacUtil.getEncDataStrForLJJZ(map);
		byte[] encBuff = MacUtil.genMac(encData);
		if (encBuff != null) {
			map.put("MAC", new String(encBuff));
		}

		try {
			logger.info("准备向逻辑集中发送主机通知消息确认:");
			logger.debug(map);
			Fml32Convertor fml32Convertor = new Fml32Convertor();
			FML32FieldTable fieldTable = new FML32FieldTable();
			TypedFML32 fml32 = new TypedFML32(fieldTable);
			TypedFML32 tmpfml32 = new TypedFML32(fieldTable);
			fml32 = fml32Convertor.getFml32FromMap(fml32, map);
			fml32Convertor.getJsonMapFromFml32(fml32);
			String callName = cn.com.quavovik.psbc.util.PropertyUtil.getCacheProperty("interface.properties", "NotifyFunctionName");
			if (ContainerUtils.isEmpty(callName)) {
				logger.info("NotifyFunctionName未配置");
			} else {
				String[] callNames = callName.split(",");
				// 域链接一
				callName = callNames[0];
				if (!ContainerUtils.isEmpty(callName)) {
					logger.info("尝试NotifyFunctionName域链接1：" + callName);
					TexudoConnection conn = new TexudoConnection(callName);
					tmpfml32 = conn.send(fml32);
					if (ContainerUtils.isEmpty(tmpfml32)) {
						logger.info("NotifyFunctionName域链接1：" + callName + ",不可用");
						// 域链接2
						callName = callNames.length > 1 ? callNames[1] : "";
						if (!ContainerUtils.isEmpty(callName)) {
							logger.info("尝试NotifyFunctionName域链接2：" + callName);
							conn.close();
							conn = new TexudoConnection(callName);
							tmpfml32 = conn.send(fml32);
							if (ContainerUtils.isEmpty(tmpfml32))
								logger.info("NotifyFunctionName域链接2：" + callName + ",不可用");
						}
					}
					conn.close();
				}
				logger.info("收到逻辑集中返回.");
				Map<String, Object> responseMap = fml32Convertor.getJsonMapFromFml32(tmpfml32);
				logger.info(responseMap);
			}
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		}
	}

	/****
	 * 主机文件通知
	 * 
	 * @param map
	 * @return
	 */
	public synchronized static Object queryFinlAdv(Map<String, Object> map) {
		String[] encData = MacUtil.getEncDataStrForLJJZ(map);
		byte[] encBuff = MacUtil.genMac(encData);
		if (encBuff != null) {
			map.put("MAC", new String(encBuff));
		}
		try {
			logger.info("准备向逻辑集中发送文件通知消息请求:");
			logger.debug(map);
			Fml32Convertor fml32Convertor = new Fml32Convertor();
			FML32FieldTable fieldTable = new FML32FieldTable();
			TypedFML32 fml32 = new TypedFML32(fieldTable);
			TypedFML32 tmpfml32 = new TypedFML32(fieldTable);
			fml32 = fml32Convertor.getFml32FromMap(fml32, map);
			fml32Convertor.getJsonMapFromFml32(fml32);
			String callName = cn.com.quavovik.psbc.util.PropertyUtil.getCacheProperty("interface.properties", "FileNotifyFunctionName");
			if (ContainerUtils.isEmpty(callName)) {
				logger.info("FileNotifyFunctionName未配置");
			} else {
				String[] callNames = callName.split(",");
				// 域链接一
				callName = callNames[0];
				if (!ContainerUtils.isEmpty(callName)) {
					logger.info("尝试FileNotifyFunctionName域链接1：" + callName);
					TexudoConnection conn = new TexudoConnection(callName);
					tmpfml32 = conn.send(fml32);
					if (ContainerUtils.isEmpty(tmpfml32)) {
						logger.info("FileNotifyFunctionName域链接1：" + callName + ",不可用");
						// 域链接2
						callName = callNames.length > 1 ? callNames[1] : "";
						if (!ContainerUtils.isEmpty(callName)) {
							logger.info("尝试FileNotifyFunctionName域链接2：" + callName);
							conn.close();
							conn = new TexudoConnection(callName);
							tmpfml32 = conn.send(fml32);
							if (ContainerUtils.isEmpty(tmpfml32))
								logger.info("FileNotifyFunctionName域链接2：" + callName + ",不可用");
						}
					}
					conn.close();
				}
				logger.info("收到逻辑集中返回.");
				Map<String, Object> responseMap = fml32Convertor.getJsonMapFromFml32(tmpfml32);
				logger.info(responseMap);
				// If the reply lacks "RESPCODE" the map lookup returns null, indistinguishable
				// from the failure cases.
				return responseMap.get("RESPCODE");
			}
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		}
		return null;
	}
}
