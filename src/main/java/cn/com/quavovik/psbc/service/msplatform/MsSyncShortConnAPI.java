/*
 * Sends one SMS through the partner short-connection synchronous API and reports the result in a
 * map. The "bustyp" entry picks the path: "MONITOR" selects that department's login credentials,
 * business code and proxy client id, and any other value, including null, selects the default
 * ones. Login information comes from MsplatformConfig, a new API object is built for each call,
 * the message fields come from the caller's map and the content settings from ConstUtil constants,
 * and the send is a blocking call. Send failures come back in the map, while parse or connection
 * errors are thrown.
 */
package cn.com.quavovik.psbc.service.msplatform;

import cn.com.quavovik.psbc.util.ConstUtil;

import com.boco.vas.msplatform.api.partner.CMSShortAPILoginInformation;
import com.boco.vas.msplatform.api.partner.CMSShortConnectionAPI;
import com.boco.vas.msplatform.api.partner.command.CMSCommandContext;
import com.boco.vas.msplatform.api.partner.command.CMSMTMessage;
import com.boco.vas.msplatform.api.partner.command.CMSMTMessageRet;
import com.boco.vas.msplatform.api.partner.command.CMSShortMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sss.common.model.ICallback;

/**
 * 短连接同步API
 */
public class MsSyncShortConnAPI {
	protected final static Log log = LogFactory.getLog(MsSyncShortConnAPI.class);
	/**
	 * Holds the API object from the most recent call; each call replaces it, and as a static it is
	 * shared by every thread.
	 */
	static CMSShortConnectionAPI pApi;
	private ICallback callback;

	/**
	 * 接收短信信息，发送短信
	 * 
	 * @param map
	 * @throws Exception
	 */
	public static Map<String, Object> sendShortMessage(Map<String, Object> map) throws Exception {
		// 获取是否是监控部短信
		String typ = (String) map.get("bustyp");
		// 获取监控部，反洗钱部短信的参数信息
		CMSShortAPILoginInformation objStartParameter = MsplatformConfig.synShortConnPara(typ);
		// 创建CMS连接对象
		CMSShortConnectionAPI api = new CMSShortConnectionAPI(objStartParameter);
		pApi = api;
		log.info("连接成功！");
		log.info("短信详细信息：" + map);
		CMSMTMessage MessageProperty = new CMSMTMessage();
		// 设置接收手机号码
		MessageProperty.strDesMsisdn = (String) map.get("strDesMsisdn");
		// 设置付费手机号码
		MessageProperty.strFeeMsisdn = (String) map.get("strFeeMsisdn");
		// 设置业务代码,监控部和反洗钱部业务代码不一样
		if ("MONITOR".equals(typ)) {
			// A bustyp of null or any value other than "MONITOR" falls to the default business
			// code.
			MessageProperty.strBusinessCode = ConstUtil.JK_BUSINESS_CODE;
		} else {
			MessageProperty.strBusinessCode = ConstUtil.BUSINESS_CODE;
		}
		MessageProperty.strLinkId = ConstUtil.LINK_ID;
		// Byte.parseByte throws NumberFormatException for constants outside -128..127, such as
		// "200", before anything is sent.
		MessageProperty.bMediaType = Byte.parseByte(ConstUtil.MEDIATYPE);
		// 设置接入号
		MessageProperty.strLongCode = ConstUtil.LONG_CODE;
		// 设置业务类别
		MessageProperty.strServiceCode = ConstUtil.SERVICE_CODE;
		// 建立命令上下文
		CMSCommandContext context = new CMSCommandContext();
		if ("MONITOR".equals(typ)) {
			// The proxy client id uses Integer.valueOf here, so it may exceed the byte range that
			// the long-connection sender accepts.
			context.iProxyClientId = Integer.valueOf(ConstUtil.JK_PROXY_CLIENT_ID);
		} else {
			context.iProxyClientId = Integer.valueOf(ConstUtil.PROXY_CLIENT_ID);
		}
		// 设置超时时间
		context.sSecondsOfTimeout = Byte.parseByte(ConstUtil.SECONDS_OF_TIMEOUT);
		// The context carries the proxy client id and timeout to the API and must be attached
		// before the send.
		MessageProperty.setContext(context);
		CMSShortMessage objShortMessage = new CMSShortMessage();
		// 设置短信内容的编码方式
		objShortMessage.bContentType = Byte.parseByte(ConstUtil.CONTENT_TYPE);
		// 设置该分包的分包序号
		objShortMessage.bPKNumber = Byte.parseByte(ConstUtil.PK_NUMBER);
		// 设置分包总数
		objShortMessage.bPKTotal = Byte.parseByte(ConstUtil.PK_TOTAL);
		objShortMessage.bTpPid = Byte.parseByte(ConstUtil.TP_PID);
		objShortMessage.bTpUdhi = Byte.parseByte(ConstUtil.TP_UDHI);
		objShortMessage.bLongSMS = Byte.parseByte(ConstUtil.LONG_SMS);
		// 设置短信内容
		objShortMessage.strContent = (String) map.get("strContent");
		// Blocks until the platform answers or the timeout set above runs out, and returns the
		// result code and message id.
		CMSMTMessageRet messageRet = api.MSSendShortMessage(MessageProperty, objShortMessage);
		Map<String, Object> returnMap = new HashMap<String, Object>();
		// 判断同步API的调用结果
		if (messageRet.iResult == 0) {
			log.info("发送到：" + MessageProperty.getStrDesMsisdn() + "的消息已被成功发送！！MessageId:" + messageRet.strMessageId);
			// Success gives a map holding only rspState, which is 0.
			returnMap.put("rspState", messageRet.iResult);
		} else {
			log.info("发送到：" + MessageProperty.getStrDesMsisdn() + "的消息，在发送过程中出错，错误代码是：" + messageRet.getIResult() + ";错误信息是："
					+ messageRet.getStrErrorDescription());
			returnMap.put("rspState", messageRet.iResult);
			// Failure gives rspState holding the nonzero code and messageError holding its
			// description; this is returned, not thrown.
			returnMap.put("messageError", messageRet.getStrErrorDescription());
		}
		log.debug("returnmap:" + returnMap);
		return returnMap;
	}
}
