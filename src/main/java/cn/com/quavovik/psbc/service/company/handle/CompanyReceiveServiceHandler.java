/*
 * Serves one company connection on its own thread. It checks the peer address against the trust
 * list, reads a length-prefixed JSON request, dispatches on its PCODE, and writes a reply in the
 * same framing before closing the socket. Code 200001 passes the file notice fields to the main
 * callback and reports its boolean result; 900001 is answered with success at once. Any exception
 * produces a 999999 reply that echoes the request map when it was parsed.
 */
package cn.com.quavovik.psbc.service.company.handle;

import cn.com.quavovik.psbc.service.ServiceTrustManager;

import com.google.gson.Gson;

import java.net.Socket;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sss.common.model.ICallback;

//接收银联的处理类
public class CompanyReceiveServiceHandler extends AbsCPServiceCompanyHandler {
	
	private static Log log = LogFactory.getLog(CompanyReceiveServiceHandler.class);
	
	private Socket socket;

	private ICallback callback;
	
	private ICallback selcallback;
	
	protected byte[] jsnbuf;
	
	private Gson gs;
	
	public CompanyReceiveServiceHandler(Socket socket, ICallback callback, ICallback selcaCallback){
		this.socket = socket;
		this.callback = callback;
		this.selcallback = selcaCallback;
		this.gs = new Gson();
	}

	@Override
	public void run() {
		Map<String, Object> msgMap = null;
		try {
			String address = socket.getInetAddress().getHostAddress();
			log.info("Incomming connection from  company: " + address);
			// Untrusted peers get no reply; the finally block only closes the socket.
			if (!ServiceTrustManager.CompanyConfig.trust(address)) {
				return;
			}
			log.info("connection is right");
			// 先读6个字节的数据长度
			byte[] buffer = new byte[6];
			IOUtils.readFully(socket.getInputStream(), buffer);
			log.info("请求报文长度:"+(new String(buffer)));
			// 读取剩余数据
			int messageLength = Integer.parseInt(new String(buffer)) - 6;
			// The 6-digit ASCII header counts itself, so "000050" means 44 more bytes follow; a
			// non-numeric header throws and leads to the error reply.
			buffer = new byte[messageLength];
			IOUtils.readFully(socket.getInputStream(), buffer);
			
			String gmStr =new String (buffer);
			jsnbuf = buffer;
			
			log.info("报文内容:"+gmStr);
			//转换成json
			msgMap = gs.fromJson(gmStr, Map.class);
			// Gson turns JSON numbers into Double, so a numeric PCODE fails this cast and ends in
			// the error reply; a PCODE other than the two below gets no reply at all.
			String pcode = (String) msgMap.get("PCODE");
			log.info("PCODE=" + pcode);
			if ("200001".equals(pcode)) {
				dealPCODE200001(msgMap); // 文件处理接口
			} else if ("900001".equals(pcode)) {
				dealPCODE900001(msgMap); // 交易查询接口
			}
		} catch (Exception e) {
			try {
				// Reuses the request map when available so the error reply carries back the
				// request's own fields.
				sendResponseToCMP(msgMap == null ? new java.util.HashMap<String, Object>() : msgMap, "999999", "接收消息异常", "");
				log.error("Receive Message Throw Exception............", e);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} finally {
			IOUtils.closeQuietly(socket);
		}
	}

	/**
	 * 调用BS， 调用保存异行ATM 文件
	 * 
	 * @return
	 */
	public synchronized boolean SaveCompanyNotice(String seqno,
			String sendSystem, 
			String accdat,
			String fileName,
			String fileNumber) {
		// Unboxing throws if the callback returns null, and run turns that into the error reply.
		return (Boolean) callback.invoke(new Object[] { seqno, sendSystem, accdat, fileName, fileNumber });
	}
	
	/**
	 * 调用BS， Admin处理错单内部清算
	 * @return
	 */
	public synchronized boolean SaveCompanyNotice(String orgseqno) {
		return (Boolean) selcallback.invoke(new Object[] { orgseqno });
	}

	/**
	 * 200001 文件处理接口 调用CallBack； 需要返回配置文件处理成功
	 * 
	 * @throws Exception
	 */
	public void dealPCODE200001(Map msgMap) throws Exception {
		// A missing SEQNO throws here; the other fields are passed on as null if absent.
		String sysReference = ( (String) msgMap.get("SEQNO")).trim();
		String sendSystem= (String) msgMap.get( "SENDINST");
		String accdat = (String) msgMap.get("CLEARDATE");
		String fileName = (String)msgMap.get("FILE_NAME");
		String fileNumber = (String) msgMap.get("ALL_RESULT_NUM");
		if (SaveCompanyNotice(sysReference,sendSystem,accdat, fileName, fileNumber)) {

			sendResponseToCMP(msgMap, "000000", "文件处理成功", "");
		} else {
			sendResponseToCMP(msgMap, "999999", "文件处理失败", "");
		}
	}

	/**
	 * 900001 交易查询接口 直接返回查询成功
	 * 
	 * @throws Exception
	 */
	public void dealPCODE900001(Map msgMap) throws Exception {
		sendResponseToCMP(msgMap, "000000", "查询成功", "");
	}

	/**
	 * 向银联返回响应报文
	 * 
	 * @throws Exception
	 */
	public void sendResponseToCMP(Map msgMap, String responseCode,String responseInfo, String mac) throws Exception {
		log.info("sendResponseToCMP CODE:"+responseCode);
		log.info("sendResponseToCMP INFO:"+responseInfo);
		// Writes into the request map itself, so the reply is the request with RESPCODE, RESPINFO
		// and MAC added or overwritten.
		msgMap.put("RESPCODE", responseCode);
		msgMap.put("RESPINFO", responseInfo);
		
		log.debug("msgmap:"+msgMap);
		log.debug("jsonmsg:"+(new Gson()).toJson(msgMap));
		// The callers shown pass an empty string, so MAC is always added as an empty value.
		if (mac != null) {
			log.info("sendResponseToCMP MAC:"+mac);
			msgMap.put("MAC", mac);
		}
		// 获取Socket的输出流，用来发送数据到银联平台
		byte[] msgbuf = mapToBytes(msgMap);
		// The prefix counts encoded bytes plus itself: a 120-byte body is sent as "000126"
		// followed by the body.
		IOUtils.write(String.format("%06d", 6 + msgbuf.length), socket.getOutputStream());
		IOUtils.write(msgbuf, socket.getOutputStream());
	
		log.info("Soceket 发送消息成功");

	}

	private byte[] mapToBytes(Map msgMap) {
		return gs.toJson(msgMap).getBytes();
	}

	public static void main(String[] args) throws Exception {
	}
}
