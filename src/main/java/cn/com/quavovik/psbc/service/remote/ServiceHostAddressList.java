/*
 * Keeps in-memory route lists of remote hosts for the WU, CS and MG channels and a list of
 * cache-sync hosts, all built once from interface.properties when the class loads. Periodic
 * error-count checks and operator calls change an endpoint's enabled state or its first
 * (preferred) endpoint. Each change is pushed to the peer cluster node through ClusterConfig and
 * then to every cache-sync host over a length-prefixed JSON socket exchange. A second group of
 * methods starts or stops front-end hosts with a raw socket command and reports the result through
 * caller-supplied callbacks.
 */
package cn.com.quavovik.psbc.service.remote;

import cn.com.quavovik.psbc.service.cluster.ClusterConfig;
import cn.com.quavovik.psbc.util.ConstUtil;

import com.quavovik.eibs.interfaceWork.remote.EndPoint;
import com.quavovik.eibs.interfaceWork.remote.HostAddressList;
import cn.com.quavovik.psbc.util.PropertyUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;

/**
 * All state is held in static fields shared by every caller, so a status change made by any method
 * is seen by all later calls in the same JVM.
 */
public class ServiceHostAddressList {
	// 日志文件
	final static Log logger = LogFactory.getLog(ServiceHostAddressList.class);

	/**
	 *  西联汇款路由集合
	 */
	public static  HostAddressList WUHostAddressList = null;
	
	/**
	 *  银星速汇路由集合
	 */
	public static HostAddressList CSHostAddressList = null;
	
	/**
	 * 速汇金路由集合
	 */
	public static HostAddressList MGHostAddressList = null;
	
	/**
	 * 西联路由IP
	 */
	public static String WU_HOST_ADDRESS = "";
	
	/**
	 * 银星速汇路由IP
	 */
	public static String CS_HOST_ADDRESS = "";
	
	/**
	 * 速汇金路由IP
	 */
	public static String MG_HOST_ADDRESS = "";
	
	/**
	 * Cache同步路由集合
	 */
	public static HostAddressList CacheHostAddressList = null;
	
	/**
	 * Cache同步路由IP
	 */
	public static String CACHE_HOST_ADDRESS = "";
	
	static {
		// Runs before any static method can be called, so the four lists are non-null by the time
		// any method touches them; each list is built from the raw address string read under its
		// property key.
		WU_HOST_ADDRESS = PropertyUtil.getCacheProperty("interface.properties", "WesternUnionHostAddress");
		WUHostAddressList = new HostAddressList("西联汇款主机列表",WU_HOST_ADDRESS);
		
		CS_HOST_ADDRESS = PropertyUtil.getCacheProperty("interface.properties", "CoinStarHostAddress");
		CSHostAddressList = new HostAddressList("银星速汇主机列表",CS_HOST_ADDRESS);
		
		MG_HOST_ADDRESS = PropertyUtil.getCacheProperty("interface.properties", "MoneyGramHostAddress");
		MGHostAddressList = new HostAddressList("速汇金主机列表",MG_HOST_ADDRESS);
		
		
		CACHE_HOST_ADDRESS = PropertyUtil.getCacheProperty("interface.properties", "CacheHostAddress");
		CacheHostAddressList = new HostAddressList("Cache同步主机列表", CACHE_HOST_ADDRESS);
	}

	/**
	 * 检查边界点错误计数,并发送挂起指令到数据库
	 * @param errorCount 需要重新检测次数
	 * @param updateFipsta 更新FIPSTA标志位
	 */
	public static void checkWesternUnionErrorCount(int errorCount,ICallback updateFipsta){
		// Counts at or above errorCount mark an endpoint for suspension; counts below it are reset
		// to 0, so a host is suspended only if it reaches the threshold between two consecutive
		// checks. Counts that reached the threshold are not reset here. put on a key already
		// present changes no structure, so iterating keySet while writing is allowed.
		Map<String, Integer> errorMap = WUHostAddressList.hostAddressErrorMap;
		for (String key : errorMap.keySet()) {
			int count = errorMap.get(key);
			logger.debug("西联路由列表["+key+"]当前发生错误数:"+count);
			if (count >= errorCount){
				// A key that has a count but no matching endpoint is only logged and stays in the
				// map with its count.
				EndPoint point = WUHostAddressList.getHostEndPointByHostAddress(key);//判断是否是异常路由列表
				if (point!=null){
					// The callback receives the channel tag "WUS", the address and false, and must
					// return a Boolean; the local list is changed only when the database update
					// reports true.
					Boolean rtn = (Boolean)updateFipsta.invoke("WUS",key,false);//更新数据库
					if (rtn) {
						logger.info("-----------数据库,西联路由列表["+key+"]状态设置完成");
						WUHostAddressList.setHostEndPointStatusByHostAddress(key,false);//设置本地
						logger.info("-----------本地主应用,西联路由列表["+key+"]状态被设置为"+false);
						
						// Runs once per suspended host, so two hosts over the threshold in one
						// pass send two rounds of cache-sync requests.
						sendMemoryClusterOrder(CacheHostAddressList, "WU");
				        
					}else{
						logger.debug("-----------西联路由列表["+key+"]状态被设置为"+false+"失败");
					}
				}else{
					logger.debug("无法根据"+key+"找到西联路由节点");
				}
				
			}else{
				//未达到错误次数，重置该数据
				errorMap.put(key, 0);
				logger.debug("西联路由列表["+key+"]当前发生错误数在允许范围内,计数器已被重置");
			}
		}
	}
	
	
	/**
	 * 检查边界点错误计数,并发送挂起指令到数据库
	 * @param errorCount 需要重新检测次数
	 * @param updateFipsta 更新FIPSTA标志位
	 */
	public static void checkMoneyGramErrorCount(int errorCount,ICallback updateFipsta){
		// Same flow as the WU check, using the MG list and the tag "MGS" for the database
		// callback.
		Map<String, Integer> errorMap = MGHostAddressList.hostAddressErrorMap;
		for (String key : errorMap.keySet()) {
			int count = errorMap.get(key);
			logger.debug("速汇金路由列表["+key+"]当前发送错误数："+count);
			if (count >= errorCount){
				EndPoint point = MGHostAddressList.getHostEndPointByHostAddress(key);//判断是否是异常路由列表
				if (point!=null){
					Boolean rtn = (Boolean)updateFipsta.invoke("MGS",key,false);//更新数据库
					if (rtn){
						logger.info("-----------数据库,速汇金路由列表["+key+"]状态设置完成");
						MGHostAddressList.setHostEndPointStatusByHostAddress(key,false);//设置本地
						logger.info("-----------本地主应用,速汇金路由列表["+key+"]状态被设置为"+false);
						
						sendMemoryClusterOrder(CacheHostAddressList, "MG");
						
					}else{
						logger.debug("-----------速汇金路由列表["+key+"]状态被设置为"+false+"失败");
					}
				}else{
					logger.debug("无法根据"+key+"找到速汇金路由节点");
				}
			}else{
				//未达到错误次数，重置该数据
				errorMap.put(key, 0);
				logger.debug("速汇金路由列表["+key+"]当前发生错误数在允许范围内，计数器已被重置");
			}
		}
	}
	
	
	/**
	 * <strong>功能描述：</strong> 向主应用端发送Cache集群同步指令 <br />
	 * 
	 * @param hostAddress
	 * @param hostName
	 */
	public static Map<String, Object> sendCacheClusterRequest(String hostAddress, String hostName){
		// Returns a map with responseCode and responseInfo. "999999" means the socket could not be
		// opened and "777777" means sync is turned off. Otherwise the keys hold the RESPCODE and
		// RESPINFO of the reply.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// hostName ("WU" or "MG" from the callers) is itself looked up as a property key; only an
		// exactly empty value turns sync off for that channel.
		if(!"".equals(PropertyUtil.getCacheProperty("interface.properties", hostName))){
			Socket socket = null;
			String hostIP = null;
			int cachePort = 0;
			if(!"".equals(hostAddress)){
				// For "host:9000" this gives hostIP "host" and port 9000. For "host" or "host:abc"
				// the port stays 0 and the default below is used.
				String[] ipStr = hostAddress.split(":");
				hostIP = ipStr[0];
				if(ipStr.length > 1 && ipStr[1] != null){
					if(ipStr[1] != null && ipStr[1].matches("\\d+")){
						cachePort = Integer.parseInt(ipStr[1]);
					}
				}
			}
			// ClusterConfig.CACHE_CLUSTER_PORT is the fallback whenever no positive numeric port
			// came from the address.
			if(cachePort <= 0 ){
				cachePort = ClusterConfig.CACHE_CLUSTER_PORT;
			}
					
			logger.debug("sendCacheClusterRequest" + hostIP+":"+cachePort);
			try {
				socket = new Socket(hostIP, cachePort);
			} catch (IOException e) {
				logger.error(e);
				resultMap.put("responseCode", "999999");
				resultMap.put("responseInfo", "创建与堡垒机的连接失败.");
				return resultMap;	
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("PCODE", "CA0000");
			map.put("HostName", hostName);
			
			try {
				Gson g = new Gson();
				// The 8-digit prefix counts itself plus the body. For
				// {"PCODE":"CA0000","HostName":"WU"} the body is 34 bytes, so the prefix is
				// "00000042"; key order in the HashMap does not change the length.
				byte[] buffer = g.toJson(map, Map.class).getBytes();
				IOUtils.write(String.format("%08d", 8+buffer.length), socket.getOutputStream());
				IOUtils.write(buffer, socket.getOutputStream());// 发送信息到堡垒机
				
				byte[] len = new byte[8];
				IOUtils.readFully(socket.getInputStream(), len);// 读取返回长度
				
				logger.info("开始读取返回信息....");
				// The peer's prefix also includes its own 8 bytes, so 8 is subtracted to get the
				// body length still to read.
				int messageLength = Integer.parseInt(new String(len))-8;
				buffer = new byte[messageLength];
				IOUtils.readFully(socket.getInputStream(), buffer);// 读取返回信息
				
				String gmStr=new String(buffer);
				logger.info("报文内容:"+gmStr);
				Map<String, Object> msgMap = g.fromJson(gmStr,Map.class);
				resultMap.put("responseCode", msgMap.get("RESPCODE"));
				resultMap.put("responseInfo", msgMap.get("RESPINFO"));
			} catch (Exception e) {
				// Errors after the connection opens are only logged, and the map is returned
				// without any response keys.
				logger.error("socket error:", e);
			} finally {
				IOUtils.closeQuietly(socket);
			}
		}else{
			resultMap.put("responseCode", "777777");
			resultMap.put("responseInfo", "配置文件设置为不进行内存同步.");
		}
		return resultMap;
	}


	/**
	 * <strong>功能描述：</strong> 获取西联端口列表 <br />
	 * 
	 * @return List<Map<String,Object>>
	 */
	public static List<Map<String,Object>> getWesternUnionHostEndPointStatus(String str){
		// The argument is not read; the status list comes straight from the WU route list.
		return WUHostAddressList.getHostEndPointStatus();
	}
	
	
	/**
	 * <strong>功能描述：</strong> 获取速汇金端口列表 <br />
	 * 
	 * @return List<Map<String,Object>>
	 */
	public static List<Map<String,Object>> getMoneyGramHostEndPointStatus(String str){
		return MGHostAddressList.getHostEndPointStatus();
	}
	
	
	/**
	 * <strong>功能描述：</strong> 获取银星端口列表 <br />
	 * 
	 * @return List<Map<String,Object>>
	 */
	public static List<Map<String,Object>> getCoinStarHostEndPointStatus(String str){
		return CSHostAddressList.getHostEndPointStatus();
	}
	
	
	
	
	/**
	 * <strong>功能描述：</strong> 设置西联路由状态 <br />
	 * 
	 * @param hostAddress
	 *            路由地址
	 * @param enable
	 *            启用状态<br/>
	 *            true是开通，false是关闭
	 * @return 无
	 */
	public static void setWesternUnionHostEndPointStatus(String hostAddress, boolean enable) {
		try {
			// "all" in any letter case switches every WU endpoint on or off at once; any other
			// value is treated as one address.
			if ("ALL".equals(hostAddress.toUpperCase())) {
				if (enable) {
					WUHostAddressList.refreshHostEndPointAllEnable();// 将所有路由列表的开启
				} else {
					WUHostAddressList.refreshHostEndPointAllDisable();// 将所有路由列表的关闭
				}
			} else {
				EndPoint point = WUHostAddressList.getHostEndPointByHostAddress(hostAddress);
				if (point != null) {
					// An unknown address changes nothing locally, but the message below is still
					// sent to the peer and the cache hosts.
					WUHostAddressList.setHostEndPointStatusByHostAddress(hostAddress, enable);
				} else {
					logger.debug("可能未找到" + hostAddress + "对应的路由列表");
				}
			}
			logger.info("-----------本地主应用,西联路由列表[" + hostAddress + "]状态被设置为" + enable);
			
			// 包装报文
			Map<String, Object> msgMap = new HashMap<String, Object>();
			msgMap.put("PCODE", "WU0001");
			msgMap.put("HOSTADDRESS", hostAddress.toUpperCase());
			// On the wire, "0" means enabled and "1" means disabled.
			if(enable){
				msgMap.put("STATUS", "0");
			}else{
				msgMap.put("STATUS", "1");
			}
			// 发送到Server端
			Map<String, Object> responseMap = null;
			// A cluster client forwards the change to the server, and any other node forwards it
			// to the client. The response is not inspected.
			if(ClusterConfig.isClusterClient()){
				responseMap = ClusterConfig.sendRequestToClusterServer(msgMap);
			}else{
				responseMap = ClusterConfig.sendRequestToClusterClient(msgMap);
			}
			logger.info("-----------其它主应用,西联路由列表[" + hostAddress + "]状态设置完成");
			
			// The cache hosts are told to resync the WU channel after the peer has been updated.
			sendMemoryClusterOrder(CacheHostAddressList, "WU");
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	
	public static void sendMemoryClusterOrder(HostAddressList list, String hostName){
		// Each entry's "HostAddress" value is passed to sendCacheClusterRequest one host at a
		// time, and the per-host results are discarded.
		List<Map<String,Object>> listMap = list.getHostEndPointStatus();
        for (Map map : listMap) {
        	String hostIP = map.get("HostAddress").toString();
        	// Failures are caught per host, so one unreachable cache host does not stop the
        	// requests to the rest.
        	try {
        		logger.debug("Cache Clust,Current IP:"+hostIP);
        		Map<String, Object> responseMap = null;
        		responseMap = sendCacheClusterRequest(hostIP, hostName);
        	} catch (Exception e) {
        		logger.debug(e);
        	}
        }
        logger.info("-----------前置内存同步完成");
	}
	

	/**
	 * <strong>功能描述：</strong> 设置速汇金路由状态 <br />
	 * 
	 * @param hostAddress
	 *            路由地址
	 * @param enable
	 *            启用状态<br/>
	 *            true是开通，false是关闭
	 * @return 无
	 */
	public static void setMoneyGramHostEndPointStatus(String hostAddress, boolean enable) {
		try {
			// Mirrors the WU setter using the MG list, PCODE MG0001 and the "MG" cache channel.
			if ("ALL".equals(hostAddress.toUpperCase())) {
				if (enable) {
					MGHostAddressList.refreshHostEndPointAllEnable();// 将所有路由列表的开启
				} else {
					MGHostAddressList.refreshHostEndPointAllDisable();// 将所有路由列表的关闭
				}
			} else {
				EndPoint point = MGHostAddressList.getHostEndPointByHostAddress(hostAddress);
				if (point != null) {
					MGHostAddressList.setHostEndPointStatusByHostAddress(hostAddress, enable);
				} else {
					logger.debug("可能未找到" + hostAddress + "对应的路由列表");
				}
			}
			logger.info("-----------本地主应用,速汇金路由列表[" + hostAddress + "]状态被设置为" + enable);
			
			// 包装报文
			Map<String, Object> msgMap = new HashMap<String, Object>();
			msgMap.put("PCODE", "MG0001");
			msgMap.put("HOSTADDRESS", hostAddress.toUpperCase());
			if(enable){
				msgMap.put("STATUS", "0");
			}else{
				msgMap.put("STATUS", "1");
			}
			// 发送到Server端
			Map<String, Object> responseMap = null;
			if(ClusterConfig.isClusterClient()){
				responseMap = ClusterConfig.sendRequestToClusterServer(msgMap);
			}else{
				responseMap = ClusterConfig.sendRequestToClusterClient(msgMap);
			}
			logger.info("-----------其它主应用,速汇金路由列表[" + hostAddress + "]状态设置完成");
			
			sendMemoryClusterOrder(CacheHostAddressList, "MG");
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	
	/**
	 * <strong>功能描述：</strong> 设置优先西联路由状态 <br />
	 * 
	 * @param hostAddress
	 *            路由地址
	 * @return 无
	 */
	public static void setWesternUnionFirstHostEndPoint(String hostAddress) {
		try {
			// A disabled endpoint is enabled first, so the preferred endpoint is always usable.
			// The peer and cache hosts are notified even when the address is not found.
			EndPoint point = WUHostAddressList.getHostEndPointByHostAddress(hostAddress);
			if (point != null) {
				if (!point.isEnabled()){
					point.setEnabled(true);
				}
				WUHostAddressList.setFirstHostAddress(point);
			} else {
				logger.debug("可能未找到" + hostAddress + "对应的路由列表");
			}
			logger.info("-----------本地主应用,西联路由列表[" + hostAddress + "]被设置为优先终端");
			
			// 包装报文
			Map<String, Object> msgMap = new HashMap<String, Object>();
			// WU0000 carries only the preferred address, upper-cased like the status messages.
			msgMap.put("PCODE", "WU0000");
			msgMap.put("FIRSTHOSTADDRESS", hostAddress.toUpperCase());
			// 发送到Server端
			Map<String, Object> responseMap = null;
			if(ClusterConfig.isClusterClient()){
				responseMap = ClusterConfig.sendRequestToClusterServer(msgMap);
			}else{
				responseMap = ClusterConfig.sendRequestToClusterClient(msgMap);
			}
			logger.info("-----------其它主应用,西联路由列表[" + hostAddress + "]优先终端设置完成");
			
			sendMemoryClusterOrder(CacheHostAddressList, "WU");
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	
	/**
	 * <strong>功能描述：</strong> 设置优先速汇金路由状态 <br />
	 * 
	 * @param hostAddress
	 *            路由地址
	 * @return 无
	 */
	public static void setMoneyGramFirstHostEndPoint(String hostAddress) {
		try {
			// Same as the WU variant, with the MG list, PCODE MG0000 and the "MG" cache channel.
			EndPoint point = MGHostAddressList.getHostEndPointByHostAddress(hostAddress);
			if (point != null) {
				if (!point.isEnabled()){
					point.setEnabled(true);
				}
				MGHostAddressList.setFirstHostAddress(point);
			} else {
				logger.debug("可能未找到" + hostAddress + "对应的路由列表");
			}
			logger.info("-----------本地主应用,速汇金路由列表[" + hostAddress + "]被设置为优先终端");
			
			// 包装报文
			Map<String, Object> msgMap = new HashMap<String, Object>();
			msgMap.put("PCODE", "MG0000");
			msgMap.put("FIRSTHOSTADDRESS", hostAddress.toUpperCase());
			// 发送到Server端
			Map<String, Object> responseMap = null;
			if(ClusterConfig.isClusterClient()){
				responseMap = ClusterConfig.sendRequestToClusterServer(msgMap);
			}else{
				responseMap = ClusterConfig.sendRequestToClusterClient(msgMap);
			}
			logger.info("-----------其它主应用,速汇金路由列表[" + hostAddress + "]优先终端设置完成");
			
			sendMemoryClusterOrder(CacheHostAddressList, "MG");
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	/**
	 * <strong>功能描述：</strong> 获取西联路由状态优先路由 <br />
	 * 
	 * @return
	 */
	public static String getWesternUnionFirstHostAddress() {
		try {
			// Returns "" both when no preferred endpoint is set and when the lookup throws, so
			// callers cannot tell the two apart.
			EndPoint point = WUHostAddressList.getFirstHostAddress();
			if (point == null) {
				return "";
			} else {
				return WUHostAddressList.getEndPointHostAddress(point);
			}
		} catch (Exception e) {
			logger.error(e);
			return "";
		}
	}

	/**
	 * <strong>功能描述：</strong> 获取速汇金路由状态优先路由 <br />
	 * 
	 * @return
	 */
	public static String getMoneyGramFirstHostAddress() {
		try {
			// MG counterpart of getWesternUnionFirstHostAddress, with the same "" results.
			EndPoint point = MGHostAddressList.getFirstHostAddress();
			if (point == null) {
				return "";
			} else {
				return MGHostAddressList.getEndPointHostAddress(point);
			}
		} catch (Exception e) {
			logger.error(e);
			return "";
		}
	}
	
	
	/**
	 * <strong>功能描述：</strong> 获取境内外交网备前置状态 <br />
	 * 	
	 * @param str
	 * @return
	 */
	public static List<Map<String, Object>> getJnwbHostEndPointStatus(String str,ICallback receiveCallback){
			// The status list is whatever the callback returns, cast without checks, so each
			// entry's shape is set by the caller.
			List<Map<String, Object>> lst = (List<Map<String, Object>>) receiveCallback.invoke();
		return lst;
	}
	
	// 连接测试
	public static void main(String[] args) {
		Socket socket = null;
		try {
			// Standalone check that runs the same CA0000 exchange as sendCacheClusterRequest
			// against one fixed host and logs the reply fields.
			socket = new Socket("203.0.113.196",18101);
		} catch (IOException e) {
			logger.error("创建与堡垒机的连接失败.");
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("PCODE", "CA0000");
		map.put("HostName", "WU");
		
		try {
			Gson g = new Gson();
			byte[] buffer = g.toJson(map, Map.class).getBytes();
			IOUtils.write(String.format("%08d", 8+buffer.length), socket.getOutputStream());
			IOUtils.write(buffer, socket.getOutputStream());// 发送信息到堡垒机
			
			byte[] len = new byte[8];
			IOUtils.readFully(socket.getInputStream(), len);// 读取返回长度
			
			logger.info("开始读取返回信息....");
			int messageLength = Integer.parseInt(new String(len))-8;
			buffer = new byte[messageLength];
			IOUtils.readFully(socket.getInputStream(), buffer);// 读取返回信息
			
			String gmStr=new String(buffer);
			logger.info("报文内容:"+gmStr);
			Map<String, Object> msgMap = g.fromJson(gmStr,Map.class);
			logger.info("RESPCODE:"+msgMap.get("RESPCODE"));
			logger.info("RESPINFO:"+msgMap.get("RESPINFO"));
		} catch (Exception e) {
			logger.error("socket error:", e);
		} finally {
			IOUtils.closeQuietly(socket);
		}
	}

	/**
	 * <strong>功能描述：</strong> 设置境内外交网备前置状态 <br />
	 * 
	 * @param hostAddress
	 *            路由地址
	 * @param enable
	 *            启用状态<br/>
	 *            true是开通，false是关闭
	 * @return 命令返回结果或错误信息
	 */
	public static String setJnwbHostEndPointStatus(String hostAddress, boolean enable,ICallback receiveCallback) {
		String rtn = null;
		try {

			// The command is sent first; any failure throws, so the callback below runs only after
			// the host has replied.
			rtn = sendStartOrStopCommend(hostAddress, enable);
			logger.info("-----------前置机启停程序执行完成,前置机[" + hostAddress + "]状态被设置为" + enable);
			
			// The callback receives the address and the new flag, so the caller can record the new
			// state.
			receiveCallback.invoke(hostAddress,enable);
			logger.info("-----------主应用,境内外币前置机路由列表[" + hostAddress + "]状态被设置为" + enable);
			
		} catch (Exception e) {
			// On failure the exception message becomes the return value. Callers get either the
			// host's reply text or an error text, and both are plain strings.
			rtn = e.getMessage();
			logger.error(rtn);
		}
		return rtn;
	}
	
	public static void checkJnwbErrorCount(ICallback receiveCallback,ICallback refreshCallback){
		// Each entry must hold a Boolean "Status" and a String "ManageHostAddress". Keying the map
		// by status keeps at most one address per state, and a later entry replaces an earlier one
		// with the same status.
		List<Map<String, Object>> strLst = (List<Map<String, Object>>) receiveCallback.invoke();

		 Map <Boolean, String> hostStatus = new HashMap<Boolean, String>(); 
		
			for (Map<String, Object> map : strLst) {
				Boolean status = (Boolean) map.get("Status");
				String ip = (String) map.get("ManageHostAddress");
			    hostStatus.put(status, ip);
			}
			
			// 在key存在的情况下，才进行操作
			if (hostStatus.size()>0){
				// 启用与停用地址均不为空时才切换（排除双停）
				if((ConstUtil.isEmpty(hostStatus.get(true))) || ConstUtil.isEmpty(hostStatus.get(false))){
					// A switch needs both an enabled and a disabled address. If every host is on,
					// or every host is off, nothing changes.
					logger.debug("当前境内外币路由列表无可切换网络");//防止出现无可切换网络情况
				}else{
					// The enabled host is stopped before the disabled one is started. The two
					// calls are independent, so if the second fails the first host stays stopped.
					String key = hostStatus.get(true);
					String key2  = hostStatus.get(false);
					setJnwbHostEndPointStatus(key,false,refreshCallback);
					setJnwbHostEndPointStatus(key2, true,refreshCallback);
				}
			}else{ 
				logger.debug("未获取到境内外币路由节点状态信息.");
			}
			
	}

		
	/**
	 * <strong>功能描述：</strong> 发送启停命令 <br />
	 * 
	 * @param hostAddress
	 *            前置地址
	 * @param enable
	 *            启停状态<br/>
	 *            true是开通，false是关闭
	 * @return 前置机返回结果
	 */
	public static String sendStartOrStopCommend(String hostAddress, boolean enable) throws Exception {
		
		// The address must look like "ip:port" with a numeric port, otherwise an Exception is
		// thrown before any connection is tried.
		String[] adritm = hostAddress.split(":");
		if (adritm.length < 2 || adritm[0] ==null || adritm[1]==null || !adritm[1].matches("\\d+")){
			throw new Exception("地址"+ hostAddress + "错误");
		}
		EndPoint endPoint = new EndPoint(adritm[0],Integer.parseInt(adritm[1]));
		String cmdlog = null;
		Socket socket = null;
		try {
			socket = new Socket();
			// The connect timeout is 60000 ms. No read timeout is set, so the reads below wait
			// until the host replies or closes.
			socket.connect(new InetSocketAddress(endPoint.getIpAddress(),endPoint.getPort()),60000);

			String cmd = "stop";
			if(enable){
				cmd = "start";
			}
			// Unlike the cache protocol, this prefix counts only the command: "start" is sent as
			// "00000005start" and "stop" as "00000004stop".
			String len = getLength(cmd, 8);
			cmd = len + cmd;
			logger.info("命令：" + cmd);
			OutputStream os = socket.getOutputStream();
			os.write(cmd.getBytes());
			os.flush();

			InputStream is = socket.getInputStream();
			byte[] rtnlenByte = new byte[8];
			IOUtils.readFully(is, rtnlenByte);
			String rtnlenString  = new String(rtnlenByte);

			// The reply prefix is likewise the body length alone, so no 8 is subtracted here. A
			// non-numeric prefix throws NumberFormatException, which is not an IOException and
			// reaches the caller as is.
			int rtnlenInt = Integer.parseInt(rtnlenString);
			byte[] rtn = new byte[rtnlenInt];
			IOUtils.readFully(is, rtn);
			cmdlog = new String(rtn);

			logger.info("返回结果:"+ rtnlenString  + cmdlog);
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
			cmdlog = "境内外币前置机启用或停用失败\n与前置机socket通讯异常";
			// Every I/O failure is replaced by one fixed message, so the caller sees that text and
			// not the socket error.
			throw new Exception(cmdlog);
		} finally {
			IOUtils.closeQuietly(socket);
		}
		return cmdlog;
	}
	
	static String getLength(String text, int size) {
		// Counts the bytes of text in the platform default charset and left-pads the decimal count
		// with zeros to size digits. For "stop" and size 8 the result is "00000004". A count with
		// more digits than size is returned unpadded and is never truncated.
		int len = text.getBytes().length;
		String lenstr = Integer.toString(len);
		StringBuffer sb = new StringBuffer();
		for (int i = lenstr.length(); i < size; i++) {
			sb = sb.append('0');
		}
		lenstr = sb + lenstr;
		return lenstr;
	}
}
