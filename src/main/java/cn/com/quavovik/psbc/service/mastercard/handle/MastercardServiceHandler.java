/*
 * Relays one JSON request per socket connection from a trusted peer to a back-end service and
 * records the outcome. run rewrites the request's GJ section with a fresh sequence number, fixed
 * institution codes, the clearing date and a MAC, and sendtoGJYW converts it to FML32 and calls
 * the service chosen by PCODE. Reply fields are merged into GJ and stored through a callback;
 * unless PCODE is 652003, the merged message is also sent back, and the peer's follow-up message
 * updates state. The finally block reports timings and the response code to monitoring.
 */
package cn.com.quavovik.psbc.service.mastercard.handle;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.mq.SendMessageToMonitorMQ;
import cn.com.quavovik.psbc.util.MacUtil;

import cn.com.quavovik.psbc.service.coin.FML32FieldTable;
import com.quavovik.eibs.interfaceWork.texudo.Fml32Convertor;
import com.quavovik.eibs.interfaceWork.texudo.TexudoConnection;
import cn.com.quavovik.psbc.util.PropertyUtil;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.util.ContainerUtils;

import weblogic.wtc.jatmi.TypedFML32;

/**
 * Socket Client handler
 * 
 */
public class MastercardServiceHandler extends Thread {
	static final Log logger = LogFactory.getLog(MastercardServiceHandler.class);
	private Socket socket;
	private ICallback callback;
	private ICallback seqCallback;
	private ICallback stateCallback;
	private Gson gs;
	Fml32Convertor fml32Convertor;
	private byte[] jsnbuf;
	/**
	 * Clearing date from the constructor's caller, written into CLEARDATE of each relayed message.
	 */
	private String accdat;
	/**
	 * Values kept for the monitoring call in finally; they stay null if run fails before setting
	 * them.
	 */
	private Map<String,Object> tmpmap;
	private String error;
	private Date begsnddat;
	private Date begrcvdat;
	
	public MastercardServiceHandler(Socket socket,String accdat,ICallback seqCallback,ICallback callback,ICallback stateCallback) throws IOException {
		this.socket = socket;
		this.callback = callback;
		this.seqCallback = seqCallback;
		this.stateCallback = stateCallback;
		gs = new Gson();
		fml32Convertor = new Fml32Convertor();
		this.accdat = accdat; 
	}

	/*
	 * 接收客户端请求报文，转发至国际业务，返回并持久化处理结果，
	 * 最后向监控发送交易信息。
	 */
	@Override
	public void run() {
		Date rcvdat = new Date();
		
		// 判断请求ip是否可用
		String address = socket.getInetAddress().getHostAddress();
		logger.info("Incomming connection from " + address);
		// An untrusted address returns before the try, so no monitoring message is sent for it.
		if (!ServiceTrustManager.MasterCardConfig.trust(address)){
			return ;
		}
		Map<String,Object> msgMap = null;
		

		byte[] buffer = new byte[8];
		try{
			// 1. 接收请求报文长度
			IOUtils.readFully(socket.getInputStream(), buffer);
			logger.info("请求报文长度:" + new String(buffer));

			// 2. 接收请求报文
			int messageLength = Integer.parseInt(new String(buffer))-8;
			buffer = new byte[messageLength];
			IOUtils.readFully(socket.getInputStream(), buffer);
			String gmStr = new String(buffer);
			jsnbuf = buffer;
			logger.info("报文内容:" + gmStr);
			msgMap = gs.fromJson(gmStr, Map.class);
			
			
			Map<String,Object> gjMap = (Map<String, Object>) msgMap.get("GJ");
			// The sequence callback must return at least 17 characters: the first 17 become SEQNO
			// and the trimmed rest becomes STD_SYS_TRACE_NO.
			String seqnum = getSeqnum();
			//3. 发送至国际业务集群
			
			//重新生成报文头及mac
			logger.info("PCODE:" + gjMap.get("PCODE"));
			gjMap.put("SEQNO", seqnum.substring(0,17));	
			gjMap.put("OPRCODE", "99311005293");
			gjMap.put("TRANBRANCH", "11005293");
			gjMap.put("SENDINST", "99306000000");
			gjMap.put("TRANSINST", "99306000000");
			gjMap.put("DESTINST", "99350000000");
			gjMap.put("CLEARDATE", accdat);
			Date date = new Date();  
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String dat = sdf.format(date);
			// The yyyyMMddHHmmss string is split at 8: the first 8 characters give LOCALDATE and
			// the last 6 give LOCALTIME.
			gjMap.put("LOCALTIME",dat.substring(8));
			gjMap.put("LOCALDATE",dat.substring(0,8));
			gjMap.put("TRADEFLAG","0");
			gjMap.put("STD_SYS_TRACE_NO", seqnum.substring(17).trim());
		
			//生成MAC信息
			String[] encData = MacUtil.getEncDataStrForLJJZ(gjMap);
			byte[] encBuff = MacUtil.genMac(encData);
			if(encBuff != null){
				gjMap.put("MAC",new String(encBuff));
			}
			
			logger.info("准备向国际业务发送报文:");
			logger.info(gjMap);
			begsnddat = new Date();
			
			Map<String, Object> rtnMap = sendtoGJYW(gjMap);
			
			logger.info("收到国际业务返回。");
			logger.info(rtnMap);
			begrcvdat = new Date();
			
			//PCODE为652003时只落库，不向客户端返回应答报文，也不接收接口返回
			if(gjMap.get("PCODE").equals("652003")){
				if(!ContainerUtils.isEmpty(rtnMap)){
					// Back-end fields overwrite same-named request fields; an empty or null reply
					// is recorded as INTE99 instead.
					for(Map.Entry<String, Object> entry:rtnMap.entrySet()){
						String key = entry.getKey();
						Object value = entry.getValue();
						gjMap.put(key, value);
					}
				}else{
					gjMap.put("RESPCODE", "INTE99");
					gjMap.put("RESPINFO", "Gjyw Response Exception.");
				}
				msgMap.put("GJ", gjMap);
				tmpmap = gjMap;
				if(!ContainerUtils.isEmpty(gjMap.get("RESPCODE"))){
					error = gjMap.get("RESPCODE").toString();
				}
				byte[] rtnbuf = gs.toJson(msgMap).getBytes();
				storeMessage(msgMap,rtnbuf);//TODO :unchecked
			}else{
				//更新GJ状态信息
				if(!ContainerUtils.isEmpty(rtnMap)){
					for(Map.Entry<String, Object> entry:rtnMap.entrySet()){
						String key = entry.getKey();
						Object value = entry.getValue();
						gjMap.put(key, value);
					}
				}else{
					gjMap.put("RESPCODE", "INTE99");
					gjMap.put("RESPINFO", "Gjyw Response Exception.");
				}
				msgMap.put("GJ", gjMap);
				tmpmap = gjMap;
				if(!ContainerUtils.isEmpty(gjMap.get("RESPCODE"))){
					error = gjMap.get("RESPCODE").toString();
				}
				byte[] rtnbuf = gs.toJson(msgMap).getBytes();
				//4. 返回作账信息
				String encode = String.format("%08d", rtnbuf.length+8);
				IOUtils.write(encode, socket.getOutputStream());
				IOUtils.write(rtnbuf, socket.getOutputStream());
				
				//5. 持久化作账信息
				logger.info("开始存库操作。");
				// Storing happens after the reply is written, so the peer already has the response
				// if storing throws.
				storeMessage(msgMap,rtnbuf);//TODO :unchecked
				
				//6.接收接口返回消息存库
				logger.info("开始接收接口返回消息.");
				buffer = new byte[8];
				IOUtils.readFully(socket.getInputStream(), buffer);
				logger.info("接口返回报文长度:" + new String(buffer));

				// 接收接口返回报文
				int rtnLength = Integer.parseInt(new String(buffer))-8;
				buffer = new byte[rtnLength];
				IOUtils.readFully(socket.getInputStream(), buffer);
				String rtnStr = new String(buffer);
				logger.info("接口返回报文内容:" + rtnStr);
				// The follow-up message uses the same length framing and goes to the state
				// callback with the 17-character SEQNO sent to the back end.
				Map<String,Object> rtnJKMap = gs.fromJson(rtnStr, Map.class);
				String seq = seqnum.substring(0,17);
				logger.info("更新LJD状态信息");
				updateState(rtnJKMap,seq);//TODO :unchecked
			}
		}catch(IOException e) {
			e.printStackTrace();
		} finally {
			logger.debug("MastercardServiceHandler关闭客户端连接");
			Date enddat = new Date();
			// This also runs after exceptions, so monitoring receives failed exchanges with
			// whatever fields were set.
			SendMessageToMonitorMQ.invokeSendRTMessage(tmpmap,rcvdat,enddat,begsnddat,begrcvdat,error,"99700010000","WSDQZ");
			IOUtils.closeQuietly(socket);
		}
	}

	/**
	 * 向对应业务服务发送报文
	 * 
	 * @param messageMap
	 *            报文内容
	 * @return rtnMap 国际业务返回报文
	 */
	public Map<String,Object> sendtoGJYW(Map<String,Object> messageMap){
		// 服务名称
		String pcode = (String) messageMap.get("PCODE");
		// The service name is this prefix followed by PCODE and is looked up in
		// interface.properties; PCODE must be a JSON string or the cast fails.
		String  servicename = "AsynchronousFunctionName" +pcode;
		// 执行交易
		FML32FieldTable fieldTable = new FML32FieldTable();
		TypedFML32 fml32 = new TypedFML32(fieldTable);
		fml32 = fml32Convertor.getFml32FromMap(fml32, messageMap);
		TexudoConnection texudoConnection = new TexudoConnection(PropertyUtil.getCacheProperty(
				"interface.properties", servicename));
		// The FML32 buffer, filled from the map through the field table, is sent and the reply
		// converted back to a map.
		TypedFML32 rtnFml32 = texudoConnection.send(fml32);
		//解析返回报文
		Map<String,Object> rtnMap = fml32Convertor.getJsonMapFromFml32(rtnFml32);
		return rtnMap;
	}

	/**
	 * 持久化/日志记录交易报文数据
	 * 
	 * @param map 交易报文
	 * @param buffer 报文内容
	 * @return 处理状态
	 */
	private synchronized boolean storeMessage(Map<String,Object> map,byte[] buffer) {
		return (Boolean) callback.invoke(map,new StreamImpl(new ByteArrayInputStream(buffer)));
	}
	/**
	 * 获取交易流水号
	 * @return 交易流水号
	 */
	private synchronized String getSeqnum() {
		return (String) seqCallback.invoke();
	}
	/**
	 * 更新状态结果报文
	 * 
	 * @param map 接口返回报文
	 * @param seqnum 交易流水号
	 * @return 处理状态
	 */
	private synchronized boolean updateState(Map<String,Object> map,String seqnum) {
		return (Boolean) stateCallback.invoke(map,seqnum);
	}
}
