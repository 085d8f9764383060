/*
 * Serves one client connection on its own thread. It checks the peer address against the trust
 * configuration, reads a length-prefixed message and decodes its body from JSON into a map. The
 * map's PCODE selects one of five request handlers, which gets the same socket and send callback
 * and processes the map on this thread. The socket is closed when run ends, whatever the outcome.
 */
package cn.com.quavovik.psbc.service.moneygram.handle;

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

public class MoneyGramSendCommonHandler extends Thread {
	final static Log logger = LogFactory.getLog(MoneyGramSendCommonHandler.class);
	/**
	 * Closed in run's finally block, after the chosen handler has finished with it.
	 */
	private Socket socket;

	private ICallback sendCallback;
	private ICallback responseCallback;

	public MoneyGramSendCommonHandler(Socket socket, ICallback sendCallback)
			throws IOException {
		this.socket = socket;
		this.sendCallback = sendCallback;
	}

	@Override
	public void run() {
		try {
			TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();
			// 显示客户端连接信息并检查远程地址是否可信
			commonHandler.displayRemoteInformation(logger, this.socket);
			// An untrusted peer gets no reply; the early return still passes through finally, so
			// the socket is closed.
			boolean trust = commonHandler
					.isTrustRemoteAddress(
							ServiceTrustManager.MoneyGramConfig,
							this.socket.getInetAddress().getHostAddress());
			if (!trust) {
				return;
			}
			logger.debug("Trust address,begin message process.");
			// The same value 8 is passed to both the length read and the data read, so the two
			// calls must stay in step.
			int reportLength = commonHandler.getMessageLength(this.socket, 8);
			logger.debug("报文长度：" + reportLength);

			byte[] buffer = commonHandler.getMessageData(this.socket,
					reportLength, 8);
			// The whole body is decoded into one map, which is handed unchanged to the selected
			// handler.
			Map<String, Object> json = JsonConvertor.byteToMap(buffer,
					Map.class);

			logger.info("报文内容：");
			logger.info(json);
			// A message without PCODE makes get return null, and toString then throws; the catch
			// only logs it, so the client gets no reply.
			String pcode = json.get("PCODE").toString();
			logger.info("MoneyGram PCODE:" + pcode);
			// Codes are compared as exact strings; an unlisted code matches no branch, so nothing
			// is answered and the connection just closes.
			if ("631100".equals(pcode)) {
				MoneyGramSendQueryHandler serviceHandler = new MoneyGramSendQueryHandler(
						this.socket, this.sendCallback);
				serviceHandler.run(json);
			} else if ("629100".equals(pcode)) {
				MoneyGramSendConfirmHandler serviceHandler = new MoneyGramSendConfirmHandler(
						this.socket, this.sendCallback);
				serviceHandler.run(json);
			} else 	if ("631110".equals(pcode)) {
				MoneyGramDetailLookupHandler serviceHandler = new MoneyGramDetailLookupHandler(
						this.socket, this.sendCallback);
				serviceHandler.run(json);
			} else 	if ("634080".equals(pcode)) {
				MoneyGramSendAmendHandler serviceHandler = new MoneyGramSendAmendHandler(
						this.socket, this.sendCallback);
				serviceHandler.run(json);
			} else 	if ("634090".equals(pcode)) {
				MoneyGramSendCancelHandler serviceHandler = new MoneyGramSendCancelHandler(
						this.socket, this.sendCallback);
				serviceHandler.run(json);
			}
		} catch (Exception e) {
			// Handler errors are mostly handled inside each handler; this catches failures in the
			// trust check, reading, parsing and dispatch.
			logger.error(e);
		} finally {
			logger.debug("关闭客户端连接");
			// Closing quietly ignores errors on close, so a failed close cannot mask an earlier
			// exception.
			IOUtils.closeQuietly(this.socket);
		}
	}
}
