package com.boco.vas.msplatform.api.partner;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

import standin.StandIn;

import com.boco.vas.msplatform.api.partner.command.CMSCommandContext;
import com.boco.vas.msplatform.api.partner.command.CMSMTMessage;
import com.boco.vas.msplatform.api.partner.command.CMSMTMessageRet;
import com.boco.vas.msplatform.api.partner.command.CMSShortMessage;

/**
 * Part of the SMS platform stand-in: the platform's outbox, the folder
 * {@code StandIn.folder("sms")}. Each message sent becomes the file {@code <message id>.txt} there,
 * UTF-8 {@code name=value} lines of every field filled in (the content last), and is answered with
 * result 0 and its message id; a file that cannot be written is answered with result -1 and the
 * error. Each message is also recorded in the stand-in record {@code sms}.
 */
class Spool {
	private static final AtomicInteger counter = new AtomicInteger();

	static CMSMTMessageRet send(String connection, CMSShortAPILoginInformation login, CMSMTMessage message,
			CMSShortMessage shortMessage) {
		CMSMTMessageRet ret = new CMSMTMessageRet();
		String id = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "-"
				+ String.format("%06d", counter.incrementAndGet() % 1000000);
		StringBuilder text = new StringBuilder();
		text.append("strMessageId=").append(id).append('\n');
		text.append("connection=").append(connection).append('\n');
		if (login != null) {
			text.append("iClientId=").append(login.iClientId).append('\n');
			text.append("strLocalIP=").append(login.strLocalIP).append('\n');
			text.append("strServerIP=").append(login.strServerIP).append('\n');
			text.append("iServerPort=").append(login.iServerPort).append('\n');
		}
		text.append("strDesMsisdn=").append(message.strDesMsisdn).append('\n');
		text.append("strFeeMsisdn=").append(message.strFeeMsisdn).append('\n');
		text.append("strBusinessCode=").append(message.strBusinessCode).append('\n');
		text.append("strLinkId=").append(message.strLinkId).append('\n');
		text.append("bMediaType=").append(message.bMediaType).append('\n');
		text.append("strLongCode=").append(message.strLongCode).append('\n');
		text.append("strServiceCode=").append(message.strServiceCode).append('\n');
		CMSCommandContext context = message.getContext();
		if (context != null) {
			text.append("iProxyClientId=").append(context.iProxyClientId).append('\n');
			text.append("sSecondsOfTimeout=").append(context.sSecondsOfTimeout).append('\n');
		}
		text.append("bContentType=").append(shortMessage.bContentType).append('\n');
		text.append("bPKNumber=").append(shortMessage.bPKNumber).append('\n');
		text.append("bPKTotal=").append(shortMessage.bPKTotal).append('\n');
		text.append("bTpPid=").append(shortMessage.bTpPid).append('\n');
		text.append("bTpUdhi=").append(shortMessage.bTpUdhi).append('\n');
		text.append("bLongSMS=").append(shortMessage.bLongSMS).append('\n');
		text.append("strContent=").append(shortMessage.strContent).append('\n');
		File file = new File(StandIn.folder("sms"), id + ".txt");
		try {
			FileUtils.writeStringToFile(file, text.toString(), "UTF-8");
			ret.iResult = 0;
			ret.strMessageId = id;
			StandIn.record("sms", "message " + id + " to " + message.strDesMsisdn + " spooled (" + connection + ")");
		} catch (IOException e) {
			ret.iResult = -1;
			ret.strErrorDescription = e.toString();
			StandIn.record("sms", "message to " + message.strDesMsisdn + " not spooled: " + e);
		}
		return ret;
	}
}
