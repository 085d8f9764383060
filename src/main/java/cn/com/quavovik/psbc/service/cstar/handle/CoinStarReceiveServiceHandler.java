/*
 * Handles one incoming request map: it stores the map through the request callback, turns it into
 * an FML32 buffer, and then fills fixed test values when the local-test flag is set. Otherwise it
 * sends the map as JSON bytes to a remote host and merges the reply into the buffer. The buffer is
 * logged into a response map, stored through the response callback and sent back. On any
 * exception, response code 999999 is sent instead. The finally block reports timing and the result
 * code to the monitoring queue, using instance fields that the run path fills in.
 */
package cn.com.quavovik.psbc.service.cstar.handle;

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

public class CoinStarReceiveServiceHandler {
	static final Log logger = LogFactory.getLog(CoinStarReceiveServiceHandler.class);
	private Socket socket;
	private ICallback requestCallback;
	private ICallback responseCallback;
	/**
	 * Assigned only on the success path, so a failing call reports whatever value the field held
	 * before (null on a first call).
	 */
	private Map<String, Object> tmpmap;
	private String error;
	/**
	 * Both timestamps are set only in the remote branch, around the IPSwitcher construction; in
	 * local-test mode they are not assigned.
	 */
	private Date begsnddat;
	private Date begrcvdat;

	public CoinStarReceiveServiceHandler(Socket socket, ICallback requestCallback, ICallback responseCallback)
			throws IOException {
		this.socket = socket;
		this.requestCallback = requestCallback;
		this.responseCallback = responseCallback;
	}

	public void run(Map<String, Object> map) {
		Date rcvdat = new Date();
		TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();
		TypedFML32 fml32 = null;
		Map<String, Object> responseMap = null;
		try {
			// 0.0=======保存请求数据=========
			storeRequestData(map);
			// Built before the branch so that the test path, the remote merge and the error path
			// all work on one buffer.
			fml32 = commonHandler.getFml32FromMap(map);

			if (ServicePortManager.CoinstarLocalTest) {
				// ========如果为本地测试，使用假数据=============
				fml32 = fillTestData(fml32);
			} else {
				// ========否则发送数据到远端系统=============
				begsnddat = new Date();
				IPSwitcher ipSwitcher = new IPSwitcher("银星速汇收汇", ServiceHostAddressList.CS_HOST_ADDRESS);
				begrcvdat = new Date();
				byte[] requestData = JsonConvertor.mapToByte(map);
				responseMap = commonHandler.sendRequestOld(ipSwitcher, requestData);
				// Merges the remote reply into the buffer built from the request, so request
				// fields missing from the reply stay in the buffer.
				fml32 = commonHandler.getFml32FromMap(fml32, responseMap);
			}
			// The map returned from the logged buffer replaces the raw remote reply, so the stored
			// and monitored data match what is sent back.
			responseMap = commonHandler.displayFml32Data(logger, fml32);

			storeResponseData(responseMap);// ------保存应答数据-----
			// ===============发送应答数据==================
			tmpmap = responseMap;
			error = "000000";
			commonHandler.sendResponse(fml32);

		} catch (Exception e) {
			logger.error(e);
			try {
				// If the failure came before the buffer existed, for example in storeRequestData,
				// the buffer is rebuilt from the request. If that also throws, the inner catch
				// logs it and no response is sent.
				if (fml32 == null) {
					fml32 = commonHandler.getFml32FromMap(map);
				}
				// Fchg at occurrence 0 overwrites any code and text already in the buffer.
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
				error = "999999";
				// ===============发送应答数据==================
				commonHandler.sendResponse(fml32);
			} catch (Exception se) {
				logger.error(se);
			}
		} finally {
			Date enddat = new Date();
			SendMessageToMonitorMQ.invokeSendRTMessage(tmpmap, rcvdat, enddat, begsnddat, begrcvdat, error,
					"99700010000", "YXSHQZ");
		}
	}

	private synchronized boolean storeRequestData(Map<String, Object> map) {
		// The callback result is unboxed as Boolean. A null or non-Boolean result throws, and run
		// catches that as a failure. run ignores the returned value.
		return (Boolean) requestCallback.invoke(new Object[] { map });
	}

	private synchronized boolean storeResponseData(Map<String, Object> map) {
		return (Boolean) responseCallback.invoke(new Object[] { map });
	}

	// ======= 填充测试数据 =======
	public TypedFML32 fillTestData(TypedFML32 fml32) {

		// Sets fixed values; a failure part way is logged, and the partly filled buffer is still
		// returned.
		try {
			fml32.Fchg(FML32FieldTable.RECEIPTNO, 0, "1234567890");
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
			fml32.Fchg(FML32FieldTable.FILLER2, 0, "20140904");
		} catch (Exception e) {
			logger.error(e);
		}
		return fml32;
	}
}
