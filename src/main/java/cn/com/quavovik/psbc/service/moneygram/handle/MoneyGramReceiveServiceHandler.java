/*
 * Handles one decoded payout request along the same path as the select handler. The request map is
 * stored via the request callback and converted to an FML32 buffer. The buffer then either gets a
 * few fixed test values or is completed from the remote host's reply. After that it is sent back,
 * stored in map form via the response callback, and reported to the monitoring queue from the
 * finally block.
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

public class MoneyGramReceiveServiceHandler {
	final static Log logger = LogFactory.getLog(MoneyGramReceiveServiceHandler.class);
	private Socket socket;

	private ICallback requestCallback;
	private ICallback responseCallback;
	/**
	 * Set only after the reply map is built; otherwise the monitor receives null.
	 */
	private Map<String, Object> tmpmap;
	/**
	 * "000000" after normal processing, replaced by "999999" once the catch block starts the error
	 * reply.
	 */
	private String error;
	/**
	 * Left null in local-test mode because only the remote branch records these two times.
	 */
	private Date begsnddat;
	private Date begrcvdat;

	public MoneyGramReceiveServiceHandler(Socket socket,
			ICallback requestCallback, ICallback responseCallback)
			throws IOException {
		this.socket = socket;
		this.requestCallback = requestCallback;
		this.responseCallback = responseCallback;
	}

	public void run(Map<String, Object> map) {
		Date rcvdat = new Date(); // 接收主机时间
		TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();

		TypedFML32 fml32 = null;
		Map<String, Object> responseMap = null;
		try {
			// The request is recorded first, so it is kept even if conversion or the host call
			// fails.
			storeRequestData(map);
			// 从Map中获取FML对象
			fml32 = commonHandler.getFml32FromMap(map);

			if (ServicePortManager.MoneyGramLocalTest == true) {
				fml32 = fillTestData(fml32);
			} else {
				begsnddat = new Date(); // 开始发送主机时间
				// The label passed here differs from the select handler's; the host address list
				// is the same one.
				IPSwitcher ipSwitcher = new IPSwitcher("速汇金汇款汇票兑付",
						ServiceHostAddressList.MGHostAddressList);
				begrcvdat = new Date(); // 开始接收主机时间

				byte[] requestData = JsonConvertor.mapToByte(map);
				responseMap = commonHandler.sendRequest(ipSwitcher, requestData);
				// The host reply is combined with the request-derived buffer by getFml32FromMap,
				// replacing fml32.
				fml32 = commonHandler.getFml32FromMap(fml32, responseMap);
			}

			// This map, not the buffer, feeds both the response callback and the monitor message.
			responseMap = commonHandler.displayFml32Data(logger, fml32);
			storeResponseData(responseMap);
			tmpmap = responseMap;
			error = "000000";
			commonHandler.sendResponse(fml32);

		} catch (Exception e) {
			logger.error(e);
			try {
				// The buffer is rebuilt from the request only when the failure happened before the
				// first conversion finished.
				if (fml32 == null) {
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
			// Reached on every path, including when the error reply itself failed.
			SendMessageToMonitorMQ.invokeSendRTMessage(tmpmap, rcvdat, enddat,
					begsnddat, begrcvdat, error, "99700010000", "SHJQZ");
		}
	}

	private synchronized boolean storeRequestData(Map<String, Object> map) {
		// Unboxing a null or non-Boolean callback result throws, and run's catch turns that into
		// an error reply.
		return (boolean) requestCallback.invoke(map);
	}

	private synchronized boolean storeResponseData(Map<String, Object> map) {
		return (boolean) responseCallback.invoke(map);
	}

	/**
	 * 填充测试数据
	 */
	public TypedFML32 fillTestData(TypedFML32 fml32) {

		try {
			// Only three values are set here, including a success code, so a test reply looks like
			// a successful one.
			fml32.Fchg(FML32FieldTable.RECEIPTNO, 0, "1234567890");
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");

			fml32.Fchg(FML32FieldTable.FILLER2, 0, "20140904");

		} catch (Exception e) {
			// A failing Fchg is only logged; the buffer is returned as it stands.
			logger.error(e);
		}
		return fml32;
	}
}
