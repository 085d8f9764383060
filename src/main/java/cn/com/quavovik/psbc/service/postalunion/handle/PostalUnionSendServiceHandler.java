/*
 * Serves one inbound connection per thread: after a trust check it reads a length-prefixed JSON
 * message through TuxedoCommonServiceHandler, stamps it with a generated OWNREF, and builds a
 * TypedFML32 reply from the map. Messages not in CNY are re-serialised with the OWNREF and passed
 * to the injected callback, whose Boolean result picks the reply code; CNY messages are refused
 * without calling it. The reply goes back through the same handler, any exception turns it into
 * 999999, and the socket is closed in every case.
 */
package cn.com.quavovik.psbc.service.postalunion.handle;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.TuxedoCommonServiceHandler;
import cn.com.quavovik.psbc.util.ConstUtil;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import cn.com.quavovik.psbc.service.coin.FML32FieldTable;
import com.quavovik.eibs.interfaceWork.util.CurrencyUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * 邮银发送处理
 * 
 *
 */
public class PostalUnionSendServiceHandler extends Thread {

	static final Log log = LogFactory.getLog(PostalUnionSendServiceHandler.class);
	private ICallback callback;
	private Socket socket;
	private CurrencyUtil currencyUtil = new CurrencyUtil();
	/**
	 * 构造方法
	 * 
	 * @param socket 客户端Socket
	 * @param callback 回调函数，处理完报文后向TUXEDO发送返回报文时回调
	 * @throws IOException 异常
	 */
	public PostalUnionSendServiceHandler(Socket socket, ICallback callback)
			throws IOException {
		this.socket = socket;
		this.callback = callback;
	}

	/**
	 * 消息处理方法
	 */
	public void run() {
		TypedFML32 recBuf = null;
		TuxedoCommonServiceHandler handler = new TuxedoCommonServiceHandler();
		try {
			handler.displayRemoteInformation(log, socket);

			if (!handler.isTrustRemoteAddress(
					ServiceTrustManager.PostalUnionConfig, socket
							.getInetAddress().getHostAddress())) {
				return;
			}
			
			log.info("trust address, begin message process");
			// 8位lenght|报文体
			int length = handler.getMessageLength(socket, 8);
			log.debug("报文长度：" + length);

			byte[] buffer = handler.getMessageData(socket, length, 8);
			Map<String, Object> map = JsonConvertor.byteToMap(buffer, Map.class);

			String OWNREF = generateReference(map);
			map.put("OWNREF", OWNREF);
			// Re-serialising here makes the bytes handed to the callback include the new OWNREF.
			buffer = JsonConvertor.mapToByte(map);

			log.info("报文内容:");
			log.info(map);
			recBuf = handler.getFml32FromMap(map);

			String PCODE = map.get("PCODE").toString();
			log.info("PostalUnion PCODE:" + PCODE);

			// A currency that maps to CNY is refused with 999999 and never reaches the callback.
			if("CNY".equals(currencyUtil.getCurrencyCode(map.get("CURRENCY").toString()))){
				recBuf.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				recBuf.Fchg(FML32FieldTable.RESPINFO, 0,"当前交易不支持本币业务");
			}else{
				if (storeReceiveFileStream(map, buffer)) {
					recBuf.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
					recBuf.Fchg(FML32FieldTable.RESPINFO, 0, "交易已被接受");
				} else {
					recBuf.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
					recBuf.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
				}
			}

			handler.sendResponse(recBuf);

		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			try {
				// recBuf is still null if the failure came before getFml32FromMap, so a fresh
				// buffer is made to carry the error code.
				if (recBuf == null) {
					recBuf = new TypedFML32();
				}
				recBuf.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				recBuf.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
				handler.sendResponse(recBuf);
			} catch (Exception e1) {
				log.error(e1);
				e1.printStackTrace();
			}
		} finally {
			log.debug("关闭客户端连接");
			IOUtils.closeQuietly(socket);
		}
	}

	/**
	 * 存储接收的流文件
	 * 
	 * @param map 报文字段内容
	 * @param content 字节数组内容
	 * @return 处理结果
	 */
	private synchronized boolean storeReceiveFileStream(Map<String, Object> map,
			byte[] content) {
		
		InputStream is = new ByteArrayInputStream(content);
		
		// The callback must return a Boolean; a null result fails on unboxing, and the exception
		// propagates to run, which replies 999999.
		boolean ok = (Boolean) callback.invoke(new Object[] { map, new StreamImpl(is) });
		
		return ok;
	}

	/**
	 * 表示不重复的序列号(生成OWNREF)
	 * 
	 * @throws Exception 异常
	 */
	private static synchronized String generateReference(Map<String, Object> map)
			throws Exception {

		try {
			// The sleep runs while the class lock is held, so calls from all handler threads are
			// spaced at least 500 ms apart.
			Thread.sleep(500);
		} catch (Exception e) {
			log.error(e);
		}
		String reference = "J20A";

		// The reference is J20A, then the origin and destination IDs without their first three
		// characters, then IN when FILLER1.11 is non-empty or OR otherwise, then N and the
		// timestamp.
		reference += ConstUtil.Postal_OriginID.substring(3);
		reference += ConstUtil.Postal_DestinationID.substring(3);

		if (!ContainerUtils.isEmpty(map.get("FILLER1.11")))
			reference += "IN";
		else
			reference += "OR";

		reference += "N";
		// Dropping the first three characters of the yyyyMMddHHmmssSS timestamp keeps only the
		// last digit of the year.
		reference += ConstUtil.formatDate(new Date(), "yyyyMMddHHmmssSS").substring(3);

		return reference;
	}
}
