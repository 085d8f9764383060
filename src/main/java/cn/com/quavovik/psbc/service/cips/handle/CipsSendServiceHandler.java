/*
 * Handles one client connection on a pool thread. It first checks the peer address against the
 * CIPS trust list. It then reads a length-prefixed JSON request and converts it to an FML32
 * buffer. Any reply that run sends carries code 999999: either the fixed not-yet-open message or,
 * after an exception, the system-error message. The three check methods validate a request map
 * field by field in a fixed order and set the reply codes on the FML32 they are given, handing the
 * map and raw bytes to the callback through storeReceiveFileStream only when every check passes.
 * The finally block closes the socket on every exit.
 */
package cn.com.quavovik.psbc.service.cips.handle;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.TuxedoCommonServiceHandler;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import cn.com.quavovik.psbc.service.coin.FML32FieldTable;
import com.quavovik.eibs.interfaceWork.texudo.Fml32Convertor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.util.ContainerUtils;

import weblogic.wtc.jatmi.TypedFML32;

/**
 * CIPS下挂发送服务
 */
public class CipsSendServiceHandler extends Thread {
	final static Log log = LogFactory.getLog(CipsSendServiceHandler.class);
	private Socket socket;
	private ICallback callback;
	/**
	 * Used in run only to turn the reply into a map for the debug log.
	 */
	private final Fml32Convertor fml32Convertor;

	/**
	 * （创建客户端连接处理器）
	 * 
	 * @param socket
	 * @param callback
	 * @throws IOException
	 */
	public CipsSendServiceHandler(Socket socket, ICallback callback) throws IOException {
		this.fml32Convertor = new Fml32Convertor();

		this.socket = socket;
		this.callback = callback;
	}

	/**
	 * 
	 * （处理客户端报文并返回响应）
	 */
	public void run() {

		Map<String, Object> map;
		// Declared outside the try so the catch block can reuse a partly built reply, or create
		// one when conversion never ran.
		TypedFML32 fml32 = null;
		TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();
		try {
			commonHandler.displayRemoteInformation(log, socket);
			// An untrusted peer gets no reply at all, and the finally block still closes its
			// socket.
			if (!commonHandler.isTrustRemoteAddress(ServiceTrustManager.CipsConfig,
					socket.getInetAddress().getHostAddress())) {
				return;
			}
			log.info("trust address, begin message process");
			// The body read below uses this length, so the two reads must stay in this order on
			// the same stream.
			int messageLength = commonHandler.getMessageLength(socket, 8);
			log.debug("报文长度：" + messageLength);
			byte[] buffer = commonHandler.getMessageData(socket, messageLength, 8);
			// 解析接收到的报文
			map = JsonConvertor.byteToMap(buffer, Map.class);
			buffer = JsonConvertor.mapToByte(map);
			log.info("报文内容:");
			log.info(map);
			fml32 = commonHandler.getFml32FromMap(map);
			// A request without PCODE throws here and falls into the catch, which sends the
			// system-error message instead.
			String pcode = map.get("PCODE").toString();
			log.info("Cips PCODE:" + pcode);
			// The reply does not depend on PCODE: every request that parses reaches this fixed
			// answer with code 999999.
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
			fml32.Fchg(FML32FieldTable.RESPINFO, 0, "CIPS业务暂未开通");
			// Converted only for logging; the FML32 itself is what gets sent.
			Map<String, Object> messageMap = fml32Convertor.getJsonMapFromFml32(fml32);
			log.debug(messageMap);
			commonHandler.sendResponse(fml32);
			return;
		} catch (Exception e) {
			log.error(e);
			try {
				// fml32 is still null when the failure came before getFml32FromMap returned, for
				// example on a bad length or bad JSON. An empty buffer is created here so it can
				// carry the error codes.
				if (fml32 == null) {
					fml32 = new TypedFML32();
				}
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
				commonHandler.sendResponse(fml32);
				return;
			} catch (Exception se) {
				log.error(se);
				return;
			}
		} finally {
			log.debug("关闭客户端连接");
			// Runs on every exit, including the early return for an untrusted address.
			IOUtils.closeQuietly(socket);
		}
	}

	/**
	 * 
	 * （储存内容到文件）
	 * 
	 * @param map
	 * @param buffer
	 * @return
	 */
	private synchronized boolean storeReceiveFileStream(Map<String, Object> map, byte[] buffer) {
		// 打包文件流，用于储存文件
		return (Boolean) callback.invoke(new Object[] { map, new StreamImpl(new ByteArrayInputStream(buffer)) });
	}

	/**
	 * 
	 * （交易请求628550报文报文迁移和检查）
	 * 
	 * @param fml32
	 * @param map
	 * @param buffer
	 */
	private TypedFML32 check628550Message(TypedFML32 fml32, Map<String, Object> map, byte[] buffer) {
		// Checks run in a fixed order. The first failure sets 999999 with its message and returns
		// at once, so a reply carries only one error. Only a map that passes every check reaches
		// the callback.
		try {
			// FILLER1.0 is tested only for null, while most later fields go through
			// ContainerUtils.isEmpty.
			if (map.get("FILLER1.0") == null) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "支付序号为空");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("NOTEINFO.3"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "收款人行号为空");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("NOTEINFO.7"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "付款人行号为空");
				return fml32;
			}

			if (map.get("AMOUNT") == null) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "金额信息为空");
				return fml32;
			}
			// %.2f accepts only floating or decimal values; for example, 1234.5 becomes 1234.50.
			// An Integer or String AMOUNT throws IllegalFormatConversionException, which the outer
			// catch logs before returning fml32 without any codes set by this method.
			String txtamt = String.format("%.2f", map.get("AMOUNT"));
			log.debug("txamount:" + txtamt);
			// Allows 1 to 14 integer digits and no sign. For example, -5 gives -5.00 and fails,
			// and any value of 10^14 or more has 15 digits and fails.
			if (!txtamt.matches("\\d{1,14}\\.\\d{2}")) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "金额格式不符，请检查");
				return fml32;
			}
			if (map.get("CURRENCY") == null) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "币种信息为空");
				return fml32;
			}
			// Uses toString, so a numeric 156 passes just like the string 156, while letters or
			// two digits fail.
			if (!map.get("CURRENCY").toString().matches("\\d{3}")) {
				String cur = map.get("CURRENCY").toString();
				log.debug("cur:" + cur);
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "币种格式不符，请检查");
				return fml32;
			}

			if (ContainerUtils.isEmpty(map.get("FILLER1.2"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "业务优先级为空");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("FILLER1.4"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "费用承担方为空");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("FILLER1.3"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "期望结算日期为空");
				return fml32;
			}
			// For each of these paired fields, one of the two is enough; the check fails only when
			// both are empty.
			if (ContainerUtils.isEmpty(map.get("NOTEINFO.1")) && ContainerUtils.isEmpty(map.get("NOTEINFO.2"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "收款人名称或者收款人地址至少需要填写一项");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("NOTEINFO.5")) && ContainerUtils.isEmpty(map.get("NOTEINFO.6"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "付款人名称和付款人地址两者至少需要填写一项");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("FILLER1.7")) && ContainerUtils.isEmpty(map.get("FILLER1.8"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "付款人开户行行号和付款人开户行名称两者至少需要填写一项");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("FILLER1.9")) && ContainerUtils.isEmpty(map.get("FILLER1.10"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "收款人开户行行号和收款人开户行名称两者至少需要填写一项");
				return fml32;
			}

			// Reached only after all checks pass. A true result from the callback gives 000000
			// with the accepted message, and false gives 999999 with the system-error message.
			if (storeReceiveFileStream(map, buffer)) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "交易已被接受");
			} else {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
			}
		} catch (Exception e) {
			// Any exception, including one from formatting or the callback, leaves fml32 with
			// whatever codes it held when the exception was thrown.
			log.error(e);
		}
		return fml32;
	}

	/**
	 * 
	 * （交易请求628560报文报文迁移和检查）
	 * 
	 * @param fml32
	 * @param map
	 * @param buffer
	 */
	private TypedFML32 check628560Message(TypedFML32 fml32, Map<String, Object> map, byte[] buffer) {
		// Same fail-first pattern as check628550Message. The amount is taken from ORGAMOUNT
		// instead of AMOUNT, and there are no paired-field checks.
		try {
			if (map.get("FILLER1.0") == null) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "支付序号为空");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("FILLER1.1"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "查询直接参与者行号为空");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("FILLER1.3"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "查复直接参与者行号为空");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("FILLER1.4"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "原支付交易序号为空");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("FILLER1.5"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "原业务发起直接参与者行号为空");
				return fml32;
			}
			// ORGMSGTYPE is required here and in check628570Message, but not in
			// check628550Message.
			if (ContainerUtils.isEmpty(map.get("ORGMSGTYPE"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "原报文类型为空");
				return fml32;
			}
			if (map.get("ORGAMOUNT") == null) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "金额信息为空");
				return fml32;
			}
			// Same %.2f conversion and 14-digit rule as AMOUNT above, now applied to ORGAMOUNT.
			String txtamt = String.format("%.2f", map.get("ORGAMOUNT"));
			log.debug("txamount:" + txtamt);
			if (!txtamt.matches("\\d{1,14}\\.\\d{2}")) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "金额格式不符，请检查");
				return fml32;
			}
			if (map.get("CURRENCY") == null) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "币种信息为空");
				return fml32;
			}
			if (!map.get("CURRENCY").toString().matches("\\d{3}")) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "币种格式不符，请检查");
				return fml32;
			}
			// The callback result maps to the reply codes exactly as in check628550Message.
			if (storeReceiveFileStream(map, buffer)) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "交易已被接受");
			} else {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
			}
		} catch (Exception e) {
			log.error(e);
		}
		return fml32;
	}

	/**
	 * 
	 * （交易请求628570报文报文迁移和检查）
	 * 
	 * @param fml32
	 * @param map
	 * @param buffer
	 */
	private TypedFML32 check628570Message(TypedFML32 fml32, Map<String, Object> map, byte[] buffer) {
		// Follows the same null, format and callback steps. FILLER1.7 is checked last, after
		// currency, so its error appears only when every earlier field is valid.
		try {
			if (map.get("FILLER1.0") == null) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "支付序号为空");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("FILLER1.1"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "查复直接参与者行号为空");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("FILLER1.3"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "查询直接参与者行号为空");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("FILLER1.5"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "原查询业务报文标识号为空");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("FILLER1.6"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "原业务发起直接参与者行号为空");
				return fml32;
			}
			// FILLER1.8 is tested only for null, not through ContainerUtils.isEmpty like its
			// neighbours.
			if (map.get("FILLER1.8") == null) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "查复内容为空");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("ORGMSGTYPE"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "原报文类型为空");
				return fml32;
			}
			if (map.get("ORGAMOUNT") == null) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "金额信息为空");
				return fml32;
			}
			// ORGAMOUNT must again be a floating or decimal value for %.2f; any other type ends in
			// the catch.
			String txtamt = String.format("%.2f", map.get("ORGAMOUNT"));
			log.debug("txamount:" + txtamt);
			if (!txtamt.matches("\\d{1,14}\\.\\d{2}")) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "金额格式不符，请检查");
				return fml32;
			}
			if (map.get("CURRENCY") == null) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "币种信息为空");
				return fml32;
			}
			if (!map.get("CURRENCY").toString().matches("\\d{3}")) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "币种格式不符，请检查");
				return fml32;
			}
			if (ContainerUtils.isEmpty(map.get("FILLER1.7"))) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "原支付序号为空");
				return fml32;
			}
			if (storeReceiveFileStream(map, buffer)) {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "交易已被接受");
			} else {
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
			}
		} catch (Exception e) {
			// As in the other checks, the exception is only logged and the caller still receives
			// fml32.
			log.error(e);
		}
		return fml32;
	}
}
