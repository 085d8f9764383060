/*
 * Carries messages between sockets and Tuxedo. Incoming socket frames are read as a fixed-width
 * ASCII length header followed by a body, and Fml32Convertor converts between maps and TypedFML32
 * buffers. Outgoing buffers get a MAC and are sent over a TexudoConnection whose target is looked
 * up in interface.properties. Outbound socket requests go to the host supplied by an IPSwitcher as
 * an 8-digit length that counts itself plus the body, and the JSON reply is parsed into a map. The
 * one-argument getFml32FromMap stores systemCode, which sendResponse later uses to pick its
 * target, so that call must come first.
 */
package cn.com.quavovik.psbc.service;

import cn.com.quavovik.psbc.util.MacUtil;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import com.quavovik.eibs.interfaceWork.remote.IPSwitcher;
import cn.com.quavovik.psbc.service.coin.FML32FieldTable;
import com.quavovik.eibs.interfaceWork.texudo.Fml32Convertor;
import com.quavovik.eibs.interfaceWork.texudo.TexudoConnection;
import cn.com.quavovik.psbc.util.PropertyUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;

import weblogic.wtc.jatmi.TypedFML32;

public class TuxedoCommonServiceHandler {

	final static Log log = LogFactory.getLog(TuxedoCommonServiceHandler.class);

	private final Fml32Convertor fml32Convertor = new Fml32Convertor();
	/**
	 * Stays empty until getFml32FromMap(Map) sets it; until then sendResponse looks up the key
	 * with no suffix.
	 */
	private String systemCode = "";

	/**
	 * Reads exactly length bytes, because a single read may return fewer. The buffer's starting
	 * size is capped at 4096 so a large declared length is not allocated up front. For example,
	 * length 10000 may arrive as 4096, 4096 and 1808 bytes. A length of 0 returns an empty array.
	 */
	private static byte[] readMessageBody(InputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid message length: " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] chunk = new byte[4096];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				// "actual" is the number of bytes received before the stream ended.
				throw new EOFException("Length to read: " + length + " actual: " + (length - remaining));
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private String getSystemCode(Map<String, Object> map){
		String systemCode = "";
		if(map !=  null && map.containsKey("RETRIEVALREFNBR")){
			// Any value type is accepted through toString(); a key that maps to null throws
			// NullPointerException.
			systemCode = map.get("RETRIEVALREFNBR").toString();
		}
		return systemCode;
	}

	/**
	 * 显示远程连接信息
	 * @param socket
	 * @param logger
	 * @throws Exception
	 */
	public void displayRemoteInformation(Log logger,Socket socket) throws Exception{
		try {
			String address = socket.getInetAddress().getHostAddress();
			logger.info("Incomming connection from "+address);
		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 *
	 * 验证远程IP地址是否可信
	 * @param serviceConfig
	 * @param remoteAddress
	 * @return
	 */
	public boolean isTrustRemoteAddress(AbsServiceConfig serviceConfig, String remoteAddress)
	{
		if(serviceConfig.trust(remoteAddress)){
			return true;
		}
		return false;
	}


	/**
	 * get 报文长度
	 * @param socket
	 * @param len
	 * @return
	 * @throws Exception
	 */
	public int getMessageLength(Socket socket,int len)  throws Exception{
		int messageLength = 0;
		try {
			// Reads exactly len bytes and parses them as decimal in the platform charset; padding
			// spaces or non-digits throw NumberFormatException. For example, "00000120" gives 120.
			byte[] buffer = new byte[len];
			IOUtils.readFully(socket.getInputStream(),buffer);
			messageLength = Integer.parseInt(new String(buffer));
		} catch (Exception e) {
			throw e;
		}
		return messageLength;
	}

	/**
	 * get 报文内容
	 * @param socket
	 * @param messageLength
	 * @param msgHeadLen
	 * @return
	 * @throws Exception
	 */
	public byte[] getMessageData(Socket socket, int messageLength,int msgHeadLen)  throws Exception {
		byte[] buffer;
		try {
			// The declared length includes the header, so the body is the difference; for example,
			// 120 with an 8-byte header reads 112 bytes. A negative result makes readMessageBody
			// throw IOException.
			buffer = readMessageBody(socket.getInputStream(), messageLength - msgHeadLen);
		} catch (Exception e) {
			throw e;
		}
		return buffer;
	}

	/**
	 * Map 转成 Fml32
	 * @param messageMap
	 * @return
	 */
	public TypedFML32 getFml32FromMap(Map<String,Object> messageMap) throws Exception
	{
		FML32FieldTable fieldTable = new FML32FieldTable();
		TypedFML32 fml32 = new TypedFML32(fieldTable);
		fml32 = fml32Convertor.getFml32FromMap(fml32, messageMap);

		// Recording systemCode here is what sets sendResponse's target; the two-argument overload
		// does not record it.
		systemCode = getSystemCode(messageMap);
		return fml32;
	}

	/**
	 * Map 转成 Fml32
	 * @param fml32
	 * @param messageMap
	 * @return
	 */
	public TypedFML32 getFml32FromMap(TypedFML32 fml32,Map<String,Object> messageMap) throws Exception
	{
		if(fml32 == null)
		{
			FML32FieldTable fieldTable = new FML32FieldTable();
			fml32 = new TypedFML32(fieldTable);
		}
		fml32 = fml32Convertor.getFml32FromMap(fml32, messageMap);
		return fml32;
	}

	/**
	 * 通过Fml32取得Map
	 * @param fml32
	 */
	public Map<String,Object> getJsonMapFromFml32(TypedFML32 fml32) throws Exception
	{
		return fml32Convertor.getJsonMapFromFml32(fml32);
	}

	/**
	 * 通过Fml32取得Map 并输出到控制台
	 * @param logger
	 * @param fml32
	 */
	public Map<String,Object> displayFml32Data(Log logger,TypedFML32 fml32) throws Exception {
		Map<String,Object> responseMap = fml32Convertor.getJsonMapFromFml32(fml32);
		logger.info("返回报文:");
		logger.info(responseMap);
		return responseMap;
	}

	/**
	 * 通过 Tuxedo 发送
	 * @param fml32
	 */
	public void sendResponse(TypedFML32 fml32) {
		try {
			Map<String,Object> messageMap = getJsonMapFromFml32(fml32);
			// The MAC is computed from a map built from the same buffer and written to occurrence
			// 0 of the MAC field. If genMac returns null, the buffer is sent without touching that
			// field. Every exception is logged and swallowed, so the caller gets no signal of
			// failure.
			String[] encData = MacUtil.getEncDataStrForLJJZ(messageMap);
			byte[]   encBuff = MacUtil.genMac(encData);

			if(encBuff != null) {
				fml32.Fchg(FML32FieldTable.MAC,0,new String(encBuff));
			}
			TexudoConnection conn = new TexudoConnection(PropertyUtil.getCacheProperty("interface.properties","AsynchronousFunctionName"+systemCode));
			try {
				conn.send(fml32);
			} finally {
				// The connection is closed even when send throws.
				conn.close();
			}
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}
	}

	public void sendResponseToGjyw(TypedFML32 fml32){
		try {
			Map<String,Object> messageMap = getJsonMapFromFml32(fml32);
			String[] encData = MacUtil.getEncDataStrForLJJZ(messageMap);
			byte[]   encBuff = MacUtil.genMac(encData);

			if(encBuff != null) {
				fml32.Fchg(FML32FieldTable.MAC,0,new String(encBuff));
			}
			// Uses a fixed key, so systemCode plays no part in this method.
			TexudoConnection conn = new TexudoConnection(PropertyUtil.getCacheProperty("interface.properties","AsynchronousFunctionNameToGjyw"));
			try {
				conn.send(fml32);
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}
	}

	/**
	 * 发送 Socket 请求数据
	 * @param ipSwitcher
	 * @param requestData
	 */
	public Map<String,Object> sendRequest(IPSwitcher ipSwitcher,byte[] requestData){
		Map<String,Object> responseData = new HashMap<String,Object>();
		Socket socket = null;
		try{
			socket = ipSwitcher.getCurrentSocket();
			if(socket != null){
				log.debug("Socket开始尝试发送数据.");
				/* 发送报文长度 */
				IOUtils.write(String.format("%08d",8+requestData.length), socket.getOutputStream());
				/* 发送报文内容 */
				IOUtils.write(requestData,socket.getOutputStream());
				log.debug("Socket发送数据完毕.");
				/* 接收报文头 */
				byte[] len = new byte[8];
				log.debug("开始接收返回报文头.");
				IOUtils.readFully(socket.getInputStream(),len);
				// Removing the 8 header bytes leaves the body length; a header below 8 makes
				// readMessageBody throw, which the catch turns into 999999.
				int messageLength = Integer.parseInt(new String(len)) - 8;
				/* 接收报文体 */
				log.debug("开始接收返回报文体.");
				byte[] buffer = readMessageBody(socket.getInputStream(), messageLength);
				/* 报文体转换为map */
				responseData = JsonConvertor.byteToMap(buffer,Map.class);
				log.info("返回报文内容:");
				log.info(responseData);
				// An empty reply or RESPCODE INTE99 flags the current host and overwrites RESPCODE
				// with 999999. The finally block closes the socket on every path, including the
				// early return in the catch.
				if("INTE99".equals(responseData.get("RESPCODE"))||responseData.size()==0){
					log.info("返回INTE99错误,可能网络有异常.");
					ipSwitcher.setCurrentHostError();
					responseData.put("RESPCODE", "999999");
				}
			}else{
				// With no socket, the host is not flagged; only RESPCODE 999999 is returned.
				responseData.put("RESPCODE", "999999");
			}
		}catch(Exception e){
			log.error(e);
			ipSwitcher.setCurrentHostError();
			responseData.put("RESPCODE", "999999");
			return responseData;
		}finally{
			IOUtils.closeQuietly(socket);
		}
		return responseData;
	}

	public Map<String,Object> sendRequestOld(IPSwitcher ipSwitcher,byte[] requestData){
		Map<String,Object> responseData = new HashMap<String,Object>();
		Socket socket = null;
		try{
			// Unlike sendRequest, failures call setCurrentHostStatus(false) and call this method
			// again with the same data. It returns only when getAvailableSocket gives null
			// (999999) or a reply is neither empty nor INTE99.
			socket = ipSwitcher.getAvailableSocket();
			if(socket==null){
				responseData.put("RESPCODE", "999999");
				return responseData;
			}
			log.debug("Socket开始尝试发送数据.");
			/* 发送报文长度 */
			IOUtils.write(String.format("%08d",8+requestData.length), socket.getOutputStream());
			/* 发送报文内容 */
			IOUtils.write(requestData,socket.getOutputStream());
			log.debug("Socket发送数据完毕.");
			/* 接收报文头 */
			byte[] len = new byte[8];
			log.debug("开始接收返回报文头.");
			IOUtils.readFully(socket.getInputStream(),len);
			int messageLength = Integer.parseInt(new String(len)) - 8;
			/* 接收报文体 */
			log.debug("开始接收返回报文体.");
			byte[] buffer = readMessageBody(socket.getInputStream(), messageLength);
			/* 报文体转换为map */
			responseData = JsonConvertor.byteToMap(buffer,Map.class);
			log.info("返回报文内容:");
			log.info(responseData);
			if("INTE99".equals(responseData.get("RESPCODE"))||responseData.size()==0){
				log.info("返回INTE99错误,可能网络有异常.");
				ipSwitcher.setCurrentHostStatus(false);
				// The finally block closes this socket only after the recursive call returns.
				return sendRequestOld(ipSwitcher, requestData);
			}
		}catch(Exception e){
			log.error(e);
			ipSwitcher.setCurrentHostStatus(false);
			return sendRequestOld(ipSwitcher, requestData);
		}finally{
			IOUtils.closeQuietly(socket);
		}
		return responseData;
	}

	/**
	 * 长连接超时
	 * @param ipSwitcher
	 * @param requestData
	 * @return
	 */
	public Map<String,Object> sendRequestWithTimeOut(IPSwitcher ipSwitcher,byte[] requestData){
		// Sending and receiving are split into two try blocks. A send failure returns 999999,
		// while a receive failure or an INTE99 reply returns 110022 and flags the host. An empty
		// reply is not checked here.
		Map<String,Object> responseData = new HashMap<String,Object>();
		Socket socket = null;
		try{
			socket = ipSwitcher.getCurrentSocket();
			if(socket != null){
				log.debug("Socket开始尝试发送数据.");
				/* 发送报文长度 */
				IOUtils.write(String.format("%08d",8+requestData.length), socket.getOutputStream());
				/* 发送报文内容 */
				IOUtils.write(requestData,socket.getOutputStream());
				log.debug("Socket发送数据完毕.");
			}else{
				responseData.put("RESPCODE", "999999");
				return responseData;
			}
		}catch(Exception e){
			log.error(e);
			ipSwitcher.setCurrentHostError();
			responseData.put("RESPCODE", "999999");
			// Closed by hand because this first try block has no finally.
			IOUtils.closeQuietly(socket);
			return responseData;
		}
		try{
			/* 接收报文头 */
			byte[] len = new byte[8];
			log.debug("开始接收返回报文头.");
			IOUtils.readFully(socket.getInputStream(),len);
			int messageLength = Integer.parseInt(new String(len)) - 8;
			/* 接收报文体 */
			log.debug("开始接收返回报文体.");
			byte[] buffer = readMessageBody(socket.getInputStream(), messageLength);
			/* 报文体转换为map */
			responseData = JsonConvertor.byteToMap(buffer,Map.class);
			log.info("返回报文内容:");
			log.info(responseData);
			if("INTE99".equals(responseData.get("RESPCODE"))){
				log.info("返回INTE99错误,可能网络有异常.");
				ipSwitcher.setCurrentHostError();
				responseData.put("RESPCODE", "110022");
			}
		}catch(Exception e){
			log.error(e);
			e.printStackTrace();
			ipSwitcher.setCurrentHostError();
			responseData.put("RESPCODE", "110022");
			return responseData;
		}finally{
			IOUtils.closeQuietly(socket);
		}
		return responseData;
	}

}
