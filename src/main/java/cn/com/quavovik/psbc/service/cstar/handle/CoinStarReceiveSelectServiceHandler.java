/*
 * Handles the query request that CoinStarReceiveCommonHandler routes here for code 631080. It
 * follows the same sequence as the cancel handler: store the request, build the FML32 buffer, then
 * either fill test data or forward the JSON to the CS hosts and merge the reply, store the
 * response, send it, and post a monitoring message in finally. Its test data fills an amount and
 * FILLER2 occurrences 0 through 22.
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
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;

import weblogic.wtc.jatmi.TypedFML32;

/**
 * 银星速汇收汇查询请求的处理类。
 */
public class CoinStarReceiveSelectServiceHandler {

	static final Log log = LogFactory
			.getLog(CoinStarReceiveSelectServiceHandler.class);

	private Socket socket;

	private ICallback requestCallback;
	private ICallback responseCallback;

	/**
	 * Both stay null until the success path or the error branch assigns them; monitoring receives
	 * them as they are.
	 */
	private Map<String, Object> tmpmap;
	private String error;

	/**
	 * Assigned only when the remote call is made, so they are null in local-test mode.
	 */
	private Date begsnddat;
	private Date begrcvdat;

	public CoinStarReceiveSelectServiceHandler(Socket socket,
			ICallback requestCallback, ICallback responseCallback)
			throws IOException {

		this.socket = socket;
		this.requestCallback = requestCallback;
		this.responseCallback = responseCallback;
	}

	/**
	 * Runs on the caller's thread; the caller closes the socket after this returns.
	 */
	public void run(Map<String, Object> map) {

		Date rcvdat = new Date();

		TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();

		TypedFML32 fml32 = null;

		Map<String, Object> responseMap = null;

		try {

			// 日志数据库操作
			storeRequestData(map);

			/*
			 * 收到请求，开始运行
			 */

			// 初始化要发送给WTC服务的报文数据
			fml32 = commonHandler.getFml32FromMap(map);

			// In local-test mode no host is contacted, and the reply comes entirely from
			// fillTestData.
			if (ServicePortManager.CoinstarLocalTest) {

				fml32 = fillTestData(fml32);

			} else {

				// 获得所有的服务地址
				begsnddat = new Date();
				IPSwitcher ipSwitcher = new IPSwitcher("银星速汇收汇查询",
						ServiceHostAddressList.CS_HOST_ADDRESS);

				// 向服务地址发送报文
				begrcvdat = new Date();
				byte[] requestData = JsonConvertor.mapToByte(map);
				// The map is serialized as JSON before sending, and the reply comes back as a map.
				responseMap = commonHandler.sendRequestOld(ipSwitcher,
						requestData);

				// 将返回的response信息复制到fml32
				fml32 = commonHandler.getFml32FromMap(fml32, responseMap);
			}
			// Converts the final buffer to a map for the response store and for monitoring.
			responseMap = commonHandler.displayFml32Data(log, fml32);

			storeResponseData(responseMap);

			// 记录rt信息
			tmpmap = responseMap;
			// Success is recorded only after storeResponseData returns, so a storage failure sends
			// 999999 instead.
			error = "000000";

			commonHandler.sendResponse(fml32);

		} catch (Exception e) {
			log.error(e);
			try {
				// error is set before the buffer is changed, so monitoring sees 999999 even if the
				// Fchg calls below fail.
				error = "999999";
				if (fml32 == null) {
					// When the failure happened before the buffer was built, it is rebuilt from
					// the request map so the error can still be returned.
					fml32 = commonHandler.getFml32FromMap(map);
				}
				// 发生错误显示错误信息
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
				// If this send also fails, the inner catch only logs it, and the caller closes the
				// socket without a reply.
				commonHandler.sendResponse(fml32);
			} catch (Exception se) {
				log.error(se);
			}
		} finally {
			// enddat marks the end of processing for the monitoring message, whichever path ran.
			Date enddat = new Date();

			SendMessageToMonitorMQ sendRTMsg = new SendMessageToMonitorMQ(); // real-time
			// properties
			// begin
			sendRTMsg.invokeSendRTMessage(tmpmap, rcvdat, enddat, begsnddat,
					begrcvdat, error, "99700010000", "YXSHQZ"); // real-time
			// properties
			// end
		}
	}

	/**
	 * 调用留存接口类，存储请求数据
	 */
	private synchronized boolean storeRequestData(Map<String, Object> map) {
		// The callback result is cast to Boolean; a null return would throw when unboxed and lead
		// to the 999999 reply.
		return (Boolean) requestCallback.invoke(new Object[] { map });
	}

	/**
	 * 调用留存接口类，存储响应数据
	 */
	private synchronized boolean storeResponseData(Map<String, Object> map) {
		// Stores the response map built by displayFml32Data.
		return (Boolean) responseCallback.invoke(new Object[] { map });
	}

	/**
	 * Exceptions are logged and the buffer is returned as is, so a failure partway leaves the
	 * later occurrences unset.
	 */
	public TypedFML32 fillTestData(TypedFML32 fml32) {
		try {

			Random random = new Random();
			// nextInt(101) returns 0 through 100 inclusive.
			int amount = random.nextInt(101);

			fml32.Fchg(FML32FieldTable.RECEIPTNO, 0, "1234567890");
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
			// The same integer is stored as a double, so 42 becomes 42.0 in AMOUNT.
			fml32.Fchg(FML32FieldTable.AMOUNT, 0,
					Double.parseDouble(String.valueOf(amount)));
			// The second Fchg argument is the occurrence index, so FILLER2 holds 23 values, 0
			// through 22.
			fml32.Fchg(FML32FieldTable.FILLER2, 0, "0");
			fml32.Fchg(FML32FieldTable.FILLER2, 1, "840");
			// Occurrence 2 repeats the amount as text, so it matches the AMOUNT field.
			fml32.Fchg(FML32FieldTable.FILLER2, 2, String.valueOf(amount));
			fml32.Fchg(FML32FieldTable.FILLER2, 3, "US");
			fml32.Fchg(FML32FieldTable.FILLER2, 4, "C");
			fml32.Fchg(FML32FieldTable.FILLER2, 5, "SAMPLECORP");
			fml32.Fchg(FML32FieldTable.FILLER2, 6, "DOE");
			fml32.Fchg(FML32FieldTable.FILLER2, 7, "JOHN");
			fml32.Fchg(FML32FieldTable.FILLER2, 8, "19860504");
			fml32.Fchg(FML32FieldTable.FILLER2, 9, "NY");
			fml32.Fchg(FML32FieldTable.FILLER2, 10, "NJ");
			fml32.Fchg(FML32FieldTable.FILLER2, 11, "C");
			fml32.Fchg(FML32FieldTable.FILLER2, 12, "SAMPLECORP");
			fml32.Fchg(FML32FieldTable.FILLER2, 13, "ROE");
			fml32.Fchg(FML32FieldTable.FILLER2, 14, "JANE");
			fml32.Fchg(FML32FieldTable.FILLER2, 15, "BEIJING");
			fml32.Fchg(FML32FieldTable.FILLER2, 16, "BEIJING");
			fml32.Fchg(FML32FieldTable.FILLER2, 17, "CN");
			fml32.Fchg(FML32FieldTable.FILLER2, 18, "TEST");
			fml32.Fchg(FML32FieldTable.FILLER2, 19, "TEST");
			fml32.Fchg(FML32FieldTable.FILLER2, 20, "20140905");
			fml32.Fchg(FML32FieldTable.FILLER2, 21, "6.1533");
			fml32.Fchg(FML32FieldTable.FILLER2, 22, "AVAIL");
		} catch (Exception e) {
			log.error(e);
		}
		return fml32;
	}
}
