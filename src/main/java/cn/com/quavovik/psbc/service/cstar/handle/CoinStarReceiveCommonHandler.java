/*
 * Per-connection router for CoinStar requests. It logs the remote peer and stops unless the
 * address passes the CoinStarConfig check. It reads an eight-digit length and the JSON body
 * through TuxedoCommonServiceHandler, parses the body into a map, and calls the select, receive or
 * cancel handler by PCODE on this same thread. The socket is closed in finally after the chosen
 * handler returns.
 */
package cn.com.quavovik.psbc.service.cstar.handle;

import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.TuxedoCommonServiceHandler;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;

/**
 * 银星请求的服务分发类。
 * 主要应用于真正使用Tuxedo的服务名的接入，需要由统一的接收端处理异常状态。
 */
public class CoinStarReceiveCommonHandler extends Thread {

	static final Log log = LogFactory
			.getLog(CoinStarReceiveCommonHandler.class);

	private Socket socket;

	private ICallback requestCallback;
	private ICallback responseCallback;

	public CoinStarReceiveCommonHandler(Socket socket,
			ICallback requestCallback, ICallback responseCallback)
			throws IOException {

		this.socket = socket;
		this.requestCallback = requestCallback;
		this.responseCallback = responseCallback;
	}

	@Override
	public void run() {

		try {
			TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();

			commonHandler.displayRemoteInformation(log, socket);
			//判断是否是允许地址
			if (!commonHandler
					.isTrustRemoteAddress(ServiceTrustManager.CoinStarConfig,
							socket.getInetAddress().getHostAddress())) {
				// Returning here still runs the finally block, so a rejected connection is closed
				// without any reply.
				return;
			}

			log.info("trust address, begin message process");

			//获取报文长度
			int messageLength = commonHandler.getMessageLength(socket, 8);

			log.debug("报文长度：" + messageLength);

			//获取报文数据
			byte[] b = commonHandler.getMessageData(socket, messageLength, 8);

			// 将json字符串转为map
			Map<String, Object> map = JsonConvertor.byteToMap(b, Map.class); 

			log.info("报文内容:");
			log.info(map);
			
	        //处理PCODE
	        String pcode = map.get("PCODE").toString(); 
	        log.info("CoinStar PCODE:" + pcode);

	        // A code that matches none of the three branches gets no reply, and the connection is
	        // simply closed.
	        if ("631080".equals(pcode)) {
				//收汇查询
				CoinStarReceiveSelectServiceHandler handler = new CoinStarReceiveSelectServiceHandler(
						socket, requestCallback, responseCallback);
				handler.run(map);
			}else if ("629080".equals(pcode)) {
				//收汇核销
				CoinStarReceiveServiceHandler handler = new CoinStarReceiveServiceHandler(
					socket, requestCallback, responseCallback);
				handler.run(map);
	        }else if ("634010".equals(pcode)) {
				//收汇取消
				CoinStarReceiveCancelServiceHandler handler = new CoinStarReceiveCancelServiceHandler(
						socket, requestCallback, responseCallback);
				handler.run(map);
	        }

		} catch (Exception ie) {
			log.error(ie);
		} finally {
			log.debug("关闭客户端连接");
			// Sub-handlers run synchronously, so their responses have already been written when
			// the socket is closed here.
			IOUtils.closeQuietly(socket);
		}
	}

}
