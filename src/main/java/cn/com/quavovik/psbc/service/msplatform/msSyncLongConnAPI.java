package cn.com.quavovik.psbc.service.msplatform;

import com.boco.vas.msplatform.api.partner.CMSLongConnectionSyncAPI;
import com.boco.vas.msplatform.api.partner.command.CMSCommandContext;
import com.boco.vas.msplatform.api.partner.command.CMSMTMessage;
import com.boco.vas.msplatform.api.partner.command.CMSMTMessageRet;
import com.boco.vas.msplatform.api.partner.command.CMSShortMessage;
import com.boco.vas.msplatform.api.partner.command.CMSStatusReport;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sss.common.model.ICallback;

/**
 * Sends SMS messages over one shared long-connection synchronous API and handles the status
 * reports the platform sends back. sendMessage takes every field, numeric ones included, as
 * strings from the caller's map, sends through the static API instance, and throws when the result
 * code is not 0. The status-report handler confirms each report to the server and then passes the
 * report text to a callback whose Boolean result it returns.
 */
public class msSyncLongConnAPI {
	protected final static Log log = LogFactory.getLog(msSyncLongConnAPI.class);
	/**
	 * Created when the class loads; every send and every status-report confirmation goes through
	 * this one instance.
	 */
	static CMSLongConnectionSyncAPI pApi = new CMSLongConnectionSyncAPI();
	/**
	 * Invoked by the status-report handler with the report text; its Boolean result becomes the
	 * handler's return value.
	 */
	private ICallback callback;

	/**
	 * Every entry is read as a String; a missing numeric key gives Byte.parseByte(null), which
	 * throws NumberFormatException before anything is sent.
	 */
	public static void sendMessage(Map<String, Object> map) throws Exception {
		log.info("短信详细信息：" + map);
		// 建立发送消息对象
		CMSMTMessage MessageProperty = new CMSMTMessage();
		// 设置接收手机号码
		MessageProperty.strDesMsisdn = (String) map.get("strDesMsisdn");
		// 设置付费手机号码
		MessageProperty.strFeeMsisdn = (String) map.get("strFeeMsisdn");
		// 设置业务代码
		MessageProperty.strBusinessCode = (String) map.get("strBusinessCode");
		MessageProperty.strLinkId = (String) map.get("strLinkId");
		MessageProperty.bMediaType = Byte.parseByte((String) map.get("bMediaType"));
		// 设置接入号
		MessageProperty.strLongCode = (String) map.get("strLongCode");
		// 设置业务类别
		MessageProperty.strServiceCode = (String) map.get("strServiceCode");
		// 建立命令上下文
		CMSCommandContext context = new CMSCommandContext();
		// The proxy client id is parsed as a byte here, so values outside -128..127, such as
		// "300", throw.
		context.iProxyClientId = Byte.parseByte((String) map.get("iProxyClientId"));
		// 设置超时时间
		context.sSecondsOfTimeout = Byte.parseByte((String) map.get("sSecondsOfTimeout"));
		MessageProperty.setContext(context);
		// 建立发送短信对象
		CMSShortMessage objShortMessage = new CMSShortMessage();
		// 设置短信内容的编码方式
		objShortMessage.bContentType = Byte.parseByte((String) map.get("bContentType"));
		// 设置该分包的分包序号
		objShortMessage.bPKNumber = Byte.parseByte((String) map.get("bPKNumber"));
		// 设置分包总数
		objShortMessage.bPKTotal = Byte.parseByte((String) map.get("bPKTotal"));
		objShortMessage.bTpPid = Byte.parseByte((String) map.get("bTpPid"));
		objShortMessage.bTpUdhi = Byte.parseByte((String) map.get("bTpUdhi"));
		// 设置短信内容
		objShortMessage.strContent = (String) map.get("strContent");
		// 调用发送短信API
		CMSMTMessageRet messageRet = pApi.MSSendShortMessage(MessageProperty, objShortMessage);
		// 判断同步API的调用结果
		if (messageRet.iResult == 0) {
			// A successful send is logged. A send failure is logged and thrown to the caller.
			log.info("发送到：" + MessageProperty.getStrDesMsisdn() + "的消息已被成功发送！！MessageId:" + messageRet.strMessageId);
		} else {
			log.info("发送到：" + MessageProperty.getStrDesMsisdn() + "的消息，在发送过程中出错，错误代码是：" + messageRet.getIResult() + "错误信息是："
					+ messageRet.getStrErrorDescription());
			// The exception message repeats the destination number, code and description so the
			// caller gets them without reading the log.
			throw new Exception("发送到：" + MessageProperty.getStrDesMsisdn() + "的消息发送失败，错误代码是：" + messageRet.getIResult() + "错误信息是："
					+ messageRet.getStrErrorDescription());
		}
	}

	/**
	 * 状态报告监听
	 * 
	 * @param serviceId
	 * @param statusReport
	 */
	public boolean OnMSLongConnectionSyncAPIEvent_ReceiveStatusReport(int serviceId, CMSStatusReport statusReport) {
		log.debug("状态报告：" + statusReport.strMessageId);
		// The report is confirmed with result 0 before the callback runs, so the server treats it
		// as handled even if the callback throws.
		pApi.MSSetCommandDisposeResult(statusReport.getIContextId(), 0, ""); // 向服务器确认状态报告已处理

		// The callback's return value is cast to Boolean and unboxed, so it must return a non-null
		// Boolean.
		return (Boolean) callback.invoke(new Object[] { statusReport.getStrStatusReport() });
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// Creating an instance loads the class, which builds the shared API object; nothing is
		// sent.
		new msSyncLongConnAPI();
		log.info("test...");
	}

}
