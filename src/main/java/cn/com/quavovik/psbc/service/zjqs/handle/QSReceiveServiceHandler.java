/*
 * Serves one inbound connection of the fund-clearing interface: it reads a length-prefixed JSON
 * request, picks a handler by its PCODE field, validates the fields, and writes a length-prefixed
 * JSON reply on the same socket. Most handlers end by passing the raw request bytes to the storage
 * callback and reporting its boolean result. The file notices download a batch file, check its
 * header against its body and against the notice, then hand the parsed rows to a callback. Each
 * connection gets its own handler instance, but two callbacks are held statically and are replaced
 * by every new handler. After a successful batch reconciliation file, run starts a background
 * thread once the socket is closed.
 */
package cn.com.quavovik.psbc.service.zjqs.handle;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.mq.SendMessageToMonitorMQ;
import cn.com.quavovik.psbc.service.zjqs.DzfileThread;
import cn.com.quavovik.psbc.service.zjqs.Method8583;
import cn.com.quavovik.psbc.service.zjqs.QSSendService;
import cn.com.quavovik.psbc.util.ConstUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.util.ContainerUtils;

/**
 * 资金清算系统客户端接收处理
 */
public class QSReceiveServiceHandler extends AbsQSServiceHandler {
	private Socket socket;
	private ICallback callback;
	private ICallback startn; //查询流水申请任务接口
	private ICallback sndpl; //生成批量对账文件接口
	private ICallback recdz; //获取对账信息接口
	/**
	 * Static, so the static lookup methods can use it without an instance; each constructor call
	 * replaces it, and those methods use whichever handler was built last.
	 */
	private static ICallback numberCallback;
	private ICallback jsResultCallback;
	private ICallback dzfileCalllback;
	/**
	 * Static like numberCallback and overwritten on every construction; UpdateDZFile depends on at
	 * least one handler having been built first.
	 */
	private static ICallback updateDZcallCallback;
	/**
	 * Raw request body exactly as read from the socket, without the 6-byte length prefix; the
	 * store methods pass these bytes on, not the parsed map.
	 */
	private byte[] jsnbuf;
	private Gson gs;
	/**
	 * Rows of the last batch reconciliation file parsed by this handler; run reads it after the
	 * socket is closed to start the reconciliation thread.
	 */
	private List<String[]> list = null;

	/**
	 * Takes an accepted socket whose request has not been read yet; run reads and answers on it
	 * and closes it at the end.
	 */
	public QSReceiveServiceHandler(Socket socket, ICallback callback, ICallback startn, ICallback sndpl, ICallback recdz, ICallback numberCallback, ICallback jsResultCallback, ICallback dzfileCalllback, ICallback updateDZcallCallback) throws IOException {
		this.socket = socket;
		this.callback = callback; //存储接收流水记录
		this.startn = startn; //查询流水申请任务
		this.sndpl = sndpl; //生成批量对账文件
		this.recdz = recdz; //获取对账信息
		// Assigning through the class name means the static fields are shared across every
		// connection, not kept per instance.
		QSReceiveServiceHandler.numberCallback = numberCallback; 
		this.jsResultCallback = jsResultCallback; //更新批量结算结果
		this.dzfileCalllback = dzfileCalllback; //入库批量对账文件
		QSReceiveServiceHandler.updateDZcallCallback = updateDZcallCallback; //核对对账文件成功后更新状态
		this.gs = new Gson();
	}

	/**
	 * Every connection follows the same order: trust check, length prefix, body, JSON parse,
	 * dispatch by PCODE, then closing the socket in finally. Only after that does the optional
	 * reconciliation thread start, so it never writes to the socket.
	 */
	@Override
	public void run() {
		Map<String,Object> msgMap = null;
		boolean isCheck = false;
		try {
			//判断IP地址是否被信任
			String address = socket.getInetAddress().getHostAddress();
			log.info("Incomming connection from " + address);
			
			// An untrusted address gets no reply; the return still passes through finally, which
			// closes the socket.
			if (!ServiceTrustManager.ZjqsConfig.trust(address)) {
				return;
			}
			// The request begins with six ASCII decimal digits giving the total frame length,
			// prefix included.
			byte[] buffer = new byte[6];
			IOUtils.readFully(socket.getInputStream(), buffer);
			log.info("请求报文长度:"+ new String(buffer));
			// Example: a prefix of "000106" leaves 100 body bytes to read. A non-numeric prefix
			// throws and reaches the catch, which replies with a generic error built on an empty
			// map because msgMap is still null.
			int messageLength = Integer.parseInt(new String(buffer)) - 6;
			buffer = new byte[messageLength];
			IOUtils.readFully(socket.getInputStream(), buffer);
			String gmStr = new String(buffer);
			// Kept as bytes so the store callbacks get the request as it was received, whatever
			// parsing changes later.
			jsnbuf = buffer;
			log.info("报文内容:"+ gmStr);
			// Gson parses into a plain Map, so JSON numbers come back as Double and strings as
			// String; a later String cast of a numeric field throws ClassCastException.
			msgMap = gs.fromJson(gmStr, Map.class);
			String pcode = (String)msgMap.get("PCODE");
			log.info("PCODE=" + pcode);
			if("807007".equals(pcode)) {
				//文件接受
				String filename =(String) msgMap.get("FILE_NAME");
				log.info("接收文件名为：" +filename);
				// Characters 12 to 14 of the file name select the file kind; a name shorter than
				// 14 characters throws and gets the catch reply. A kind other than PGZ or PGJ gets
				// no reply.
				String fileType = filename.substring(11,14);
				if("PGZ".equals(fileType) || "PGJ".equals(fileType)) {
					if("PGZ".equals(fileType)) {//若为对账文件只能执行一次，若对账文件不成功该轮询存储的无效
						dealPCODE807007PGZ(msgMap);
						// sendResponseToZJQS writes RESPCODE into this same map, so after the
						// handler returns it holds the code that was actually sent.
						Object rpscod = msgMap.get("RESPCODE");
						log.info("RESPCODE is:"+ rpscod);
						if("000000".equals(rpscod)) {
							isCheck = true;
						}
					}
					if("PGJ".equals(fileType)) {
						dealPCODE807007PGJ(msgMap);
					}
				}
			}else if("023358".equals(pcode)) {//代收付
				//待CIPS系统
				sendResponseToZJQSCips("99", "CIPS业务暂未开通");
			}else if("200010".equals(pcode)) {//代收付
				//待CIPS系统
				sendResponseToZJQSCips("99", "CIPS业务暂未开通");
			}else if("001202".equals(pcode)) {
				//CIPS划款指令
				dealPCODE001202(msgMap);
			}else if("900001".equals(pcode)) {
				//MT202查询
				dealPCODE900001(msgMap);
			}else if("807012".equals(pcode)) {//重置加密机密钥
				dealPCODE807012(msgMap);
			}else if("900003".equals(pcode)) {
				dealPCODE900003(msgMap);
			}else if("001210".equals(pcode)) {//货币兑换
				dealPCODE001210(msgMap);
			}else if("001199".equals(pcode)) {//发送客户自定义业务报文（行内外币）
				dealPCODE001199(msgMap);
			}else if("001999".equals(pcode)) {//发送客户自定义业务报文（跨行外币）
				dealPCODE001999(msgMap);
			}else if("001292".equals(pcode)) {//发送MT292报文
				dealPCODE001292(msgMap);
			}else if("001295".equals(pcode)) {//发送MT295报文
				dealPCODE001295(msgMap);
			}else if("001296".equals(pcode)) {//发送MT296报文
				dealPCODE001296(msgMap);
			}else if("001299".equals(pcode)) {//发送MT299报文
				dealPCODE001299(msgMap);
			}else if("000000".equals(pcode)) {//finnet批量结算对账文件索取
				// No reply is written on the socket in this branch or the next two; their results
				// go only to QSSendService, the test sender and the log.
				List<List<Object>> list = getPLAccountFileAndResponse(ConstUtil.getAccountDate());
				if (list != null) {
					QSSendService.handlePCODE020748(list);
				} else {
					log.error("批量结算对账异常!!!");
				}
			}else if("000001".equals(pcode)) {//finnet批量结算结果文件索取
				QSSendService.handlePCODE020765();
			}else if("999999".equals(pcode)) {//finnet批量对账测试
				String accdat = (String)msgMap.get("ACCDAT");
				String filePath = (String)msgMap.get("FILPTH");
				String fileName = (String)msgMap.get("FILNAM");
				// The three values are read as Strings, so a numeric JSON value here throws
				// ClassCastException and leads to the catch reply.
				QSSendServiceHandler handler = new QSSendServiceHandler();
				handler.sendTestAccountFile(accdat,filePath,fileName);
			}else if("100010".equals(pcode)){//境内外币
				dealPCODE100010(msgMap);
			}else if("300010".equals(pcode)){//中行前置报文
				dealPCODE300010(msgMap);
			} else {
				// An unknown PCODE is answered on the request map itself, so the peer gets its own
				// fields back with RESPCODE and RESPINFO added.
				sendResponseToZJQS(msgMap, "999999", "没有该交易码",null);
			}
		} catch (Exception e) {
			log.error("QSReceiveServiceHandler receive message error:", e);
			try {
				// A failure anywhere in dispatch, including in handlers that throw, ends here with
				// one more reply attempt; a second failure is only logged.
				sendResponseToZJQS(msgMap == null ? new HashMap<String,Object>() : msgMap, "999999", "Gson报文转换出错，请检查报文格式！",null);
			} catch (Exception _e) {
				log.error("error:",_e);
			}
		} finally {
			log.debug("QSReceiveServiceHandler关闭客户端连接");
			// Closing happens on every path, including the untrusted-address return, before any
			// reconciliation thread is started.
			IOUtils.closeQuietly(socket);
		}
		// isCheck is only set when the PGZ handler replied with the success code, which it does
		// after filling this.list and storing it, so this.list is non-null here.
		if(isCheck) {
			List<String> seqno = new ArrayList<String>();
			for(int i = 0;i < this.list.size();i++) {
				String[] accountinfo = this.list.get(i);
				// Field 26 of each row is the serial number the PGZ handler already required to be
				// non-blank; it is trimmed to match how it was checked.
				seqno.add(accountinfo[26].trim());
			}
			List<Map<String,String>> resultlist = getdzInfo(seqno);
			DzfileThread dzfthread  = new DzfileThread(this.list,resultlist);
			// The thread gets the parsed rows and the looked-up records and runs after this
			// connection has closed.
			dzfthread.start();
		}
	}

	/**
	 * Checks the fixed header fields one by one and stops at the first failure with a reply naming
	 * it; extra checks depend on TRNCOD, and only a request that passes all of them is stored.
	 */
	private void dealPCODE300010(Map msgMap) throws Exception {
		String MSGID =(String) msgMap.get("MSGID");//<!--报文标志号-->
		String SENDINST =(String) msgMap.get("SENDINST");//<!--发信系统代码-->
		try {
			// The length check comes before the pattern check so the reply can name which rule
			// failed; "Z" plus eleven digits is the only accepted form.
			if(MSGID == null || "".equals(MSGID)) {
				sendResponseToZJQS(msgMap, "999999", "报文标识号为空",null);
				return;
			}
			if(MSGID.length() != 12) {
				sendResponseToZJQS(msgMap, "999999", "报文标志号长度不正确",null);
				return;
			}
			if(!MSGID.matches("Z\\d{11}")) {
				sendResponseToZJQS(msgMap, "999999", "报文标志号格式不正确",null);
				return;
			}
			if(SENDINST == null || "".equals(SENDINST)) {
				sendResponseToZJQS(msgMap, "999999", "发信系统代码为空",null);
				return;
			}
			if(SENDINST.length() != 11) {
				sendResponseToZJQS(msgMap, "999999", "发信系统代码长度不正确",null);
				return;
			}
			if(!SENDINST.matches("\\d{11}")) {
				sendResponseToZJQS(msgMap, "999999", "发信系统代码格式不正确",null);
				return;
			}
			// These fields only have to be present and not the empty string; their content is not
			// checked.
			if(msgMap.get("TRANBRANCH") == null || "".equals(msgMap.get("TRANBRANCH"))) {
				sendResponseToZJQS(msgMap, "999999", "交易局代码为空",null);
				return;
			}
			if(msgMap.get("TELLER_CODE") == null || "".equals(msgMap.get("TELLER_CODE"))) {
				sendResponseToZJQS(msgMap, "999999", "柜员号为空",null);
				return;
			}
			if(msgMap.get("DESTINST") == null || "".equals(msgMap.get("DESTINST"))) {
				sendResponseToZJQS(msgMap, "999999", "接收系统代码为空",null);
				return;
			}
			if(msgMap.get("CUSTID") == null || "".equals(msgMap.get("CUSTID"))) {
				sendResponseToZJQS(msgMap, "999999", "客户代码为空",null);
				return;
			}
			if(msgMap.get("CUSOPR") == null || "".equals(msgMap.get("CUSOPR"))) {
				sendResponseToZJQS(msgMap, "999999", "企业操作员代码为空",null);
				return;
			}
			// Only b2e0019 and b2e0005 get extra checks; any other non-empty TRNCOD goes straight
			// to storage.
			if(msgMap.get("TRNCOD") == null || "".equals(msgMap.get("TRNCOD"))) {
				sendResponseToZJQS(msgMap, "999999", "交易代码为空",null);
				return;
			}
			//b2e0019/b2e0005
			if(msgMap.get("TRNCOD").equals("b2e0019")) {
				if(msgMap.get("TRNTYP") == null || "".equals(msgMap.get("TRNTYP"))) {
					sendResponseToZJQS(msgMap, "999999", "支付标识为空",null);
					return;
				}
				if(msgMap.get("INSID") == null || "".equals(msgMap.get("INSID"))) {
					sendResponseToZJQS(msgMap, "999999", "指令ID为空",null);
					return;
				}
				if(msgMap.get("GRPIDT") == null || "".equals(msgMap.get("GRPIDT"))) {
					sendResponseToZJQS(msgMap, "999999", "集团号为空",null);
					return;
				}
				if(msgMap.get("FRACTACN") == null || "".equals(msgMap.get("FRACTACN"))) {
					sendResponseToZJQS(msgMap, "999999", "付款账号为空",null);
					return;
				}
				if(msgMap.get("TOACTACN") == null || "".equals(msgMap.get("TOACTACN"))) {
					sendResponseToZJQS(msgMap, "999999", "收款账号为空",null);
					return;
				}
				if(msgMap.get("TRNCUR") == null || "".equals(msgMap.get("TRNCUR"))) {
					sendResponseToZJQS(msgMap, "999999", "转账货币为空",null);
					return;
				}
				if(msgMap.get("TRNAMT") == null || "".equals(msgMap.get("TRNAMT"))) {
					sendResponseToZJQS(msgMap, "999999", "转账金额为空",null);
					return;
				}
				// The cast needs TRNAMT sent as a JSON string; a JSON number would throw and reach
				// the catch reply.
				String TRNAMT = (String)msgMap.get("TRNAMT");
				log.debug("TRNCUR:" + msgMap.get("TRNCUR"));
				log.debug("TRNAMT:" + TRNAMT);
				// For JPY the amount must be 1 to 15 digits with no point, so "1500" passes and
				// "1500.0" is rejected.
				if(msgMap.get("TRNCUR").equals("JPY")) {//日元无小数位
						if(!TRNAMT.matches("\\d{1,15}")) {
							sendResponseToZJQS(msgMap, "999999","转账金额格式不对，请检查",null);
							return;
						}
				}else {//币种不等于日元
					// Example: "100.5" and "100" pass, "100.567" fails for too many decimals, and
					// ".5" fails for lacking an integer part.
					boolean b = TRNAMT.matches("\\d{1,15}\\.\\d{1,2}") || TRNAMT.matches("\\d{1,15}");
					if (!b) {
						sendResponseToZJQS(msgMap, "999999", "转账金额格式不对，请检查", null);
						return;
					}
				}
				if(msgMap.get("PRIOLV") == null || "".equals(msgMap.get("PRIOLV"))) {
					sendResponseToZJQS(msgMap, "999999", "报文发送优先级为空",null);
					return;
				}
			}else if(msgMap.get("TRNCOD").equals("b2e0005")) {
				if(msgMap.get("ACTACN") == null || "".equals(msgMap.get("ACTACN"))) {
					sendResponseToZJQS(msgMap, "999999", "账号为空",null);
					return;
				}
			}
			// Stored under the "ZHQ" tag through storeReceiveZhqzFileStream, unlike the other
			// handlers' store calls.
			if (storeReceiveZhqzFileStream(jsnbuf)) {
				sendResponseToZJQS(msgMap, "000000", "数据保存成功，返回正确响应",null);
			} else {
				sendResponseToZJQS(msgMap, "999999", "数据保存失败，返回失败响应",null);
			}
		} catch (Exception e) {
			// The catch replies in the short format of sendResponseToZJQSCips, not as the request
			// map, so the peer sees "999999" followed by a small JSON body.
			sendResponseToZJQSCips("999999", "JSON报文格式错误,请检查");
			log.error("处理300010报文error:", e);
			e.printStackTrace();
		}
	}

	/**
	 * The callback receives a stream over the raw bytes, a description and a tag; its Object
	 * result is unboxed, so it must return a Boolean.
	 */
	private synchronized boolean storeReceiveZhqzFileStream(byte[] buffer) {
		//参数1: 交易信息buffer  2:描述文字
		return (Boolean) this.callback.invoke(new Object[]{new StreamImpl(new ByteArrayInputStream(buffer)), "资金清算服务接口中行前置报文", "ZHQ"});
	}
	
	/**
	 * Same as the other store methods but with no tag element, so the callback gets a two-element
	 * argument array.
	 */
	private synchronized boolean storeReceiveFileStream(byte[] buffer) {
		//参数1: 交易信息buffer  2:描述文字
		return (Boolean) this.callback.invoke(new Object[]{new StreamImpl(new ByteArrayInputStream(buffer)), "资金清算服务接口报文"});
	}
	
	private synchronized boolean storeReceiveCipsFileStream(byte[] buffer) {
		//参数1: 交易信息buffer  2:描述文字
		return (Boolean) this.callback.invoke(new Object[]{new StreamImpl(new ByteArrayInputStream(buffer)), "资金清算服务接口报文", "CPS"});
	}

	/**
	 * Looks up a stored record by the original serial number; a null result means none was found,
	 * and a found map holds at least the keys read by dealPCODE900001.
	 */
	private synchronized Map<String,String> receiveAndResponse(String seqnum) {
		return (Map<String,String>)this.startn.invoke(new Object[]{seqnum});
	}
	/**
	 * Only the empty string is rejected here; any other value, null included, goes to the
	 * callback, whose list is passed on to QSSendService.handlePCODE020748.
	 */
	public synchronized List<List<Object>> getPLAccountFileAndResponse(String accdat) {
		if("".equals(accdat)) {
			log.error("获取会计日期失败");
			return null;
		}
    	log.debug("会计日期:" + accdat);
		return (List<List<Object>>)this.sndpl.invoke(new Object[]{accdat});
	}
	/**
	 * Takes the serial numbers collected in run and returns one map per record found by the
	 * callback.
	 */
	public synchronized List<Map<String,String>> getdzInfo(List<String> seqno) {
		return (List<Map<String,String>>) this.recdz.invoke(new Object[]{seqno});
	}
	/**
	 * Static and synchronized on the class, so calls from all connections are serialized and use
	 * the numberCallback stored by the latest constructor.
	 */
	public static synchronized String getAccountNumber(String arg) {
		return (String)QSReceiveServiceHandler.numberCallback.invoke(new Object[]{arg});
	}
	public static synchronized String getCoinStarNumber(String arg) {
		return (String)QSReceiveServiceHandler.numberCallback.invoke(new Object[]{arg});
	}
	
	/**
	 * The instance lock only covers this handler; the extra lock on the callback object serializes
	 * updates from every handler that shares that callback.
	 */
	public synchronized boolean updatPLJSResult(List<String[]> list) {
		//入库对方的数据，入库成功之后更新对方的对账状态，对账成功后在表中记录，二次对账更新后不能出现多余数据
		
		synchronized (this.jsResultCallback) {
			// The whole list of rows from one batch result file is passed in a single call, and
			// its Boolean decides the reply sent by dealPCODE807007PGJ.
			return (Boolean) this.jsResultCallback.invoke(new Object[]{list});
		}
		
	}
	
	/**
	 * Receives every row of one reconciliation file in one call; a false result makes the caller
	 * reply with a store failure.
	 */
	public synchronized boolean InsertDZFile(List<String[]> list) {
		//对账文件入库
		
		return (Boolean) this.dzfileCalllback.invoke(new Object[]{list});
	}
	
	/**
	 * Locked on the class rather than an instance, so calls are serialized across all connections.
	 */
	public static synchronized boolean UpdateDZFile(List<String[]> list) {
		//更新对账文件表状态
		
		return (Boolean) QSReceiveServiceHandler.updateDZcallCallback.invoke(new Object[]{list});
	}
	
	/**
	 * 	处理CIPS划款指令
	 * @param msgMap
	 * @throws Exception
	 */
	private void dealPCODE001202(Map msgMap) throws Exception {
		// All replies here pass an empty MAC, which sendResponseToZJQS writes into the map as an
		// empty MAC field.
		try {
			if(msgMap.get("TX_AMOUNT") == null) {
				sendResponseToZJQS(msgMap, "999999", "金额信息为空","");
				return;		
			}
			// TX_AMOUNT must arrive as a JSON number: Gson gives a Double, which %f prints with
			// six decimals. A JSON string makes format throw, which leads to the format-error
			// reply.
			String txtamt=String.format("%f",msgMap.get("TX_AMOUNT"));
			log.debug("txamount:" + txtamt);
			// Allows at most two real decimals: 1234.5 prints as "1234.500000" and passes, while
			// 1234.567 prints as "1234.567000" and fails because the last four characters must all
			// be zeros.
			if(!txtamt.matches("\\d{1,17}\\.\\d{2}0{0,4}")) {
				sendResponseToZJQS(msgMap, "999999", "金额格式不对，请检查","");
				return;
			}
			if(msgMap.get("INIDATE") == null || "".equals(msgMap.get("INIDATE"))) {
				sendResponseToZJQS(msgMap, "999999", "起息日信息为空","");
				return;
			}
			if(!((String)msgMap.get("INIDATE")).matches("\\d{8}")) {
				sendResponseToZJQS(msgMap, "999999", "起息日格式不符，请检查","");//格式不匹配
				return;
			}
			if(msgMap.get("CURRENCY") == null) {
				sendResponseToZJQS(msgMap, "999999", "币种信息为空","");
				return;
			}
			if(!msgMap.get("CURRENCY").toString().matches("\\d{3}")) {
				sendResponseToZJQS(msgMap, "999999", "币种格式不符，请检查","");//格式不匹配
				return;
			}
			// Either the bank number or the address is enough; the request is refused only when
			// both are empty.
			if(ConstUtil.isEmpty(msgMap.get("RECE_BANK_NO")) && ConstUtil.isEmpty(msgMap.get("RECE_BANK_ADR"))) {
				sendResponseToZJQS(msgMap, "999999", "收汇银行号或者地址信息为不能全部为空","");
				return;
			}
			if(ConstUtil.isEmpty(msgMap.get("SWT_RECE_BANK_NO"))) {
				sendResponseToZJQS(msgMap, "999999", "收报行行号不能为空","");
				return;
			}
			// No MAC check on this path; validated requests are stored directly.
			if(storeReceiveFileStream(jsnbuf)) {
				sendResponseToZJQS(msgMap, "000000", "数据保存成功，返回正确响应","");
			}else {
				sendResponseToZJQS(msgMap, "999999", "数据保存失败，返回失败响应","");
			}			
		} catch (Exception e) {
			sendResponseToZJQS(msgMap, "999999", "JSON报文格式错误,请检查","");
			log.error("处理划拨报文error:", e);
		}
	}

	/**
	 * Same amount, value-date and currency checks as dealPCODE001202, followed by a MAC check over
	 * the string built by getEncDataStr before storing.
	 */
	private void dealPCODE001210(Map msgMap) throws Exception {
		try {
			if(msgMap.get("TX_AMOUNT") == null) {
				sendResponseToZJQS(msgMap, "999999", "金额信息为空","");
				return;		
			}
			String txtamt=String.format("%f",msgMap.get("TX_AMOUNT"));
			log.debug("txamount:" + txtamt);
			if(!txtamt.matches("\\d{1,17}\\.\\d{2}0{0,4}")) {
				sendResponseToZJQS(msgMap, "999999", "金额格式不对，请检查","");
				return;
			}
			if(msgMap.get("INIDATE") == null || "".equals(msgMap.get("INIDATE"))) {
				sendResponseToZJQS(msgMap, "999999", "起息日信息为空","");
				return;
			}
			if(!((String)msgMap.get("INIDATE")).matches("\\d{8}")) {
				sendResponseToZJQS(msgMap, "999999", "起息日格式不符，请检查","");//格式不匹配
				return;
			}
			if(msgMap.get("CURRENCY") == null) {
				sendResponseToZJQS(msgMap, "999999", "币种信息为空","");
				return;
			}
			if(!msgMap.get("CURRENCY").toString().matches("\\d{3}")) {
				sendResponseToZJQS(msgMap, "999999", "币种格式不符，请检查","");//格式不匹配
				return;
			}
			//报文信息只校验金额，币种，起息日
			if(verifyMac(msgMap, getEncDataStr(msgMap))) {
				// Reached only when verifyMac accepts the MAC in the map over getEncDataStr's
				// data; a failed check replies without storing.
				if(storeReceiveFileStream(jsnbuf)) {
					sendResponseToZJQS(msgMap, "000000", "数据保存成功，返回正确响应","");
				}else {
					sendResponseToZJQS(msgMap, "999999", "数据保存失败，返回失败响应","");
				}	
			}else {
				sendResponseToZJQS(msgMap, "999999", "MAC校验失败","");
			}
			
		} catch (Exception e) {
			sendResponseToZJQS(msgMap, "999999", "JSON报文格式错误,请检查","");
			log.error("处理210报文error:", e);
		}
		
	}
	/**
	 * 处理查询请求报文
	 * @param msgMap
	 * @throws Exception 
	 */
	private void dealPCODE900001(Map msgMap) throws Exception {
		// Checks the MAC over the trace number and original serial number, looks up the stored
		// record, and answers with its status, signed with a new MAC.
		try {
			log.info("收到查询");	
			// Element order is the order verifyMac receives the values in, trace number first.
			String[] verData = new String[2];
			verData[0] = (String)msgMap.get("SYS_TRACE_NO");
			verData[1] = (String)msgMap.get("ORGSEQNO");
			if(verifyMac(msgMap, verData)) {
				//判断是否存在原始流水号
				//返回202信息
				Map<String,String> map = receiveAndResponse((String)msgMap.get("ORGSEQNO"));
				// A missing record gets a failure reply; the reply is not signed, since the MAC
				// argument is empty.
				if(map == null) {
					sendResponseToZJQS(msgMap, "999999", "没有该原始流水号","");
					return;
				}else {
					// The record's jsnpth value must point to a readable JSON file; a missing or
					// malformed file throws, and the catch replies with the database error
					// message.
					String gsnpth = (String)map.get("jsnpth");
					FileReader ogr = new FileReader(gsnpth);
					Map<String,Object> ogm;
					try {
						ogm = gs.fromJson(ogr, new TypeToken<Map<String, Object>>(){}.getType());
					} finally {
						IOUtils.closeQuietly(ogr);
					}
					// The reply is built on the request map, so every request field is echoed back
					// with the status fields added or replaced.
					ogm= msgMap;
					ogm.put("PCODE","900001");
					ogm.put("SEQNO", msgMap.get("SEQNO"));
					ogm.put("ORGSEQNO",msgMap.get("ORGSEQNO"));
					ogm.put("TRADEFLAG", map.get("sta"));
					ogm.put("SYS_TRACE_NO", map.get("ownref"));
					log.info("202报文状态：" + map.get("sta"));
					// Status "1" maps to success and "2" or "0" to failure; any other status
					// leaves RESPCODE and RESPINFO as they came in the request.
					if("1".equals((String)map.get("sta"))) {//ACK
						ogm.put("RESPCODE","000000");
						ogm.put("RESPINFO","SWIFT 202报文回执为ACK");	
					}else if("2".equals((String)map.get("sta"))) {//NCK
						ogm.put("RESPCODE","999999");
						ogm.put("RESPINFO","SWIFT 202报文回执为NCK");	
					}else if("0".equals((String)map.get("sta"))) {//初始值
						ogm.put("RESPCODE","999999");
						ogm.put("RESPINFO","SWIFT 202报文未收到回执");	
					}
					// The MAC is computed after all status fields are set, so whatever
					// getEncDataStr reads from the map sees their final values.
					byte[] encdata = genMac(getEncDataStr(ogm));
					if(encdata != null) {
						ogm.put("MAC", new String(encdata));
						byte[] ogmbuf = mapToBytes(ogm);
						log.info("ogmbuf长度为:" + ogmbuf.length);
						// Written directly rather than through sendResponseToZJQS so the generated
						// MAC is kept; the prefix uses the same body-bytes-plus-6 rule.
						IOUtils.write(String.format("%06d", ogmbuf.length + 6), socket.getOutputStream());
						IOUtils.write(ogmbuf, socket.getOutputStream());
					}else {
						sendResponseToZJQS(ogm, "999999", "MAC生成失败","");
					}
				}
			}else {
				sendResponseToZJQS(msgMap, "999999", "MAC校验失败","");
			}		
		} catch (Exception e) {
			// Any exception, including socket write errors after a partial reply, ends in this
			// failure reply.
			sendResponseToZJQS(msgMap, "999999", "数据库操作异常","");
			log.error("处理查询error:", e);
		}
	}
	/**
	 * 处理加密机重置
	 * @param msgMap
	 * @throws Exception 
	 */
	private void dealPCODE807012(Map msgMap) throws Exception {
		// Only the presence of KEYDATA decides success; its value is not used here and is masked
		// in the log.
		String keydata = (String)msgMap.get("KEYDATA");
		log.info("密钥:" + (keydata == null ? "null" : "******"));
		if(keydata != null) {
			sendResponseToZJQS(msgMap, "000000", "密钥重置成功",null);
		}else {
			sendResponseToZJQS(msgMap, "999999", "密钥重置失败",null);
		}
	}
	/**
	 * 处测试报文
	 * @param msgMap
	 */
	private void dealPCODE900003(Map msgMap) {
		
		try {
			// Echoes the request with the fixed test code "xxxxxx"; a failed write is only logged.
			sendResponseToZJQS(msgMap, "xxxxxx", "返回测试信息",""); 
		} catch (Exception e) {		
			log.info("e",e);
		}
	}
	private void dealPCODE001199(Map msgMap) throws Exception {
		// A missing ORGSEQNO becomes "" so the MAC data always has three entries.
		String orgseqno = (String)msgMap.get("ORGSEQNO");
		if(orgseqno == null) orgseqno = "";
		// The order SEQNO, ORGSEQNO, ADDOPERATMSG is what verifyMac receives; SEQNO and
		// ADDOPERATMSG may still be null.
		String str[] = new String[3];
		str[0] = (String)msgMap.get("SEQNO");
		str[1] = orgseqno;
		str[2] = (String)msgMap.get("ADDOPERATMSG");
		//回复处理状态
		try {
			
			// Only the MAC is checked for this code; no field formats are validated before
			// storing.
			if(verifyMac(msgMap, str)) {
				if(storeReceiveFileStream(jsnbuf)) {
					sendResponseToZJQS(msgMap, "000000", "[199]JSON报文数据保存成功，返回正确响应","");
				}else {
					sendResponseToZJQS(msgMap, "999999", "[199]JSON报文数据保存失败，返回失败响应","");
				}
			}else {
				sendResponseToZJQS(msgMap, "999999", "[199]JSON报文MAC校验失败","");
			}	
		} catch (Exception e) {
			log.error("199 Json :", e);
			sendResponseToZJQS(msgMap, "999999", "[199]JSON报文接收异常","");
		}
		
	}
	
	private void dealPCODE001999(Map msgMap) throws Exception {
		
		// Same flow as dealPCODE001199: the MAC is checked over the same three fields and only the
		// reply texts differ.
		String orgseqno = (String)msgMap.get("ORGSEQNO");
		if(orgseqno == null) orgseqno = "";
		
		String str[] = new String[3];
		str[0] = (String)msgMap.get("SEQNO");
		str[1] = orgseqno;
		str[2] = (String)msgMap.get("ADDOPERATMSG");
		//回复处理状态
		try {
			
			// A store failure and a MAC failure both reply "999999" and differ only in RESPINFO.
			if(verifyMac(msgMap, str)) {
				if(storeReceiveFileStream(jsnbuf)) {
					sendResponseToZJQS(msgMap, "000000", "[999]JSON报文数据保存成功，返回正确响应","");
				}else {
					sendResponseToZJQS(msgMap, "999999", "[999]JSON报文数据保存失败，返回失败响应","");
				}
			}else {
				sendResponseToZJQS(msgMap, "999999", "[999]JSON报文MAC校验失败","");
			}	
		} catch (Exception e) {
			log.error("999 Json :", e);
			sendResponseToZJQS(msgMap, "999999", "[999]JSON报文接收异常","");
		}
		
	}
	
	private void dealPCODE001292(Map msgMap) throws Exception {
		// ORGSEQNO and SWT_MEG_NO default to "", while ADD_INFO may stay null in the MAC data.
		String orgseqno = (String)msgMap.get("ORGSEQNO");
		if(orgseqno == null) orgseqno = "";
		String msgno = (String)msgMap.get("SWT_MEG_NO");
		if(msgno == null) msgno = "";
		String addinfo = (String)msgMap.get("ADD_INFO");
		// Seven MAC fields in this order; dealPCODE001295 and dealPCODE001296 use nine, in orders
		// of their own.
		String str[] = new String[7];
		str[0] = (String)msgMap.get("SEQNO");
		str[1] = orgseqno;
		str[2] = (String)msgMap.get("SWT_MSG_TYP");
		str[3] = (String)msgMap.get("SWT_MSG_SENT_DATE");
		str[4] = msgno;
		str[5] = (String)msgMap.get("ADDOPERATMSG");
		str[6] = addinfo;
		try {
			// The message type may be absent, but when present it must be exactly three digits;
			// the sent date, by contrast, is required.
			if(!ConstUtil.isEmpty(msgMap.get("SWT_MSG_TYP")) && !msgMap.get("SWT_MSG_TYP").toString().matches("\\d{3}")){
				sendResponseToZJQS(msgMap, "999999", "原MT报文类型格式不符，请检查","");
				return ;
			}
			if (msgMap.get("SWT_MSG_SENT_DATE") == null || "".equals(msgMap.get("SWT_MSG_SENT_DATE"))) {
				sendResponseToZJQS(msgMap, "999999", "被注销报文日期信息为空","");
				return;
			}
			if(!((String)msgMap.get("SWT_MSG_SENT_DATE")).matches("\\d{8}")) {
				sendResponseToZJQS(msgMap, "999999", "被注销报文日期格式不符，请检查","");
				return;
			}
			// The optional serial number, when present, must be exactly ten digits.
			if(!ConstUtil.isEmpty(msgMap.get("SWT_MEG_NO")) && !((String)msgMap.get("SWT_MEG_NO")).matches("\\d{10}")){
				sendResponseToZJQS(msgMap, "999999", "原报文工作段落序号格式不符，请检查","");
				return ;
			}
			// The MAC is only checked after every format rule passes, so a malformed request is
			// refused without a MAC check.
			if(verifyMac(msgMap, str)) {
				if(storeReceiveFileStream(jsnbuf)) {
					sendResponseToZJQS(msgMap, "000000", "[292]JSON报文数据保存成功，返回正确响应","");
				}else {
					sendResponseToZJQS(msgMap, "999999", "[292]JSON报文数据保存失败，返回失败响应","");
				}
			}else {
				sendResponseToZJQS(msgMap, "999999", "[292]JSON报文MAC校验失败","");
			}	
		} catch (Exception e) {
			log.error("292 Json :", e);
			sendResponseToZJQS(msgMap, "999999", "[292]JSON报文接收异常","");
		}
		
	}
	
	/**
	 * Only the MAC is checked here; the nine values include the query and narrative text in the
	 * order shown.
	 */
	private void dealPCODE001295(Map msgMap) throws Exception {
		String orgseqno = (String)msgMap.get("ORGSEQNO");
		if(orgseqno == null) orgseqno = "";
		String msgno = (String)msgMap.get("SWT_MEG_NO");
		if(msgno == null) msgno = "";
		String addinfo = (String)msgMap.get("ADD_INFO");
		// Order: SEQNO, ORGSEQNO, type, sent date, serial number, QUERYMSG, NARRATIVE,
		// ADDOPERATMSG, ADD_INFO.
		String str[] = new String[9];
		str[0] = (String)msgMap.get("SEQNO");
		str[1] = orgseqno;
		str[2] = (String)msgMap.get("SWT_MSG_TYP");
		str[3] = (String)msgMap.get("SWT_MSG_SENT_DATE");
		str[4] = msgno;
		str[5] = (String)msgMap.get("QUERYMSG");
		str[6] = (String)msgMap.get("NARRATIVE");
		str[7] = (String)msgMap.get("ADDOPERATMSG");
		str[8] = addinfo;
		//回复处理状态
		try {
			if(verifyMac(msgMap, str)) {
				if(storeReceiveFileStream(jsnbuf)) {
					sendResponseToZJQS(msgMap, "000000", "[295]JSON报文数据保存成功，返回正确响应","");
				}else {
					sendResponseToZJQS(msgMap, "999999", "[295]JSON报文数据保存失败，返回失败响应","");
				}
			}else {
				sendResponseToZJQS(msgMap, "999999", "[295]JSON报文MAC校验失败","");
			}	
		} catch (Exception e) {
			log.error("295 Json :", e);
			sendResponseToZJQS(msgMap, "999999", "[295]JSON报文接收异常","");
		}
		
	}
	
	/**
	 * Checks a request in the short-reply format: the optional amount string, then the header
	 * fields, then storage under the "CPS" tag.
	 */
	private void dealPCODE200010(Map msgMap) throws Exception {
		try {
			String intrBkSttlmAmt = (String)msgMap.get("IntrBkSttlmAmt");
			if(intrBkSttlmAmt != null &&  !intrBkSttlmAmt.equals("0")) {
				// The first three characters are the currency and the rest the amount:
				// "CNY1000.00" gives "CNY" and "1000.00". A value shorter than three characters
				// throws and reaches the catch reply.
				String currency = intrBkSttlmAmt.substring(0, 3);
				String amt = intrBkSttlmAmt.substring(3);
				if(amt == null) {
					sendResponseToZJQSCips("99", "金额信息为空");
					return;		
				}
				log.debug("txamount:" + amt);
				// The amount needs exactly two decimals plus up to four trailing zeros: "1000.00"
				// and "1000.000000" pass, "1000.5" fails.
				if(!amt.matches("\\d{1,17}\\.\\d{2}0{0,4}")) {
					sendResponseToZJQSCips("99", "金额格式不对，请检查");
					return;
				}
				if(currency == null) {
					sendResponseToZJQSCips("99", "币种信息为空");
					return;
				}
				// The pattern is the literal text, so only "CNY" is accepted.
				if(!currency.matches("CNY")) {
					sendResponseToZJQSCips("99", "币种格式不符，请检查");//格式不匹配
					return;
				}
			}
			if(msgMap.get("MsgId") == null || "".equals(msgMap.get("MsgId"))) {
				sendResponseToZJQSCips("99", "报文标志号为空");
				return;
			}
			// Message identifiers must be exactly 16 characters; content is not checked.
			if(msgMap.get("MsgId").toString().length() != 16) {
				sendResponseToZJQSCips("99", "报文标志号长度不正确");
				return;
			}
			if(msgMap.get("HSender") == null || "".equals(msgMap.get("HSender"))) {
				sendResponseToZJQSCips("99", "发报行为空");
				return;	
			}
			if(msgMap.get("HReceiver") == null || "".equals(msgMap.get("HReceiver"))) {
				sendResponseToZJQSCips("99", "收报行为空");
				return;	
			}
			if(msgMap.get("Tp") == null || "".equals(msgMap.get("Tp"))) {
				sendResponseToZJQSCips("99", "报文类型为空");
				return;	
			}
			// The reply uses the two-character codes "00" and "99" of sendResponseToZJQSCips.
			if(storeReceiveCipsFileStream(jsnbuf)){
				sendResponseToZJQSCips("00", "数据保存成功，返回正确响应");
			}else {
				sendResponseToZJQSCips("99", "数据保存失败，返回失败响应");
			}	
		} catch (Exception e) {
			sendResponseToZJQSCips("99", "JSON报文格式错误,请检查");
			log.error("处理200010报文error:", e);
		}
	}
	
	/**
	 * Same as dealPCODE001295 except that the third to fifth MAC fields are type, serial number
	 * and REPLYINFO, and the sent date comes sixth.
	 */
	private void dealPCODE001296(Map msgMap) throws Exception {
		String orgseqno = (String)msgMap.get("ORGSEQNO");
		if(orgseqno == null) orgseqno = "";
		String msgno = (String)msgMap.get("SWT_MEG_NO");
		if(msgno == null) msgno = "";
		String addinfo = (String)msgMap.get("ADD_INFO");
		// The order here differs from dealPCODE001292, so a field put in the wrong position would
		// change the data verifyMac receives.
		String str[] = new String[9];
		str[0] = (String)msgMap.get("SEQNO");
		str[1] = orgseqno;
		str[2] = (String)msgMap.get("SWT_MSG_TYP");
		str[3] = msgno;
		str[4] = (String)msgMap.get("REPLYINFO");
		str[5] = (String)msgMap.get("SWT_MSG_SENT_DATE");
		str[6] = (String)msgMap.get("NARRATIVE");
		str[7] = (String)msgMap.get("ADDOPERATMSG");
		str[8] = addinfo;
		//回复处理状态
		try {
			if(verifyMac(msgMap, str)) {
				if(storeReceiveFileStream(jsnbuf)) {
					sendResponseToZJQS(msgMap, "000000", "[296]JSON报文数据保存成功，返回正确响应","");
				}else {
					sendResponseToZJQS(msgMap, "999999", "[296]JSON报文数据保存失败，返回失败响应","");
				}
			}else {
				sendResponseToZJQS(msgMap, "999999", "[296]JSON报文MAC校验失败","");
			}	
		} catch (Exception e) {
			log.error("296 Json :", e);
			sendResponseToZJQS(msgMap, "999999", "[296]JSON报文接收异常","");
		}
	}
	
	/**
	 * Same three-field MAC data and flow as dealPCODE001199, with its own reply texts.
	 */
	private void dealPCODE001299(Map msgMap) throws Exception {
		String orgseqno = (String)msgMap.get("ORGSEQNO");
		if(orgseqno == null) orgseqno = "";
		// The array length and order must match what the sender signed.
		String str[] = new String[3];
		str[0] = (String)msgMap.get("SEQNO");
		str[1] = orgseqno;
		str[2] = (String)msgMap.get("ADDOPERATMSG");
		//回复处理状态
		try {	
			if(verifyMac(msgMap, str)) {
				if(storeReceiveFileStream(jsnbuf)) {
					sendResponseToZJQS(msgMap, "000000", "[299]JSON报文数据保存成功，返回正确响应","");
				}else {
					sendResponseToZJQS(msgMap, "999999", "[299]JSON报文数据保存失败，返回失败响应","");
				}
			}else {
				sendResponseToZJQS(msgMap, "999999", "[299]JSON报文MAC校验失败","");
			}	
		} catch (Exception e) {
			log.error("299 Json :", e);
			sendResponseToZJQS(msgMap, "999999", "[299]JSON报文接收异常","");
		}
	}
	/**
	 * 接受并核对 批量对账文件
	 */
	private void dealPCODE807007PGZ(Map msgMap) throws IOException {
		// Downloads the reconciliation file named in the notice, parses a '|' separated header and
		// body, cross-checks counts and amounts, and stores the rows through InsertDZFile. It
		// fills this.list, which run uses afterwards.
		try {
			log.info("接收到批量对账文件.");
			Date begdat = new Date();
			String filename = (String)msgMap.get("FILE_NAME");
			String totalnumber = (String)msgMap.get("ALL_RESULT_NUM");
			String sumamt = (String)msgMap.get("SUM_AMT");
			sumamt = sumamt.trim();
			log.info("接收文件名为：" + filename);
			log.info("文件总数量为：" + totalnumber);
			log.info("总金额为：" + sumamt);
			// The name must resolve inside the reconciliation directory; this check runs before
			// any download.
			if(!isFileInDir(ConstUtil.BATCH_CHECK_ACCOUNT_FILE_PATH, filename)) {
				sendResponseToZJQS(msgMap, "999999", "文件名不合法",null);
				return ;
			}
			// downloadFile gets the directory, the name and the system code; this file kind is
			// tried only once.
			if(downloadFile(ConstUtil.BATCH_CHECK_ACCOUNT_FILE_PATH, filename, ConstUtil.ZJQS_SYSTEM_CODE)) {//获取文件
				String fullpath = ContainerUtils.catPath(ConstUtil.BATCH_CHECK_ACCOUNT_FILE_PATH, filename);
				new FileImp();
				// The upload result is only logged; processing continues either way.
				boolean flg = FileImp.fsUpload(fullpath);
				if(flg){
					log.info("uploadToFileServerSuccess.");
				}else{
					log.info("uploadToFileServerFailure.");
				}
				Date enddat = new Date();
				// The monitor gets "true" as soon as the download succeeds, before the content
				// checks, so a later check failure still shows as received.
				SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "PGZO", "接收", ConstUtil.ZJQS_SYSTEM_CODE,"true", filename, ConstUtil.BATCH_CHECK_ACCOUNT_FILE_PATH);
				String str = FileUtils.readFileToString(new File(ConstUtil.BATCH_CHECK_ACCOUNT_FILE_PATH, filename));
				StringReader sr = new StringReader(str);  
				BufferedReader bread = new BufferedReader(sr);
				// An empty file makes head null and split throws, leading to the format-error
				// reply in the catch.
				String head =  bread.readLine();
				String heads[] = head.split("\\|");
				// Header fields: 1 is the record count and 2 the total amount; field 0 is not
				// read.
				if(heads == null || heads.length < 3){
					sendResponseToZJQS(msgMap, "999999", "文件头格式不符",null);
					return ;
				}
				// BigDecimal compareTo ignores scale, so header "300.0" and notice "300.00" count
				// as equal.
				BigDecimal bigHead = new BigDecimal(heads[2].trim());
				BigDecimal allAmt = new BigDecimal(sumamt);
				BigDecimal aa = new BigDecimal("0");
				String body = null;
				// The field is replaced before parsing, so an early return leaves only the rows
				// read so far; isCheck is then false and run does not use them.
				list = new ArrayList<String[]>();
				int number = 0;
				while(true) {
					body =  bread.readLine();
					if(body == null) {
						break;
					}
					number++;
					String[] tempstr = body.split("\\|");
					// split drops trailing empty fields, so a row whose last columns are empty
					// yields fewer than 34 parts and is refused.
					if(tempstr.length != 34){
						sendResponseToZJQS(msgMap, "999999", "文件体格式不符",null);
						return ;
					}
					if(tempstr[26] == null || "".equals(tempstr[26].trim())){
						sendResponseToZJQS(msgMap, "999999", "第[" + number + "]条明细的原流水号为空",null);
						return ;
					}
					if(tempstr[30] == null || "".equals(tempstr[30].trim())){
						sendResponseToZJQS(msgMap, "999999", "第[" + number + "]条明细的交易状态为空",null);
						return ;
					}
					// The raw amount is added to the total before the column is replaced with
					// ConstUtil.getPlaintValue's output, so the sum uses the values as sent.
					BigDecimal temp = new BigDecimal(tempstr[28].trim());
					tempstr[28] = ConstUtil.getPlaintValue(tempstr[28].trim());
					list.add(tempstr);
					aa= aa.add(temp);
				}
				int listsize = this.list.size();
				// Checked in order: notice count against header, header amount against notice, row
				// count against notice, row sum against header. Example: header "x|2|300.00",
				// notice 2 and "300.00", rows 100.00 and 200.00 pass all four.
				if(Integer.parseInt(totalnumber) != Integer.parseInt(heads[1])){
					sendResponseToZJQS(msgMap, "999999", "文件头里的文件总数和文件通知中的文件总数不符",null);
					return ;
				}
				if(bigHead.compareTo(allAmt) != 0){
					sendResponseToZJQS(msgMap, "999999", "文件头里的金额和文件通知中的金额不符",null);
					return ;
				}
				if(listsize != Integer.parseInt(totalnumber)){
					sendResponseToZJQS(msgMap, "999999", "文件头里的文件总数和文件体里的消息总数不一致",null);
					return ;
				}
				if(aa.compareTo(bigHead) != 0){
					sendResponseToZJQS(msgMap, "999999", "文件头里的金额和文件体里的总金额不一致",null);
					return ;
				}
				//存储对方发数的对账文件并更新状态
				boolean insertDZR = InsertDZFile(this.list);
				// The success reply is sent only after the rows are stored; run then sees RESPCODE
				// "000000" and starts reconciliation.
				if(insertDZR) {
					sendResponseToZJQS(msgMap, "000000", "文件校验正确",null);
					return ;	
				}
				sendResponseToZJQS(msgMap, "999999", "对账文件入库失败",null);
				return ;
				
			}else {
				sendResponseToZJQS(msgMap, "999999", "从服务器获取文件失败",null);
				Date enddat = new Date();
				SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "PGZO", "接收", ConstUtil.ZJQS_SYSTEM_CODE,"false", filename, ConstUtil.BATCH_CHECK_ACCOUNT_FILE_PATH);
				return ;
			}					
		} catch (Exception e) {
			log.error("批量对账文件error:", e);
			try {
				sendResponseToZJQS(msgMap, "999999", "批量对账文件格式不正确",null);
			} catch (Exception _e) {
				log.error("error:",_e);
			}
		}
	}
	/**
	 * Same steps as dealPCODE807007PGZ but in the separate directory and with a 14-column body:
	 * column 3 is the serial number, 13 the status and 12 the amount.
	 */
	private void dealPCODE807007CIPSO(Map msgMap) throws IOException {
		try {
			log.info("接收到批量对账文件.");
			String filename = (String)msgMap.get("FILE_NAME");
			String totalnumber = (String)msgMap.get("ALL_RESULT_NUM");
			String sumamt = (String)msgMap.get("SUM_AMT");
			sumamt = sumamt.trim();
			log.info("接收文件名为：" + filename);
			log.info("文件总数量为：" + totalnumber);
			log.info("总金额为：" + sumamt);
			Date begdat = new Date();
			// Uses its own directory for the name check, the download and the monitor message.
			if(!isFileInDir(ConstUtil.CIPS_BATCH_CHECK_ACCOUNT_FILE_PATH, filename)) {
				sendResponseToZJQS(msgMap, "999999", "文件名不合法",null);
				return ;
			}
			if(downloadFile(ConstUtil.CIPS_BATCH_CHECK_ACCOUNT_FILE_PATH, filename, ConstUtil.ZJQS_SYSTEM_CODE)) {//获取文件
				String fullpath = ContainerUtils.catPath(ConstUtil.CIPS_BATCH_CHECK_ACCOUNT_FILE_PATH, filename);
				new FileImp();
				boolean flg = FileImp.fsUpload(fullpath);
				if(flg){
					log.info("uploadToFileServerSuccess.");
				}else{
					log.info("uploadToFileServerFailure.");
				}
				Date enddat = new Date();
				
				SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "CIPSZQS", "接收", ConstUtil.ZJQS_SYSTEM_CODE,"true", filename, ConstUtil.CIPS_BATCH_CHECK_ACCOUNT_FILE_PATH);
				String str = FileUtils.readFileToString(new File(ConstUtil.CIPS_BATCH_CHECK_ACCOUNT_FILE_PATH, filename));
				StringReader sr = new StringReader(str);  
				BufferedReader bread = new BufferedReader(sr);
				String head =  bread.readLine();
				String heads[] = head.split("\\|");
				if(heads == null || heads.length < 3){
					sendResponseToZJQS(msgMap, "999999", "文件头格式不符",null);
					return ;
				}
				BigDecimal bigHead = new BigDecimal(heads[2].trim());
				BigDecimal allAmt = new BigDecimal(sumamt);
				BigDecimal aa = new BigDecimal("0");
				String body = null;
				list = new ArrayList<String[]>();
				int number = 0;
				while(true) {
					body =  bread.readLine();
					if(body == null) {
						break;
					}
					number++;
					String[] tempstr = body.split("\\|");
					// Rows must have exactly 14 parts after split, so trailing empty columns make
					// the row fail.
					if(tempstr.length != 14){
						sendResponseToZJQS(msgMap, "999999", "文件体格式不符",null);
						return ;
					}
					if(tempstr[3] == null || "".equals(tempstr[3].trim())){
						sendResponseToZJQS(msgMap, "999999", "第[" + number + "]条明细的原流水号为空",null);
						return ;
					}
					if(tempstr[13] == null || "".equals(tempstr[13].trim())){
						sendResponseToZJQS(msgMap, "999999", "第[" + number + "]条明细的交易状态为空",null);
						return ;
					}
					// As in the PGZ handler, the raw amount is summed before column 12 is
					// rewritten.
					BigDecimal temp = new BigDecimal(tempstr[12].trim());
					tempstr[12] = ConstUtil.getPlaintValue(tempstr[12].trim());
					list.add(tempstr);
					aa= aa.add(temp);
				}
				int listsize = this.list.size();
				if(Integer.parseInt(totalnumber) != Integer.parseInt(heads[1])){
					sendResponseToZJQS(msgMap, "999999", "文件头里的文件总数和文件通知中的文件总数不符",null);
					return ;
				}
				if(bigHead.compareTo(allAmt) != 0){
					sendResponseToZJQS(msgMap, "999999", "文件头里的金额和文件通知中的金额不符",null);
					return ;
				}
				if(listsize != Integer.parseInt(totalnumber)){
					sendResponseToZJQS(msgMap, "999999", "文件头里的文件总数和文件体里的消息总数不一致",null);
					return ;
				}
				if(aa.compareTo(bigHead) != 0){
					sendResponseToZJQS(msgMap, "999999", "文件头里的金额和文件体里的总金额不一致",null);
					return ;
				}
				//存储对方发数的对账文件并更新状态
				boolean insertDZR = InsertDZFile(this.list);
				if(insertDZR) {
					sendResponseToZJQS(msgMap, "000000", "文件校验正确",null);
					return ;	
				}
				sendResponseToZJQS(msgMap, "999999", "对账文件入库失败",null);
				return ;
			}else {
				sendResponseToZJQS(msgMap, "999999", "从服务器获取文件失败",null);
				Date enddat = new Date();
				SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "CIPSZQS", "接收", ConstUtil.ZJQS_SYSTEM_CODE,"false", filename, ConstUtil.CIPS_BATCH_CHECK_ACCOUNT_FILE_PATH);
				return ;
			}					
		} catch (Exception e) {
			log.error("批量对账文件error:", e);
			try {
				sendResponseToZJQS(msgMap, "999999", "批量对账文件格式不正确",null);
			} catch (Exception _e) {
				log.error("error:",_e);
			}
		}
	}
	/**
	 * 接收并核对 批量结算结果文件
	 * @param msgMap
	 * @throws IOException
	 */
	private void dealPCODE807007PGJ(Map msgMap) throws IOException {
		// Downloads the batch result file with retries, checks a six-field header against the
		// body's success and failure counts and amounts, and passes the rows to updatPLJSResult.
		try {
			log.info("接收批量结算结果文件");
			Date begdat = new Date();
				String filename = (String)msgMap.get("FILE_NAME");
				String msgtotalnumber = (String)msgMap.get("ALL_RESULT_NUM");
				// Formatting with %s accepts SUM_AMT as a JSON string or number: a Double 100.5
				// becomes "100.5", and a large one such as "1.0E8" still parses as BigDecimal.
				String msgsumamt = String.format("%s",msgMap.get("SUM_AMT")).trim();
				log.debug("msgsumamt=" + msgsumamt.trim());
				BigDecimal d = new BigDecimal(msgsumamt);
				BigDecimal ss = new BigDecimal("0");
				BigDecimal ff = new BigDecimal("0");
				int successnum = 0;
				int failednum = 0;
				log.info("接收文件名为：" + filename);
				if(!isFileInDir(ConstUtil.BATCH_ACCOUNT_FILE_PATH, filename)) {
					sendResponseToZJQS(msgMap, "999999", "文件名不合法",null);
					return ;
				}
				// The name check runs first, so an invalid name is refused without any download.
				boolean getFileFlag = downloadFile(ConstUtil.BATCH_ACCOUNT_FILE_PATH, filename, ConstUtil.ZJQS_SYSTEM_CODE);
				int i = 0;

				// Trace: the first call fails with i at 0, then retries raise i to 1, 2, 3 and 4,
				// and the loop breaks after i passes 3, so downloadFile runs at most five times in
				// all.
				while(!getFileFlag) {//重复下载三次
					getFileFlag = downloadFile(ConstUtil.BATCH_ACCOUNT_FILE_PATH, filename, ConstUtil.ZJQS_SYSTEM_CODE);
					i++;
					if(i>3) break;
				}
				if(getFileFlag){
					String fullpath = ContainerUtils.catPath(ConstUtil.BATCH_ACCOUNT_FILE_PATH, filename);
					new FileImp();
					boolean flg = FileImp.fsUpload(fullpath);
					if(flg){
						log.info("uploadToFileServerSuccess.");
					}else{
						log.info("uploadToFileServerFailure.");
					}
					Date enddat = new Date();
					SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "PGJO", "接收", ConstUtil.ZJQS_SYSTEM_CODE,"true", filename, ConstUtil.BATCH_ACCOUNT_FILE_PATH);
					String str = FileUtils.readFileToString(new File(ConstUtil.BATCH_ACCOUNT_FILE_PATH, filename));
					StringReader sr = new StringReader(str);  
					BufferedReader bread = new BufferedReader(sr);
					String head =  bread.readLine();
					String heads[] = head.split("\\|");
					// Header fields: 0 total count, 1 success count, 2 failure count, 3 success
					// amount, 4 failure amount; field 5 is not read, and any count other than six
					// fields is refused.
					if(heads != null && heads.length == 6){
						BigDecimal a = new BigDecimal(heads[3]);
						BigDecimal b = new BigDecimal(heads[4]);
						BigDecimal c = a.add(b);
						String body = null;
						BigDecimal successamt = new BigDecimal("0");
						BigDecimal failedamt = new BigDecimal("0");
						// A local list, so this.list and run's reconciliation thread are not
						// touched by result files.
						List<String[]> list = new ArrayList<String[]>();
						while((body =  bread.readLine()) != null) {
							String[] tempstr = body.split("\\|");
							if(tempstr.length != 13){
								sendResponseToZJQS(msgMap, "999999", "批量结算文件格式不符，请检查",null);
								return ;
							}
							if(ConstUtil.isEmpty(tempstr[12])){
								sendResponseToZJQS(msgMap, "999999", "系统间流水号为空，请检查",null);
								return ;
							}
							list.add(tempstr);
							// Only an exact "000000" in column 1 counts as success; any other
							// value counts as a failure.
							if("000000".equals(tempstr[1])) {//入库对方的数据，入库成功之后更新对方的对账状态，对账成功后在表中记录，二次对账更新后不能出现多余数据
								successnum++;								
								// Each row's amount is column 4 plus column 9: "100.00" and "1.50"
								// add 101.50 to its group.
								successamt = successamt.add(new BigDecimal(tempstr[4]).add(new BigDecimal(tempstr[9])));
							}else {
								failednum++;
								failedamt = failedamt.add(new BigDecimal(tempstr[4]).add(new BigDecimal(tempstr[9])));
							}
						}
						ss = successamt;
						ff = failedamt;
						// The body row count itself is never compared with heads[0]; only the
						// success and failure counts are compared with header fields 1 and 2.
						if(Integer.parseInt(msgtotalnumber) != Integer.parseInt(heads[0])){
							sendResponseToZJQS(msgMap, "999999", "文件通知中的文件总数和文件头里的文件总数不符",null);
							return ;
						}
						if(Integer.parseInt(heads[1]) != successnum){
							sendResponseToZJQS(msgMap, "999999", "文件头中的成功笔数和文件体中的成功笔数不符",null);
							return ;
						}
						if(Integer.parseInt(heads[2]) != failednum){
							sendResponseToZJQS(msgMap, "999999", "文件头中的不成功笔数和文件体中的不成功笔数不符",null);
							return ;
						}
						// The notice's SUM_AMT must equal the success amount plus the failure
						// amount from the header.
						if(c.compareTo(d) != 0){
							sendResponseToZJQS(msgMap, "999999", "文件通知中的总金额和文件头里的总金额不符",null);
							return ;
						}
						if(a.compareTo(ss) != 0){
							sendResponseToZJQS(msgMap, "999999", "文件头里的成功交易金额和文件体里的成功交易金额不一致",null);
							return ;
						}
						if(b.compareTo(ff) != 0){
							sendResponseToZJQS(msgMap, "999999", "文件头里的不成功交易金额和文件体里的不成功交易金额不一致",null);
							return ;
						}
						
						// Reached only when all six checks pass; the result callback decides
						// between the success and store-failure replies.
						if(updatPLJSResult(list)) {
							sendResponseToZJQS(msgMap, "000000", "获取批量结算结果文件成功", null);
							return ;
						}
						
						sendResponseToZJQS(msgMap, "999999", "批量结算结果文件入库更新失败", null);//返回未入库成功
						return ;
					}else{
						sendResponseToZJQS(msgMap, "999999", "文件头格式不符",null);
						return;
					}
				}else {
					sendResponseToZJQS(msgMap, "999999", "获取批量结算结果文件失败",null);
					Date enddat = new Date();
					SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "PGJO", "接收", ConstUtil.ZJQS_SYSTEM_CODE,"false", filename, ConstUtil.BATCH_ACCOUNT_FILE_PATH);
					return ;
				}
		} catch (Exception e) {
			log.error("批量对账文件error:", e);
			try {
				sendResponseToZJQS(msgMap, "999999", "批量对账文件格式不正确",null);
			} catch (Exception _e) {
				log.error("error:",_e);
			}
			return ;
		}
	}
	

	
	/**
	 * Builds a fixed-layout field message and writes it to the socket passed in, not this
	 * handler's socket; only IOException is caught.
	 */
	public void sendMsgToError(Socket socket,String filename,int totnum,double sumamt,int filelen,int type) {
		try {
			// Each getBitnumberValue call formats one numbered field; the body is these fields
			// joined in ascending field order.
			String pcode = Method8583.getBitnumberValue("1","616040");
			String seqno = Method8583.getBitnumberValue("11","00000001");
			SimpleDateFormat sf = null;
			String ltime = null;
			String ldate = null;
			sf = new SimpleDateFormat("yyyyMMdd");
			ldate = sf.format(new Date());
			sf = new SimpleDateFormat("HHmmss");
			ltime = sf.format(new Date());
			String localtime = Method8583.getBitnumberValue("12",ltime);
			String localdate = Method8583.getBitnumberValue("13",ldate);
			String transinst = Method8583.getBitnumberValue("32","9912121");
			String respcode = Method8583.getBitnumberValue("70","201");
			String destinst = Method8583.getBitnumberValue("100","9999990");
			StringBuffer sb = new StringBuffer();
			// Field 120 layout: 80-character left-aligned file name, 12-digit file length, the
			// type digit(s), a 64-character padded code, "0", an 8-digit count and a 13-character
			// amount.
			sb.append(String.format("%-80s", filename));
			sb.append(String.format("%012d", filelen));
			sb.append(String.format("%s", type));
			sb.append(String.format("%-64s", "000111"));
			sb.append(String.format("%s", "0"));
			sb.append(String.format("%08d", totnum));
			// Zero-padded to width 13 with two decimals: 1234.5 becomes "0000001234.50".
			sb.append(String.format("%013.2f", sumamt));
			String msginfo = Method8583.getBitnumberValue("120",sb.toString());
			byte[] body =  (new StringBuilder(String.valueOf(pcode)).append(seqno).append(localtime).append(localdate)
					.append(transinst).append(respcode).append(destinst).append(msginfo)).toString().getBytes(); 
			byte[] head = Method8583.headinfo(body);
			// The field numbers must match the fields appended to body and be in the same order,
			// since EZj2String builds the bitmap from this array.
			int[] bitnumber = new int[8]; 
			bitnumber[0]=1;
			bitnumber[1]=11;
			bitnumber[2]=12;
			bitnumber[3]=13;
			bitnumber[4]=32;
			bitnumber[5]=70;
			bitnumber[6]=100;
			bitnumber[7]=120;
			byte[] bitmap = Method8583.EZj2String(bitnumber);
			System.out.println("bitmap=" + new String(bitmap));
			// The frame is header, bitmap, then body, preceded by a six-digit length that also
			// counts those six digits.
			int len = head.length+bitmap.length+body.length;
			log.info(head.length + bitmap.length + body.length);
			byte[] buffer7 = new byte[len];
			System.arraycopy(head, 0, buffer7, 0, head.length);
			System.arraycopy(bitmap, 0, buffer7, head.length, bitmap.length);
			System.arraycopy(body, 0, buffer7, head.length + bitmap.length, body.length);
			// Example: a frame of 300 bytes gets the prefix "000306".
			IOUtils.write(String.format("%06d", 6+len), socket.getOutputStream());
			System.out.println(6+len);
			IOUtils.write(buffer7, socket.getOutputStream());
		} catch (IOException e) {
			log.error("errorplatform e...:",e);
		}
	}
	/**
	 * Stores the raw request under the "FMT" tag with no field or MAC checks.
	 */
	private void dealPCODE100010(Map msgMap) throws Exception {
		//解析程序之后直接回复ACK
		try {	
				// Only the storage result picks the reply; nothing from msgMap is validated first.
				if(storeReceiveFileStreamFMT(jsnbuf)) {
					sendResponseToZJQS(msgMap, "000000", "[999]JSON报文数据保存成功，返回正确响应","");
				}else {
					sendResponseToZJQS(msgMap, "999999", "[999]JSON报文数据保存失败，返回失败响应","");
				}
		} catch (Exception e) {
			log.error("999 Json :", e);
			sendResponseToZJQS(msgMap, "999999", "[999]JSON报文接收异常","");
		}
	}
		
	/**
	 * Same as the other store methods but with the "FMT" tag.
	 */
	private synchronized boolean storeReceiveFileStreamFMT(byte[] buffer) {
		//参数1: 交易信息buffer  2:描述文字
		return (Boolean) this.callback.invoke(new Object[]{new StreamImpl(new ByteArrayInputStream(buffer)), "资金清算服务接口境内外币报文", "FMT"});
	}
		
	/**
	 * Uses the platform default charset, so the byte length, which the length prefixes count, can
	 * differ from the character count when RESPINFO holds non-ASCII text.
	 */
	private byte[] mapToBytes(Map msgMap) {
		return gs.toJson(msgMap).getBytes();
	}

	/**
	 * Returns false for a null, empty or absolute name, and otherwise for any name whose canonical
	 * path falls outside the canonical base directory.
	 */
	private static boolean isFileInDir(String baseDir, String name) throws IOException {
		// An absolute name is refused before resolving, since new File(base, name) would not keep
		// it under the base on every platform.
		if (name == null || name.isEmpty() || new File(name).isAbsolute()) {
			return false;
		}
		// Canonical paths resolve "." and ".." segments and symbolic links, so "../x" lands
		// outside the base and fails the prefix test below.
		File base = new File(baseDir == null || baseDir.isEmpty() ? "." : baseDir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// The trailing separator stops a sibling such as "/data/in2" from matching base
		// "/data/in"; the base path itself fails too, because it lacks that separator.
		String basePath = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		return target.getPath().startsWith(basePath);
	}
	/**
	 * Writes RESPCODE and RESPINFO into the caller's map, so the reply echoes every request field;
	 * callers such as run read RESPCODE back afterwards.
	 */
	public void sendResponseToZJQS(Map msgMap, String responseCode, String responseInfo, String mac) throws Exception {
		log.info("sendResponseToZJQS CODE:" + responseCode);
		log.info("sendResponseToZJQS INFO:" + responseInfo);
		// Any RESPCODE or RESPINFO already in the request is overwritten here.
		msgMap.put("RESPCODE", responseCode);
		msgMap.put("RESPINFO", responseInfo);
		log.debug("msgmap:" + msgMap);
		log.debug("jsonmsg:" + (new Gson()).toJson(msgMap));
		// A null MAC leaves any MAC field from the request untouched; an empty string replaces it
		// with "".
		if (mac != null) {
			log.info("sendResponseToZJQS MAC:" + mac);
			msgMap.put("MAC", mac);
		}
		byte[] msgbuf = mapToBytes(msgMap);
		// Same framing as the request: the prefix counts the six digits plus the body bytes, so a
		// 50-byte body goes out as "000056".
		IOUtils.write(String.format("%06d", msgbuf.length + 6), socket.getOutputStream());
		IOUtils.write(msgbuf, socket.getOutputStream());
		log.info("Soceket 发送消息成功");
	}
	
	/**
	 * Short reply format: the prefix, then the response code text, then a JSON object holding only
	 * "resp".
	 */
	public void sendResponseToZJQSCips(String responseCode, String responseInfo) throws Exception {
		log.info("sendResponseToZJQS CODE:" + responseCode);
		log.info("sendResponseToZJQS INFO:" + responseInfo);
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("resp", responseInfo);
		log.debug("msgmap:" + map);
		log.debug("jsonmsg:" + (new Gson()).toJson(map));
		byte[] msgbuf = mapToBytes(map);
		// The prefix counts its own six digits, the code and the JSON: code "99" with a 20-byte
		// body gives "000028".
		IOUtils.write(String.format("%06d", msgbuf.length + 6 + responseCode.length()), socket.getOutputStream());
		IOUtils.write(responseCode,socket.getOutputStream());
		IOUtils.write(msgbuf, socket.getOutputStream());
		log.info("Soceket 发送消息成功");
		
	}
	
	
}
