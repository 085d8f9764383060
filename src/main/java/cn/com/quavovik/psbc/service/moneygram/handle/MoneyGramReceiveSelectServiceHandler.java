/*
 * Handles one decoded select request. It records the request map through the request callback and
 * converts it into an FML32 buffer. The buffer is then either filled with fixed test values or
 * completed from a remote host's answer to the map sent as JSON. The final buffer is sent back as
 * the reply, and its map form goes to the response callback. Instance fields carry the outcome
 * code, the reply map and two timestamps into run's finally block, which reports them to the
 * monitoring queue.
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

public class MoneyGramReceiveSelectServiceHandler {
	final static Log logger = LogFactory.getLog(MoneyGramReceiveSelectServiceHandler.class);
	private Socket socket;

	private ICallback requestCallback;
	private ICallback responseCallback;
	/**
	 * Reply map passed to the monitor; it stays null if run fails before the reply map is built.
	 */
	private Map<String, Object> tmpmap;
	/**
	 * Outcome code for the monitor: "000000" on the normal path, overwritten with "999999" if
	 * anything in the try block throws.
	 */
	private String error;
	/**
	 * Both timestamps are set only in the remote branch, so in local-test mode they reach the
	 * monitor as null.
	 */
	private Date begsnddat;
	private Date begrcvdat;

	public MoneyGramReceiveSelectServiceHandler(Socket socket,
			ICallback requestCallback, ICallback responseCallback)
			throws IOException {
		this.socket = socket;
		this.requestCallback = requestCallback;
		this.responseCallback = responseCallback;
	}

	/**
	 * Expects the request map already decoded from JSON by the caller, and throws nothing: each
	 * failure is logged and answered with an error buffer where possible.
	 */
	public void run(Map<String, Object> map) {
		Date rcvdat = new Date(); // 接收主机时间
		TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();

		TypedFML32 fml32 = null;
		Map<String, Object> responseMap = null;
		try {
			// Stored before any conversion, so the request is recorded even when later steps fail;
			// the callback's result is ignored here.
			storeRequestData(map);
			// 从Map中获取FML对象
			fml32 = commonHandler.getFml32FromMap(map);

			// When the local-test flag on ServicePortManager is set, no host is contacted and the
			// reply values come from fillTestData.
			if (ServicePortManager.MoneyGramLocalTest == true) {
				fml32 = fillTestData(fml32);
			} else {
				begsnddat = new Date(); // 开始发送主机时间
				IPSwitcher ipSwitcher = new IPSwitcher("速汇金汇款汇票选择",
						ServiceHostAddressList.MGHostAddressList);
				begrcvdat = new Date(); // 开始接收主机时间

				// The original map, not the FML32 buffer, is what gets serialized and sent to the
				// host.
				byte[] requestData = JsonConvertor.mapToByte(map);
				responseMap = commonHandler.sendRequest(ipSwitcher, requestData);

				// The request-derived buffer and the host's response map both go to
				// getFml32FromMap, and its result becomes the reply buffer.
				fml32 = commonHandler.getFml32FromMap(fml32, responseMap);
			}

			// The final buffer is turned back into a map; that map is what the response callback
			// stores and what the monitor receives through tmpmap.
			responseMap = commonHandler.displayFml32Data(logger, fml32);
			storeResponseData(responseMap);
			tmpmap = responseMap;
			error = "000000";
			commonHandler.sendResponse(fml32);

		} catch (Exception e) {
			logger.error(e);
			try {
				// If the failure came before the buffer existed, it is rebuilt from the request
				// map so the error reply still carries the request fields.
				if (fml32 == null) {
					fml32 = commonHandler.getFml32FromMap(map);
				}
				// Occurrence 0 of the code and info fields is overwritten, so the error reply
				// replaces any success code set by the host or the test data.
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
				error = "999999";
				commonHandler.sendResponse(fml32);
			} catch (Exception se) {
				// If even the error reply cannot be built or sent, the client gets no answer and
				// only the log records it.
				logger.error(se);
			}

		} finally {
			// Runs on success and failure alike, so each call of run yields exactly one monitor
			// message with the fixed codes below.
			Date enddat = new Date(); // 响应通道结束时间
			SendMessageToMonitorMQ.invokeSendRTMessage(tmpmap, rcvdat, enddat,
					begsnddat, begrcvdat, error, "99700010000", "SHJQZ");
		}
	}

	/**
	 * Synchronized on this handler instance; the cast unboxes the callback's Object result, so a
	 * null result throws and ends in run's catch.
	 */
	private synchronized boolean storeRequestData(Map<String, Object> map) {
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
			// Each Fchg sets the given occurrence index of a field, so FILLER2 ends up with 24
			// ordered occurrences, 0 through 23.
			fml32.Fchg(FML32FieldTable.RECEIPTNO, 0, "1234567890");
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");

			fml32.Fchg(FML32FieldTable.CURRENCY, 0, "840");
			fml32.Fchg(FML32FieldTable.AMOUNT, 0, 100.0000);

			fml32.Fchg(FML32FieldTable.FILLER2, 0, "100.00");
			fml32.Fchg(FML32FieldTable.FILLER2, 1, "US");
			fml32.Fchg(FML32FieldTable.FILLER2, 2, "840");
			fml32.Fchg(FML32FieldTable.FILLER2, 3, "100.00");
			fml32.Fchg(FML32FieldTable.FILLER2, 4, "C");
			fml32.Fchg(FML32FieldTable.FILLER2, 5, "HARDSON");
			fml32.Fchg(FML32FieldTable.FILLER2, 6, "SARH");
			fml32.Fchg(FML32FieldTable.FILLER2, 7, "JACK");
			fml32.Fchg(FML32FieldTable.FILLER2, 8, "");
			fml32.Fchg(FML32FieldTable.FILLER2, 9, "000000000");
			fml32.Fchg(FML32FieldTable.FILLER2, 10, "C");
			fml32.Fchg(FML32FieldTable.FILLER2, 11, "LIN");
			fml32.Fchg(FML32FieldTable.FILLER2, 12, "LI");
			fml32.Fchg(FML32FieldTable.FILLER2, 13, "LIU");
			fml32.Fchg(FML32FieldTable.FILLER2, 14, "");
			fml32.Fchg(FML32FieldTable.FILLER2, 15, "TEST");
			fml32.Fchg(FML32FieldTable.FILLER2, 16, "TEST");
			fml32.Fchg(FML32FieldTable.FILLER2, 17, "2.0");
			fml32.Fchg(FML32FieldTable.FILLER2, 18, "6.1533");

			fml32.Fchg(FML32FieldTable.FILLER2, 19, "20140904");
			fml32.Fchg(FML32FieldTable.FILLER2, 20, "TEST1");
			fml32.Fchg(FML32FieldTable.FILLER2, 21, "");
			fml32.Fchg(FML32FieldTable.FILLER2, 22, "1234567890");
			fml32.Fchg(FML32FieldTable.FILLER2, 23, "AVAIL");

		} catch (Exception e) {
			// A failing Fchg stops the filling midway; the partly filled buffer is still returned
			// and sent as the reply.
			logger.error(e);
		}
		return fml32;
	}
}
