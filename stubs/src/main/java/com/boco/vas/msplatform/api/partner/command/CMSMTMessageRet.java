package com.boco.vas.msplatform.api.partner.command;

/**
 * Stand-in for the SMS platform's answer to a sent message: result (0 = accepted), the message id,
 * and an error description when the result is not 0.
 */
public class CMSMTMessageRet {
	public int iResult;
	public String strMessageId;
	public String strErrorDescription;

	public int getIResult() {
		return iResult;
	}

	public String getStrErrorDescription() {
		return strErrorDescription;
	}
}
