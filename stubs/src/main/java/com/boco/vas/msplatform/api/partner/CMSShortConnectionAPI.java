package com.boco.vas.msplatform.api.partner;

import com.boco.vas.msplatform.api.partner.command.CMSMTMessage;
import com.boco.vas.msplatform.api.partner.command.CMSMTMessageRet;
import com.boco.vas.msplatform.api.partner.command.CMSShortMessage;

/**
 * Stand-in for the SMS platform's short-connection (synchronous) API: each message sent is spooled
 * to the platform's outbox folder (see {@link Spool}) with the login's client and addresses, and
 * answered with result 0 and a message id.
 */
public class CMSShortConnectionAPI {
	private final CMSShortAPILoginInformation login;

	public CMSShortConnectionAPI(CMSShortAPILoginInformation login) {
		this.login = login;
	}

	public CMSMTMessageRet MSSendShortMessage(CMSMTMessage message, CMSShortMessage shortMessage) {
		return Spool.send("short", login, message, shortMessage);
	}
}
