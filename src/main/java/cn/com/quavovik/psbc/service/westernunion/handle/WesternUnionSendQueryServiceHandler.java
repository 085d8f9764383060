/*
 * Answers send-query requests, one connection per thread. After the trusted-address check it reads
 * a length and then the body, and parses the body as JSON to log it and build an FML32 buffer. It
 * then either fills fixed test figures or sends the raw bytes to a remote host chosen by
 * IPSwitcher and merges the reply map into the buffer. The buffer's contents are logged, kept for
 * monitoring and sent back to the client. The finally block reports timing, the last response map
 * and the status to the monitor queue, and it closes the socket on every path, including a
 * rejected address.
 */
package cn.com.quavovik.psbc.service.westernunion.handle;

import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.ServiceTrustManager;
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

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;

import weblogic.wtc.jatmi.TypedFML32;

public class WesternUnionSendQueryServiceHandler extends Thread {
	static final Log logger = LogFactory.getLog(WesternUnionSendQueryServiceHandler.class);

	private Socket socket; // 传入的socket
	private ICallback callback; // 回掉函数
	private ICallback responseCallback; // 回掉函数
	/**
	 * Assigned only after the reply is displayed, so it is null in the monitor message whenever
	 * processing failed earlier.
	 */
	private Map<String, Object> tmpmap;
	private Date begsnddat;
	private Date begrcvdat;
	private String error;//监控交易失败时，信息解析抛错 表明交易失败

	public WesternUnionSendQueryServiceHandler(Socket socket,
			ICallback callback, ICallback responseCallback) throws IOException {
		this.socket = socket;
		this.callback = callback;
		this.responseCallback = responseCallback;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		Date rcvdat = new Date();// 接收报文时间（监控使用）
		TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();
		TypedFML32 fml32 = null;
		Map<String, Object> responseMap = null;

		try {

			// 显示远程信息
			commonHandler.displayRemoteInformation(logger, socket);

			// 验证IP地址是否为可信任IP
			if (!commonHandler.isTrustRemoteAddress(
					ServiceTrustManager.WesternUnionConfig, socket
							.getInetAddress().getHostAddress())) {
				// Returning here still runs finally, so the socket is closed and a monitor message
				// goes out with null map and status.
				return;
			}
			logger.info("trust address, begin message process");

			// 读取报文长度
			int messageLength = commonHandler.getMessageLength(socket, 8);
			logger.debug("报文长度：" + messageLength);

			// 读取报文数据，形成FML32域
			byte[] buffer = commonHandler.getMessageData(socket, messageLength, 8);
			// The parsed map only feeds logging and the FML32 buffer; the remote side receives the
			// raw bytes in buffer.
			Map<String, Object> map = JsonConvertor.byteToMap(buffer, Map.class);
			logger.info("报文内容:");
			logger.info(map);

			// 将域表数据填充到FML32中
			fml32 = commonHandler.getFml32FromMap(map);

			// 是否配置为本地测试
			if (ServicePortManager.WesternUnionLocalTest) {

				// 填充数据
				fml32 = fillTestData(fml32);

			} else {

				begsnddat = new Date();// 发送时间（监控使用）
				
				
				// 向远程服务器发送包，并接收包
				IPSwitcher ipSwitcher = new IPSwitcher("西联汇款发汇查询",
						ServiceHostAddressList.WUHostAddressList);

				// Both timestamps are taken before sendRequest runs, so neither marks when the
				// remote reply arrived.
				begrcvdat = new Date();
				
				responseMap = commonHandler.sendRequest(ipSwitcher,
						buffer);

				// 解析收取的数据并填充到FML32包中
				fml32 = commonHandler.getFml32FromMap(fml32, responseMap);

			}

			// 显示返回报文
			responseMap = commonHandler.displayFml32Data(logger, fml32);
			// The monitor receives this map displayed from fml32, not the raw remote reply.
			tmpmap = responseMap;
			error = "000000";
			
			// 输出正确数据，并返回给客户端
			commonHandler.sendResponse(fml32);

		} catch (Exception e) {
			logger.error(e);
			// 回复错误信息
			try {
				// The error reply reuses the request buffer, or an empty one if none was built; a
				// failure while sending it is only logged before finally runs.
				if (fml32 == null) {
					fml32 = new TypedFML32();
				}
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
				error = "999999";
				// 输出错误数据，并返回给客户端
				commonHandler.sendResponse(fml32);
			} catch (Exception se) {
				logger.error(se);
				// The return does not skip finally, so the monitor message and socket close still
				// happen.
				return;
			}
		}finally {
			logger.debug("关闭客户端连接");
			Date enddat = new Date();//通信结束时间（监控使用）
			SendMessageToMonitorMQ.invokeSendRTMessage(tmpmap, rcvdat, enddat,begsnddat, begrcvdat, error,"99700010000",
					"XLQZ");
			IOUtils.closeQuietly(socket);
		}

	}

	/**
	 * 
	 * 保存上行报文
	 * 
	 * @param map
	 */
	private synchronized boolean storeRequestData(Map<String, Object> map) {
		return (Boolean) callback.invoke(new Object[] { map });
	}

	/**
	 * 
	 * 保存下行报文
	 * 
	 * @param map
	 */
	private synchronized boolean storeResponseData(Map<String, Object> map) {
		return (Boolean) responseCallback.invoke(new Object[] { map });
	}

	/**
	 * 
	 * 填充西联汇款发汇查询TEST
	 * 
	 * Method Name: fillTestData
	 * 
	 * Description: 填充西联汇款发汇查询TEST
	 * 
	 * @param fml32
	 * @return TypedFML32
	 */
	public TypedFML32 fillTestData(TypedFML32 fml32) {
		try {
			// An exception at any Fchg stops the remaining assignments and is only logged, so
			// occurrences set before it stay filled.
			fml32.Fchg(FML32FieldTable.RECEIPTNO, 0, "1234567890");
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
			// Occurrence 0 of FILLER2 takes SEQNO from index 7 onward, for example "ABCDEFG123"
			// gives "123"; a SEQNO shorter than 7 characters throws here and leaves occurrences 0
			// to 7 unset.
			fml32.Fchg(FML32FieldTable.FILLER2, 0, fml32.Fget(
					FML32FieldTable.SEQNO, 0).toString().substring(7));
			// Occurrences 1 to 7 of FILLER2 get fixed figures in order, so the test reply always
			// carries eight FILLER2 values when SEQNO is long enough.
			fml32.Fchg(FML32FieldTable.FILLER2, 1, "0.2");
			fml32.Fchg(FML32FieldTable.FILLER2, 2, "0");
			fml32.Fchg(FML32FieldTable.FILLER2, 3, "0.1");
			fml32.Fchg(FML32FieldTable.FILLER2, 4, "0");
			fml32.Fchg(FML32FieldTable.FILLER2, 5, "100.3");
			fml32.Fchg(FML32FieldTable.FILLER2, 6, "0");
			fml32.Fchg(FML32FieldTable.FILLER2, 7, "6.1533");

		} catch (Exception e) {
			logger.error(e);
		}
		return fml32;
	}

}
