/*
 * Sends a request map as JSON over a plain TCP socket to one of two configured hosts and reads
 * back a JSON reply as a map. Both directions frame the body with a six-digit decimal length that
 * also counts the six header bytes.
 */
package cn.com.quavovik.psbc.service.coin;

import cn.com.quavovik.psbc.util.ConstUtil;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;

public class CommonService extends TransCoin{
	static final Log log = LogFactory.getLog(CommonService.class);
	
	/**
	 * Casts to String before trimming, so a non-String argument throws ClassCastException and null
	 * throws NullPointerException.
	 */
	public static String StringToTrim(Object obj) {
		return ((String)obj).trim();
	}
	
	public static Map<String, Object> getReturnMap(Map<String, Object> map){
		log.info("map of  send:" + map);
		Socket socket = null;
		Map<String, Object> msgMap = null;
		try {
			// The second host is tried only when connecting to the first throws IOException; if
			// both fail, the method returns null without sending anything.
			socket = new Socket(ConstUtil.IPONE, Integer.parseInt(ConstUtil.COINPROT.trim()));
		} catch (IOException e) {
			log.error("连接前置[ " + ConstUtil.IPONE + " ]"+"Socket异常，转向连接前置[ " + ConstUtil.IPTWO + " ]");
			try {
				socket = new Socket(ConstUtil.IPTWO, Integer.parseInt(ConstUtil.COINPROT.trim()));
			} catch (IOException e1) {
				log.error("e1:", e1);
				return null;
			}
		}
		try {
			Gson g = new Gson();
			byte[] buffer = g.toJson(map,Map.class).getBytes();
			// For example, a 94-byte body is sent with header "000100". Lengths are byte counts in
			// the platform-default encoding, not character counts.
			IOUtils.write(String.format("%06d", 6 + buffer.length), socket.getOutputStream());
			IOUtils.write(buffer, socket.getOutputStream());
			byte[] len = new byte[6];
			IOUtils.readFully(socket.getInputStream(), len);
			log.info("开始读取返回信息....");
			// Subtracting 6 removes the header itself, mirroring how the request length was built;
			// a non-numeric header makes parseInt throw, so the method returns null.
			int messageLength = Integer.parseInt(new String(len)) - 6;
			buffer = new byte[messageLength];
			IOUtils.readFully(socket.getInputStream(), buffer);
			String gmStr = new String(buffer);
			log.info("报文内容:" + gmStr);
			// With a raw Map target, Gson turns JSON numbers into Double, which is why callers
			// cast these values to double.
			msgMap = g.fromJson(gmStr, Map.class);
		} catch (Exception e) {
			log.error("socket error:", e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				log.error("socket close error:", e);
			}
		}
		return msgMap;
	}
	
	private static byte[] mapToBytes(Map<String, Object> msgMap) {
		return new Gson().toJson(msgMap).getBytes();
	}
	
}
