/*
 * Handles one client connection: it checks the caller's address, reads a length-prefixed JSON
 * message, and always tries to answer with an FML32 response carrying a response code and text. A
 * CNY currency or a too-long payee city leads to a reject. Otherwise a reference from the own
 * callback is added under OWNREF and the message is stored through the main callback. Every exit
 * closes the socket.
 */
package cn.com.quavovik.psbc.service.bankpostal.handle;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.TuxedoCommonServiceHandler;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import cn.com.quavovik.psbc.service.coin.FML32FieldTable;
import com.quavovik.eibs.interfaceWork.texudo.Fml32Convertor;
import com.quavovik.eibs.interfaceWork.util.CurrencyUtil;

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
 * 邮政储蓄服务处理类
 */
public class BankPostalSendServiceHandler extends Thread {

	final static Log log = LogFactory.getLog(BankPostalSendServiceHandler.class);

	/**
	 * socket
	 */
	private Socket socket;

	/**
	 * 回调函数对象
	 */
	private ICallback callback;

	/**
	 * 回调函数对象
	 */
	private ICallback ownCallback;
	
	/**
	 * 货币代码转换
	 */
	private CurrencyUtil currencyUtil = new CurrencyUtil();

	private final Fml32Convertor fml32Convertor = new Fml32Convertor();

	/**
	 * 构造函数
	 * 
	 * @param socket
	 *            socket接口
	 * @param callback
	 *            回调函数接口
	 * @param ownCallback
	 *            生成reference的回调函数
	 * @throws IOException
	 *             通讯错误
	 */
	public BankPostalSendServiceHandler(Socket socket, ICallback callback,
			ICallback ownCallback) throws IOException {
		this.socket = socket;
		this.callback = callback;
		this.ownCallback = ownCallback;
	}

	/**
	 * 方便回调方法,重写本方法
	 */
	@Override
	public void run() {
		TypedFML32 fml32 = null;
		TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();
		try {
			commonHandler.displayRemoteInformation(log, socket);
			if (commonHandler.isTrustRemoteAddress(ServiceTrustManager.BankPostalConfig,
					socket.getInetAddress().getHostAddress()) != true) {
				// An untrusted address gets no response; the finally block still closes the
				// socket.
				return ;
			}
			log.info("trust address, begin message process");
			// The length is read first and then used to read exactly that many message bytes.
			int messageLength = commonHandler.getMessageLength(socket, 8);
			log.debug(new StringBuilder("报文长度：").append(messageLength).toString());
			byte[] buffer = commonHandler.getMessageData(socket, messageLength, 8);
			Map<String, Object> map = JsonConvertor.byteToMap(buffer, Map.class);
			// 币种不支持发送错误及返回处理
			if ("CNY".equals(currencyUtil.getCurrencyCode(map.get("CURRENCY").toString()))) {
				// The response buffer is built from the request fields, so it echoes them with the
				// response code and text added.
				fml32 = commonHandler.getFml32FromMap(map);
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "当前交易不支持本币业务");
			} else {
				fml32 = commonHandler.getFml32FromMap(map);

				String pcode = map.get("PCODE").toString();
				log.info(new StringBuilder("BankPostal PCODE:").append(pcode).toString());
				// The reference is fetched before storing, and the map is serialized again so the
				// stored bytes include OWNREF.
				String ownref = generateReference();
				map.put("OWNREF", ownref);
				log.info("报文内容:");
				log.info(map);
				buffer = JsonConvertor.mapToByte(map);
				//判断信息有效性
				boolean flg = false;
				if(!ContainerUtils.isEmpty(map.get("FILLER1.13"))){
					String pyebnkciy = map.get("FILLER1.13").toString();
					// Only lengths above 30 are rejected: a 30-character city passes, while 31
					// characters returns 999999 and nothing is stored.
					if(pyebnkciy.length() > 30){
						fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
						fml32.Fchg(FML32FieldTable.RESPINFO, 0, "收汇银行所在城市超长");
						flg = true;
					}
				}
				if(!flg){
					if (storeReceiveFileStream(map, buffer)) {
						fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
						fml32.Fchg(FML32FieldTable.RESPINFO, 0, "交易已被接受");
					} else {
						fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
						fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
					}
				}
			}
			// The response is converted back to a map only for logging; the response sent is the
			// FML32 buffer itself.
			Map<String, Object> messageMap = fml32Convertor.getJsonMapFromFml32(fml32);
			// 返回邮政储蓄信息
			log.info("向逻辑集中返回信息...");
			if (!ContainerUtils.isEmpty(messageMap.get("RESPCODE"))){
				log.info("RESPCODE:"+messageMap.get("RESPCODE"));
				if (!ContainerUtils.isEmpty(messageMap.get("RESPINFO"))){
					log.info("RESPINFO:"+messageMap.get("RESPINFO"));
				}
			}
			commonHandler.sendResponse(fml32);
		} catch (Exception e) {
			log.error(e);
			try {
				// If the exception came before fml32 was assigned, an empty buffer carries the
				// error response.
				if (fml32 == null) {
					fml32 = new TypedFML32();
				}
				// Once fml32 exists, the success or reject codes set earlier are replaced by the
				// system error.
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
				commonHandler.sendResponse(fml32);
			} catch (Exception se) {
				log.error(se);
			}
		} finally {
			log.debug("关闭客户端连接");
			IOUtils.closeQuietly(socket);
		}
	}

	/**
	 * 存储接受到的文件信息及文件内容
	 * 
	 * @param map
	 *            报文解析map
	 * @param buffer
	 *            报文内容
	 * @return 真假
	 */
	private synchronized boolean storeReceiveFileStream(Map<String, Object> map, byte[] buffer) {
		
		// The lock is this handler, and each connection has its own handler, so calls from
		// different connections are not serialized by it.
		return (boolean) callback.invoke(map, new StreamImpl(new ByteArrayInputStream(buffer)));
	}

	/**
	 * 生成送箱方系统的reference
	 * 
	 * @return 生成送箱方系统的reference
	 */
	private synchronized String generateReference() {
		log.debug(new StringBuilder("ownCallback=").append(ownCallback).toString());
		// The generator takes no arguments and must return a String; any other type fails the cast
		// and yields the system error.
		Object obj = ownCallback.invoke((Object[]) null);
		return (String) obj;
	}

}
