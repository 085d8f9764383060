/*
 * Handles one state notification connection. After an address check it reads and parses the JSON
 * message, stores it through the callback, and answers with an FML32 accept or error code. In
 * every case the finally block reports the receive and end times, the result code and the message
 * to the monitoring queue before the socket closes.
 */
package cn.com.quavovik.psbc.service.bankpostal.handle;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.TuxedoCommonServiceHandler;
import cn.com.quavovik.psbc.service.mq.SendMessageToMonitorMQ;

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

/**
 * 实物汇票状态通知服务处理类
 *
 */
public class SwdStaSendServiceHandler extends Thread {

	final static Log log = LogFactory.getLog(SwdStaSendServiceHandler.class);

	/**
	 * socket
	 */
	private Socket socket;
	
	/**
	 * tmpmap and error are written during run and read in the finally block for the monitoring
	 * report.
	 */
	private ICallback callback;
	private Map<String,Object> tmpmap;
	private String error;
	
	/**
	 * 构造函数
	 * 
	 * @param socket
	 *            socket接口
	 * @param callback
	 *            回调函数接口
	 * @throws IOException
	 *             通讯错误
	 */
	public SwdStaSendServiceHandler(Socket socket, ICallback callback) throws IOException { 
		this.socket = socket;
		this.callback = callback;
	}

	/**
	 * 方便回调方法,重写本方法
	 */
	@Override
	public void run() {
		// Taken before any reading, so the reported time span also covers the address check and
		// the network I/O.
		Date rcvdat = new Date();
		TypedFML32 fml32 = null;
		TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();
		try {
			commonHandler.displayRemoteInformation(log, socket);
			if (commonHandler.isTrustRemoteAddress(ServiceTrustManager.SwdConfig,
					socket.getInetAddress().getHostAddress()) != true){
				// This return still runs the finally block, which then reports a null map and a
				// null result code.
				return;
			}
			log.info("trust address, begin message process");
			int messageLength = commonHandler.getMessageLength(socket, 8);
			log.debug(new StringBuilder("报文长度：").append(messageLength).toString());
			byte[] buffer = commonHandler.getMessageData(socket, messageLength, 8);
			Map<String, Object> map = JsonConvertor.byteToMap(buffer, Map.class);
			// The parsed map is serialized again, so the callback stores the normalized JSON
			// rather than the raw received bytes.
			buffer = JsonConvertor.mapToByte(map);
			log.info("实物汇款兑付通知报文内容:");
			log.info(map);

			fml32 = commonHandler.getFml32FromMap(map);
			
			// A missing PCODE throws here before storing, and the catch then sends the 999999
			// system error.
			String pcode = map.get("PCODE").toString();
			log.info(new StringBuilder("SwdStaRcv PCODE:").append(pcode).toString());
			if (storeReceiveFileStream(map, buffer)) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "交易已被接受");
				error = "000000";
				log.info("交易已被接受，处理实物汇票兑付通知成功！");
			} else {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
				error = "999999";
				log.info("系统异常，处理实物汇票兑付通知失败！");
			}
			// Assigned only once storing has finished, so failures before this point report a null
			// map to monitoring.
			tmpmap = map;
			commonHandler.sendResponse(fml32);
		} catch (Exception e) {
			log.error(e);
			try {
				if (fml32 == null) {
					fml32 = new TypedFML32();
				}
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
				error = "999999";
				commonHandler.sendResponse(fml32);
			} catch (Exception se) {
				log.error(se);
			}
		} finally {
			log.debug("关闭客户端连接");
			Date enddat = new Date();
			String str = null;
			// PCODE is passed separately only when the stored map holds a non-empty value, and
			// null otherwise.
			if(tmpmap != null && !ContainerUtils.isEmpty(tmpmap.get("PCODE"))){
				str = tmpmap.get("PCODE").toString();
			}
			// The two fixed code strings are passed as they stand with each report.
			SendMessageToMonitorMQ.invokeSendMessage(tmpmap, rcvdat, enddat, error, "99700010000", "99306000000",str);
			IOUtils.closeQuietly(socket);
		}
	}

	/**
	 * 存储接受到的文件信息及文件内容
	 * 
	 * @param map
	 *            报文解析map
	 * @param buffer
	 *            报文内容
	 * @return 真假
	 */
	private synchronized boolean storeReceiveFileStream(Map<String, Object> map, byte[] buffer) {
		// The callback must return a Boolean; a null or non-Boolean result throws and becomes the
		// system error response.
		return (boolean) callback.invoke(map, new StreamImpl(new ByteArrayInputStream(buffer)));
	}

}
