/*
 * Serves one monitoring connection per thread. It checks the peer address against the trust list,
 * reads a length-prefixed JSON request, dispatches on pcode, writes a length-prefixed JSON reply,
 * then closes the socket. pcode "1" starts or stops a database using the status and store
 * callbacks and, for types other than erd, a socket exchange with a configured database server.
 * pcode "2" hands the whole map to the general callback and sends back the map it returns. Replies
 * to the monitor carry a six-character length that counts itself, while the database exchange uses
 * eight digits that count only the body.
 */
package cn.com.quavovik.psbc.service.router.handle;

import cn.com.quavovik.psbc.service.ServiceTrustManager;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import cn.com.quavovik.psbc.util.PropertyUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.util.ContainerUtils;

/**
 * RouterService的处理类 对来自监控端的请求进行处理
 */
public class RouterServiceHandler extends Thread{
	
	static final Log log = LogFactory
			.getLog(RouterServiceHandler.class);

	private Socket socket;
	private ICallback callback;
	private ICallback bnsstaStatusCallback;
	private ICallback storeCallback;
	/**
	 * Response code and text chosen by the pcode "1" branches; if handleType is neither "1" nor
	 * "2", both are sent as empty strings.
	 */
	private String rspcod = "";
	private String rspinf = "";
	/**
	 * Filled by sendCommadToDb with translated database error texts and appended to rspinf when a
	 * start fails.
	 */
	private String resinf = "";
	
	
	public RouterServiceHandler(Socket socket, ICallback callback,
			ICallback storeCallback, ICallback bnsstaStatusCallback) throws IOException {
		this.socket = socket;
		this.callback = callback;
		this.storeCallback = storeCallback;
		this.bnsstaStatusCallback = bnsstaStatusCallback;
	}

	public void run(){
		Map<String, Object> msgMap = null;
		try {
			//参数检查
			String address = socket.getInetAddress().getHostAddress();
			log.info("Incomming connection from " + address);
			 
			boolean allow = ServiceTrustManager.MonConfig.trust(address);
			// An untrusted peer gets no reply; the finally block only closes its socket.
			if(allow){
				// 接收6位报文长度（含长度头本身）
				byte[] buffer = new byte[6];
				IOUtils.readFully(socket.getInputStream(),buffer);
				log.info("请求报文长度:"+new String(buffer));
				// The header counts itself: "000042" gives 42, so 36 body bytes are read next;
				// trim also accepts the space-padded form that sendResponse writes.
				int messageLength = Integer.parseInt(new String(buffer).trim());
				// 根据长度，接收报文
				messageLength = messageLength - 6;
				// A header below 6 throws here, and the catch block answers with code 999999 and
				// this message.
				if(messageLength < 0){
					throw new IOException("报文长度错误:" + new String(buffer).trim());
				}
				buffer = new byte[messageLength];
				IOUtils.readFully(socket.getInputStream(),buffer);
				String gmStr = new String(buffer);
				log.info("报文内容:"+gmStr);
				//获取交易码，判断是哪种类型
				Gson gson = new Gson();
				// Gson turns JSON numbers into Double, so the equals checks against "1" and "2"
				// below match only values sent as JSON strings.
				msgMap = gson.fromJson(gmStr, Map.class);
				Object pcode = msgMap.get("pcode");
				if(!ContainerUtils.isEmpty(pcode)){
					if("1".equals(pcode)){
						Object cmd = msgMap.get("handleType");
						Map<String, Object> rstMap = new HashMap<String, Object>();
						boolean flg = false;
						//1启动数据库
						if(!ContainerUtils.isEmpty(cmd) && "1".equals(cmd.toString())){
							// type must be present; if it is missing, toString throws and the
							// client gets the 999999 error reply.
							if("erd".equals(msgMap.get("type").toString())){
								//读取当前中心erd库是否可用
								log.info("数据库为erd,开始读取当前中心数据库是否可用..。");
								boolean avail = invokeBnsstaStatusCallback(msgMap.get("type").toString());
								// The erd path never sends a start command; availability only
								// picks the text prefix, and the code depends solely on the store
								// result, 0 or 3.
								String cenInf = avail ? "当前中心可用,数据库无需启动," : "当前中心不可用,";
								if(!avail){
									log.info("当前中心erd库不可用，更新bnssta状态。。。");
								}else{
									log.info("当前中心erd库可用，更新bnssta状态。。。");
								}
								//更新表数据，失败时返回数据更新失败
								flg = invokeStoreCallback(msgMap);
								if(flg){
									rspcod = "0";
									rspinf = cenInf + "表数据更新成功";
								}else{
									rspcod = "3";
									rspinf = cenInf + "表数据更新失败";
								}
							}else{
								//其他数据库，直接向数据库服务发送启动命令，成功后更新表状态
								log.info("高可用数据库，开始执行数据库启动指令...");
								// If the start fails, the store callback is skipped, so the table
								// keeps its old state.
								flg = sendCommadToDb(msgMap.get("type"));
								if(flg){
									//更新表状态
									log.info("数据库启动完成,开始更新表状态..。");
									flg = invokeStoreCallback(msgMap);
									if(flg){
										rspcod = "0";
										rspinf = "数据库启动完成,表数据更新完成";
									}else{
										rspcod = "1";
										rspinf = "数据库启动完成,表数据更新失败";
									}
								}else{
									//返回状态码及错误信息
									log.info("数据库启动失败..。");
									rspcod = "2";
									rspinf = "数据库启动失败";
									//resinf信息拼接至rspinf
									if(!ContainerUtils.isEmpty(resinf)){
										rspinf = rspinf+resinf;
									}
								}
							}
						}else if("2".equals(cmd)){
							//2停止数据库，仅更新本地表数据
							log.info("数据库停用指令，仅需更新本地数据库。。。");
							flg = invokeStoreCallback(msgMap);
							if(flg){
								rspcod = "0";
								rspinf = "数据库停用指令,表数据更新成功";
							}else{
								rspcod = "4";
								rspinf = "数据库停用指令,表数据更新失败";
							}
						}
						// Codes: 0 success, 1 started but store failed, 2 start failed, 3 erd
						// store failed, 4 stop store failed.
						rstMap.put("responseCode", rspcod);
						rstMap.put("type", msgMap.get("type"));
						rstMap.put("responseInfo", rspinf);
						sendResponse(rstMap);
					}else if("2".equals(pcode)){
						// Whatever map the callback returns becomes the reply body unchanged.
						Map<String, Object> rstMap = this.invokeCallback(msgMap);
						sendResponse(rstMap);
					}else{
						Map<String, Object> rstMap = new HashMap<String, Object>();
						rstMap.put("responseCode", "999999");
						rstMap.put("responseInfo", "未知的交易码");
						sendResponse(rstMap);
					}
				}else{
					Map<String, Object> rstMap = new HashMap<String, Object>();
					rstMap.put("responseCode", "999999");
					rstMap.put("responseInfo", "交易码为空");
					sendResponse(rstMap);
				}
			}
		}catch (Exception e) {
			 log.error("RouterServiceHandler receive message error:",e);
			 try{
				 // Writing the error reply can fail too, for example if the peer has gone; that
				 // second error is only logged, and finally still closes the socket.
				 Map<String, Object> rstMap = new HashMap<String, Object>();
				 rstMap.put("responseCode", "999999");
				 rstMap.put("responseInfo", e.getMessage());
				 sendResponse(rstMap);	
				 return;
			 }catch (Exception e1){
				 log.error("error:",e1);
			 }
		}finally {
			log.debug("RouterServiceHandler关闭客户端连接");
			IOUtils.closeQuietly(socket);
		}
	}
	
	
	public  void sendResponse(Map<String, Object> map) throws Exception{
		
		log.info("向监控返回信息:");
		// This string is only logged; the bytes actually sent come from Gson below.
		String str = JsonConvertor.mapToString(map);
		log.info(str);
		Gson gson = new Gson();
		byte[] msgbuf = gson.toJson(map, Map.class).getBytes("UTF-8");
		// %6d pads with leading spaces: a 30-byte body gives "    36". The width grows past six
		// characters once the total exceeds 999999.
		IOUtils.write(String.format("%6d", 6 + msgbuf.length), socket.getOutputStream());
        IOUtils.write(msgbuf, socket.getOutputStream());
        log.info("Soceket 发送消息成功");
	}
	
	/**
	 * 调用回调进行服务处理
	 */
	private synchronized Map<String, Object> invokeCallback(Map<String, Object> map){
		// These methods lock on this handler, and each connection has its own handler, so calls
		// from different connections are not serialized against each other.
		return (Map<String, Object>) callback.invoke(new Object[]{map});
	}
	
	private synchronized boolean invokeStoreCallback(Map<String, Object> map){
		return (Boolean)storeCallback.invoke(new Object[]{map});
	}
	
	private synchronized boolean invokeBnsstaStatusCallback(String type){
		return (Boolean)bnsstaStatusCallback.invoke(new Object[]{type});
	}
	
	//与配置的数据库服务进行socket通信，发送启动数据库指令
	private synchronized boolean sendCommadToDb(Object typ){
		boolean flag = false;
		if(ContainerUtils.isEmpty(typ)){
			return false;
		}
		String type = typ.toString();
		// The key is "DbServer" followed by the type, and its value must be host:port.
		String servers = PropertyUtil.getProperty("services.properties","DbServer"+type);
		String[] strList = servers.split(":");
		String serverIP = strList[0];
		log.info("serverIP:"+serverIP);
        int port = Integer.valueOf(strList[1]);
        log.info("port:"+port);
		SocketAddress hostAddress = new InetSocketAddress(serverIP,port);
		Socket socket = new Socket();
		// 根据json格式发送
    	Map<String, Object> reqMap = new HashMap<String, Object>();
    	Map<String, Object> rspMap = new HashMap<String, Object>();
    	Gson gson = new Gson();
		try {
			// A failed connect is only printed; isConnected then stays false and the method
			// returns false without sending anything.
			socket.connect(hostAddress);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(socket.isConnected()){
			try {
				//发送8位报文长度+报文
				reqMap.put("dir", "D"); //向数据库发送启动指令
				reqMap.put("dbname", type); //指定启动的数据库
				log.debug("开始向数据库发送命令..");
				byte[] buffer = gson.toJson(reqMap, Map.class).getBytes("UTF-8");
				// Zero-padded and excluding itself: a 25-byte body gives "00000025".
				String msglen = String.format("%08d", buffer.length);
				IOUtils.write(msglen,socket.getOutputStream());
				IOUtils.write(buffer, socket.getOutputStream());
				//接收结果：rescod为000000表示成功，错误代码见resinf
				log.info("开始接收数据库返回信息..");
				buffer = new byte[8];
				IOUtils.readFully(socket.getInputStream(),buffer);
				log.info("反馈信息长度:"+new String(buffer));
				// No trim here, so the server's header must be exactly eight digits.
				int messageLength = Integer.parseInt(new String(buffer));
				if(messageLength < 0){
					throw new IOException("反馈信息长度错误:" + new String(buffer));
				}
				buffer = new byte[messageLength];
				IOUtils.readFully(socket.getInputStream(),buffer);
				String gmStr = new String(buffer);
				log.info("反馈信息内容:"+gmStr);
				rspMap = gson.fromJson(gmStr, Map.class);
				String rspcod = (String)rspMap.get("rescod");
				//resinf中的错误代码转换成相应的中文描述，以逗号拼接
				if(!ContainerUtils.isEmpty(rspMap.get("resinf"))){
					List<String> strLst = new ArrayList<String>();
					strLst = (List<String>)rspMap.get("resinf");
					String strtmp =null;
					// Joins every translated code with commas, e.g. ["1","6"] gives the text for
					// 1, a comma, then the text for 6.
					for(int i=0; i<strLst.size()-1; i++){
						strtmp = getMsginf(strLst.get(i));
						resinf = resinf + strtmp +",";
					}
					strtmp = getMsginf(strLst.get(strLst.size()-1));
					resinf = resinf + strtmp;
				}
				// A missing rescod throws NullPointerException, which the IOException catch does
				// not handle; it reaches run's catch and the client gets 999999.
				if(rspcod.equals("000000")){
					flag = true;
				}else{
					flag = false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				flag=false;
			}finally {
				//关闭连接
				IOUtils.closeQuietly(socket);
				log.info("关闭客户端连接");
			}
		}
		return flag;
	}
	
	//转换错误描述
	private synchronized String getMsginf(String typ){
		if(ContainerUtils.isEmpty(typ)){
			return null;
		}
		// Codes must be numeric strings; "01" parses to 1, and a non-number throws out to run's
		// error reply.
		int code = Integer.parseInt(typ);
		String rsp = null;
		switch (code) {
			case 1:
				//停止原数据库集群失败
				rsp = "停止原数据库集群失败";
				break;
			case 2:
				//原数据库主库创建Recovery文件失败
				rsp = "原数据库主库创建Recovery文件失败";
				break;
			case 3:
				//原数据库主库创建VIP失败
				rsp = "原数据库主库创建VIP失败";
				break;
			case 4:
				//原数据库主库PG进程启动失败
				rsp = "原数据库主库PG进程启动失败";
				break;
			case 5:
				//原数据库备库PG进程启动失败
				rsp = "原数据库备库PG进程启动失败";
				break;
			case 6:
				//启动数据库集群失败
				rsp = "启动数据库集群失败";
				break;
			// Any code outside 1 to 6 maps to the generic unknown-error text.
			default:
				rsp = "数据库未知错误";
		}
		return rsp;
	}
	
}
