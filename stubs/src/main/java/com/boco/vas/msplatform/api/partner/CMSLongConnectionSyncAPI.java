package com.boco.vas.msplatform.api.partner;

import standin.StandIn;

import com.boco.vas.msplatform.api.partner.command.CMSMTMessage;
import com.boco.vas.msplatform.api.partner.command.CMSMTMessageRet;
import com.boco.vas.msplatform.api.partner.command.CMSShortMessage;

/**
 * Stand-in for the SMS platform's long-connection synchronous API: each message sent is spooled to
 * the platform's outbox folder (see {@link Spool}) and answered with result 0 and a message id; the
 * confirmation of a handled status report is recorded in the stand-in record {@code sms}.
 */
public class CMSLongConnectionSyncAPI {

	public CMSMTMessageRet MSSendShortMessage(CMSMTMessage message, CMSShortMessage shortMessage) {
		return Spool.send("long", null, message, shortMessage);
	}

	public void MSSetCommandDisposeResult(int contextId, int result, String description) {
		StandIn.record("sms", "status report of context " + contextId + " handled: " + result + " " + description);
	}
}
