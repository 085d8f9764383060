/*
 * Handles one day-change notification on the caller's thread. The message is resolved into a
 * header map, its "datafield" JSON becomes a MessageInfo, and replies go out on one sender in a
 * fixed order: received, then start, then either end or incomplete. Which last reply is sent
 * depends on whether the new accounting date could be written to services.properties; on success
 * the batch counters are reset. Any exception is logged and swallowed, so a failure partway leaves
 * earlier replies sent and later ones not.
 */
package cn.com.quavovik.psbc.service.kjpt.handle;

import cn.com.quavovik.psbc.service.kjpt.MessageInfo;
import cn.com.quavovik.psbc.util.ConstUtil;
import cn.com.quavovik.psbc.util.PropertyUtil;

import com.google.gson.Gson;
import com.nantian.cpdsmessage.MsgSender;
import com.nantian.cpdsmessage.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KujiReceiveServiceHandle extends Thread {
	public static final String PROPERTY_NAME = "services.properties";
	public static final String DN_DayChangeNotifyReceived = "DayChangeNotifyReceived";
	public static final String DN_DayChangeStartNotify = "DayChangeStartNotify";
	public static final String DN_DayChangeIncompleteNotify = "DayChangeIncompleteNotify";
	public static final String DN_DayChangeEndNofity = "DayChangeEndNofity";

	static final Log log = LogFactory.getLog(KujiReceiveServiceHandle.class);

	/**
	 * Each resolved header is logged before anything is sent, so the log shows the raw input even
	 * when parsing fails later.
	 */
	public void startServiceHandle(Message dayChangeNotifyMessage) {
		log.info("日切通知DayChangeNotify........");
		try {
			Gson gson = new Gson();
			Map<String, String> revmap = Util.resolveMessage(dayChangeNotifyMessage);
			for (String key : revmap.keySet()) {
				log.info(key + ":" + revmap.get(key));
			}
			MsgSender sender = new MsgSender("server2", "dest2");
			// Gson returns null for a null string, so a message without a datafield key sends no
			// reply at all.
			MessageInfo dayChangeNotifyMessageInfo = gson
					.fromJson(revmap.get("datafield"), MessageInfo.class);
			if (null != dayChangeNotifyMessageInfo) {
				Message dayChangeNotifyReceivedMessage = createReplyMessage(gson, sender, dayChangeNotifyMessageInfo,
						DN_DayChangeNotifyReceived, null);
				if (null != dayChangeNotifyReceivedMessage) {
					sender.sendMessage(dayChangeNotifyReceivedMessage);
				}
				Message dayChangeStartNotifyMessage = createReplyMessage(gson, sender, dayChangeNotifyMessageInfo,
						DN_DayChangeStartNotify, null);
				if (null != dayChangeStartNotifyMessage) {
					sender.sendMessage(dayChangeStartNotifyMessage);
				}
				Message dayChangeResultNotifyMessage = null;
				// A false return from the property write selects the incomplete reply with its
				// reason text, and the batch counters are left untouched.
				if (!PropertyUtil.setProperty(PROPERTY_NAME, "accdat", dayChangeNotifyMessageInfo.getAcc_date())) {
					dayChangeResultNotifyMessage = createReplyMessage(gson, sender, dayChangeNotifyMessageInfo,
							DN_DayChangeIncompleteNotify, "日期时间更新失败");
				} else {
					// 日切成功后重置各批次号
					PropertyUtil.setProperty(PROPERTY_NAME, "hbs", "000001");
					PropertyUtil.setProperty(PROPERTY_NAME, "pljs", "00001");
					PropertyUtil.setProperty(PROPERTY_NAME, "pldz", "00001");
					dayChangeResultNotifyMessage = createReplyMessage(gson, sender, dayChangeNotifyMessageInfo,
							DN_DayChangeEndNofity, null);
				}
				if (null != dayChangeResultNotifyMessage) {
					sender.sendMessage(dayChangeResultNotifyMessage);
				}
			}
		} catch (Exception e) {
			log.error("日切通知处理错误error:", e);
		}
		log.info("结束日切通知DayChangeNotify........");
	}

	/**
	 * Builds a reply whose header marks message type 2 and the given data name. Its body copies
	 * the incoming dates and token but replaces system_id with this system's code.
	 */
	private Message createReplyMessage(Gson gson, MsgSender sender, MessageInfo dayChangeNotifyMessageInfo,
			String dataName, String reason) throws Exception {
		Message replyMessage = null;
		Map<String, String> replyMap = new HashMap<String, String>();
		replyMap.put("Send_sys_code", ConstUtil.OWN_SYSTEM_CODE);
		replyMap.put("Msg_type", "2");
		replyMap.put("Data_name", dataName);
		replyMap.put("Resend_flag", "0");
		replyMap.put("Com_flag", "0");
		replyMap.put("Enc_flag", "0");
		replyMap.put("Msg_Batch_no", "0100010101");
		// Date and Time come from one instant, so a reply built at 09:05:07 carries Time 090507
		// for the same day as its Date.
		Date now = new Date();
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd");
		replyMap.put("Date", dateformat.format(now));
		SimpleDateFormat timeformat = new SimpleDateFormat("HHmmss");
		replyMap.put("Time", timeformat.format(now));

		MessageInfo replyMessageInfo = new MessageInfo();
		replyMessageInfo.setSystem_id(ConstUtil.OWN_SYSTEM_CODE);
		replyMessageInfo.setRecv_time(dayChangeNotifyMessageInfo.getRecv_time());
		replyMessageInfo.setBefore_acc_date(dayChangeNotifyMessageInfo.getBefore_acc_date());
		replyMessageInfo.setAcc_date(dayChangeNotifyMessageInfo.getAcc_date());
		replyMessageInfo.setAcc_date_token(dayChangeNotifyMessageInfo.getAcc_date_token());
		if (DN_DayChangeIncompleteNotify.equals(dataName)) {
			replyMessageInfo.setReason(reason);
		}

		String jsonStr = gson.toJson(replyMessageInfo);
		replyMessage = sender.createsetMessage(replyMap, jsonStr);
		return replyMessage;
	}
}
