/*
 * Handles one decoded confirm request for an outgoing transfer. One callback stores the request
 * map and then the response map, marked by a boolean flag. The request map is converted into an
 * FML32 buffer, which is completed from the remote host's JSON exchange unless local-test mode is
 * on. The buffer is then sent to the client. Fields keep the outcome code, reply map and
 * timestamps so that the finally block reports every call to the monitoring queue.
 */
package cn.com.quavovik.psbc.service.moneygram.handle;

import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.TuxedoCommonServiceHandler;
import cn.com.quavovik.psbc.service.mq.SendMessageToMonitorMQ;
import cn.com.quavovik.psbc.service.remote.ServiceHostAddressList;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import com.quavovik.eibs.interfaceWork.remote.IPSwitcher;
import cn.com.quavovik.psbc.service.coin.FML32FieldTable;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;

import weblogic.wtc.jatmi.TypedFML32;

public class MoneyGramSendConfirmHandler {
	static final Log logger = LogFactory.getLog(MoneyGramSendConfirmHandler.class);
	/**
	 * Kept from the constructor; run itself reaches the client only through
	 * commonHandler.sendResponse.
	 */
	Socket socket;

	ICallback sendCallback;
	ICallback responseCallback;
	/**
	 * Assigned only after the reply map exists; a failure before that leaves null for the monitor.
	 */
	private Map<String, Object> tmpmap;
	private String error;
	/**
	 * The two timestamps are recorded only when the host is contacted.
	 */
	private Date begsnddat;
	private Date begrcvdat;

	public MoneyGramSendConfirmHandler(Socket socket, ICallback sendCallback)
			throws IOException {
		this.socket = socket;
		this.sendCallback = sendCallback;
	}

	public void run(Map<String, Object> map) {
		Date rcvdat = new Date(); // 接收主机时间
		TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();

		TypedFML32 fml32 = null;
		Map<String, Object> responseMap = null;

		try {
			// The request is stored before any other step, so it is recorded even when the rest
			// fails.
			storeData(sendCallback, map, true);

			// 从Map中获取FML对象
			fml32 = commonHandler.getFml32FromMap(map);

			// In local-test mode the unchanged request buffer becomes the reply, since
			// fillTestData returns it as is.
			if (ServicePortManager.MoneyGramLocalTest == true) {
				fml32 = this.fillTestData(fml32);
			} else {
				begsnddat = new Date(); // 开始发送主机时间
				IPSwitcher ipSwitcher = new IPSwitcher("速汇金发汇确认",
						ServiceHostAddressList.MGHostAddressList);
				begrcvdat = new Date(); // 开始接收主机时间

				// The request map, serialized to JSON bytes, is sent to the host rather than the
				// buffer.
				byte[] requestData = JsonConvertor.mapToByte(map);
				responseMap = commonHandler.sendRequest(ipSwitcher, requestData);
				// getFml32FromMap combines the host's response map with the request-derived
				// buffer, and the result replaces fml32.
				fml32 = commonHandler.getFml32FromMap(fml32, responseMap);
			}

			responseMap = commonHandler.displayFml32Data(logger, fml32);
			// The same callback stores the response map, flagged false.
			storeData(sendCallback, responseMap, false);
			tmpmap = responseMap;
			error = "000000";
			// If this send throws, the catch sends a second reply with the error code and sets the
			// outcome to "999999".
			commonHandler.sendResponse(fml32);

		} catch (Exception e) {
			logger.error(e);

			try {
				if (fml32 == null) {
					// Rebuilds the buffer from the request map only if the first conversion never
					// completed.
					fml32 = commonHandler.getFml32FromMap(map);
				}
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
				error = "999999";
				commonHandler.sendResponse(fml32);

			} catch (Exception se) {
				logger.error(se);

			}

		} finally {
			Date enddat = new Date(); // 响应通道结束时间
			// Runs on every path, so each confirm request produces one monitor message with these
			// fixed codes.
			SendMessageToMonitorMQ.invokeSendRTMessage(tmpmap, rcvdat, enddat,
					begsnddat, begrcvdat, error, "99700010000", "SHJQZ");
		}

	}

	/**
	 * Synchronized on this instance; a null or non-Boolean callback result throws when cast and
	 * unboxed.
	 */
	public synchronized boolean storeData(ICallback callback,
			Map<String, Object> map, Boolean isRequest) {
		return (boolean) callback.invoke(map, isRequest);
	}

	/**
	 * Returns the buffer untouched; no test values are filled in.
	 */
	public TypedFML32 fillTestData(TypedFML32 fml32) {
		return fml32;
	}

}
