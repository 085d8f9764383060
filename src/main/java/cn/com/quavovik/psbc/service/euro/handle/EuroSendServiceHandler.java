/*
 * Serves one Euro send connection. It checks the peer against the Euro trust list, reads a
 * length-prefixed JSON request, stamps it with a generated OWNREF, passes it to the callback for
 * storage, and answers with an FML32 buffer that carries the result code. Untrusted peers are
 * closed without a reply. The socket is always closed, and a monitor message is sent when the
 * request map got far enough to be recorded.
 */
package cn.com.quavovik.psbc.service.euro.handle;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.TuxedoCommonServiceHandler;
import cn.com.quavovik.psbc.service.mq.SendMessageToMonitorMQ;
import cn.com.quavovik.psbc.util.DateUtil;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import cn.com.quavovik.psbc.service.coin.FML32FieldTable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.util.ContainerUtils;

import weblogic.wtc.jatmi.TypedFML32;

public class EuroSendServiceHandler extends Thread {

	static final Log log = LogFactory.getLog(EuroSendServiceHandler.class);

	private Socket socket;

	private ICallback callback;

	private Map<String, Object> tmpmap;
	
	private String error;

	public EuroSendServiceHandler(Socket socket, ICallback callback) throws IOException {
		this.socket = socket;
		this.callback = callback;
	}

	@Override
	public void run() {
		Date begdat = new Date();
		TypedFML32 fml32 = null;
		TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();
		try {
			commonHandler.displayRemoteInformation(log, socket);
			if (!commonHandler.isTrustRemoteAddress(ServiceTrustManager.EuroConfig, socket.getInetAddress().getHostAddress())) {
				return;
			}
			log.info("trust address, begin message process");
			// 获得报文长度，长度域为8字节
			int messageLength = commonHandler.getMessageLength(socket,8);

			log.debug("\u62a5\u6587\u957f\u5ea6\uff1a" + messageLength);
			// 读取报文内容
			byte[] buffer = commonHandler.getMessageData(socket,messageLength,8);
			// The JSON body becomes a map so that OWNREF can be added before the map is turned
			// back into bytes for storage.
			Map<String, Object> map = JsonConvertor.byteToMap(buffer,Map.class);
			// OWNREF is "EO" plus a 15-digit timestamp, 17 characters in all; the substring keeps
			// the first 16, so the last millisecond digit is dropped.
			String ownref= "EO"+new DateUtil().formatDate(new Date(),"yyMMddHHmmssSSS");
			map.put("OWNREF", ownref.substring(0,16));
			// Serialising again here makes the stored stream include OWNREF.
			buffer = JsonConvertor.mapToByte(map);
			log.info("\u62a5\u6587\u5185\u5bb9:");
			log.info(map);
			fml32 = commonHandler.getFml32FromMap(map);
			String pcode = map.get("PCODE").toString();
			log.info("Euro PCODE:" + pcode);
			
			// The callback's result is cast to Boolean. True gives reply code 000000 and anything
			// else gives 999999, and the same code is kept in error for the monitor message.
			boolean r = storeReceiveFileStream(map,buffer);
			if (r) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "\u4ea4\u6613\u5df2\u88ab\u63a5\u53d7");
				this.error = "000000";
			} else {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "\u7cfb\u7edf\u5f02\u5e38");
				this.error = "999999";
			}
			// tmpmap is set only once the result is known, so a failure before this point sends no
			// monitor message.
			tmpmap = map;
			// 返回响应
			commonHandler.sendResponse(fml32);
		} catch (Exception e) {
			log.error(e);
			// If the failure came before fml32 was built, an empty buffer carries the error
			// reply.
			try {
				if (fml32 == null) {
					fml32 = new TypedFML32();
				}
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "\u7cfb\u7edf\u5f02\u5e38");
				this.error = "999999";
				commonHandler.sendResponse(fml32);
			} catch (Exception se) {
				log.error(se);
			}
		} finally {
			// The monitor message gets PCODE only when the map holds a non-empty one; otherwise
			// null is passed.
			if (tmpmap != null) {
				String str = null;
				if(!ContainerUtils.isEmpty(tmpmap.get("PCODE"))){
					str = tmpmap.get("PCODE").toString();
				}
				Date enddat = new Date();
				SendMessageToMonitorMQ.invokeSendMessage(tmpmap,begdat,enddat,error,"99700010000","99306000000",str);
			}
			log.debug("\u5173\u95ed\u5ba2\u6237\u7aef\u8fde\u63a5");
			IOUtils.closeQuietly(socket);
		}
	}

	private synchronized boolean storeReceiveFileStream(Map<String, Object> map, byte[] buffer) {
		return (Boolean) callback.invoke(map,new StreamImpl(new ByteArrayInputStream(buffer)));
	}
}
