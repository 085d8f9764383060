/*
 * Handles one money transfer send query given as a field map, answering the caller with an FML32
 * buffer. run stores the request through sendCallback and converts the map to FML32. In local test
 * mode the buffer is passed back unchanged; otherwise the map is sent as JSON bytes through an
 * IPSwitcher over the configured host list, and the response is turned into FML32. Any exception
 * produces a reply carrying code 999999. The instance fields carry results from the try body to
 * the finally block, where timing and the result code go to the monitor MQ.
 */
package cn.com.quavovik.psbc.service.moneygram.handle;

import cn.com.quavovik.psbc.service.coin.FML32FieldTable;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.TuxedoCommonServiceHandler;
import cn.com.quavovik.psbc.service.mq.SendMessageToMonitorMQ;
import cn.com.quavovik.psbc.service.remote.ServiceHostAddressList;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import com.quavovik.eibs.interfaceWork.remote.IPSwitcher;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;

import weblogic.wtc.jatmi.TypedFML32;

public class MoneyGramSendQueryHandler {
	static final Log log = LogFactory.getLog(MoneyGramSendQueryHandler.class);
	// 客户端连接接口
	private Socket socket;
	// 接收数据回调
	private ICallback sendCallback;
	// 返回数据回调
	private ICallback responseCallback;
	
	/**
	 * Response map read back from the final FML32; stays null when an exception occurs first, and
	 * is passed to the monitor message in that state.
	 */
	private Map<String, Object> tmpmap;
	/**
	 * Result code for the monitor: "000000" once the reply is built, "999999" on the error path;
	 * unchanged if the error reply itself fails before assignment.
	 */
	private String error;
	/**
	 * Both timestamps are taken just before and after the IPSwitcher is built, before the request
	 * is sent; they stay null in local test mode.
	 */
	private Date begsnddat;
	private Date begrcvdat;
	
	/**
	 * 构造函数
	 * 
	 * @param socket
	 * @param sendCallback
	 *            保存请求及返回数据的回调
	 * @throws IOException
	 */
	public MoneyGramSendQueryHandler(Socket socket, ICallback sendCallback) throws IOException {
		this.socket = socket;
		this.sendCallback = sendCallback;
	}

	public void run(Map<String, Object> map) {
		Date rcvdat=new Date();
		TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();
		TypedFML32 fml32 = null;
		Map<String, Object> responseMap = null;
		try {
			// 保存请求数据
			storeData(sendCallback, map, true);
			// 将Map转换成fml
			fml32 = commonHandler.getFml32FromMap(map);

			// Local test mode makes no remote call, so the reply carries only the fields converted
			// from the request.
			if (ServicePortManager.MoneyGramLocalTest){
				fml32 = fillTestData(fml32);
			}else {
				begsnddat=new Date();
				IPSwitcher ipSwitcher = new IPSwitcher("速汇金发汇查询", ServiceHostAddressList.MGHostAddressList);
				begrcvdat=new Date();
				// The remote request is the original map serialized as JSON, not the FML32 buffer.
				byte[] requestData = JsonConvertor.mapToByte(map);
				// 发送请求
				responseMap = commonHandler.sendRequest(ipSwitcher, requestData);
				// responseMap转换为fml32
				fml32 = commonHandler.getFml32FromMap(fml32, responseMap);

			}
			// 日志打印
			responseMap = commonHandler.displayFml32Data(log, fml32);
			// 保存返回数据
			storeData(sendCallback, responseMap, false);
			tmpmap=responseMap;
			error="000000";
			// 发送给前置
			commonHandler.sendResponse(fml32);
		} catch (Exception e) {
			log.error(e);
			try {
				// fml32 is still null when storeData or the first conversion failed; rebuilding it
				// from the request map lets the error reply carry the request fields.
				if (fml32 == null) {
					fml32 = commonHandler.getFml32FromMap(map);
				}
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
				error="999999";
				commonHandler.sendResponse(fml32);
			} catch (Exception se) {
				log.error(se);
			}
		}finally{
			Date enddat=new Date();
			// Runs after both the success and the error path, so every call reports once.
			SendMessageToMonitorMQ.invokeSendRTMessage(tmpmap, rcvdat, enddat, begsnddat, begrcvdat, error, "99700010000", "SHJQZ");
		}
	}


	/**
	 * Synchronized on this handler; the callback's return is cast and unboxed, so a null return
	 * throws NullPointerException, which run handles as a failure.
	 */
	public synchronized boolean storeData(ICallback callback, Map<String, Object> map, Boolean isRequest) {
		return (Boolean) callback.invoke(map, isRequest);
	}

	public TypedFML32 fillTestData(TypedFML32 fml32) {

		return fml32;

	}

}
