package com.boco.vas.msplatform.api.partner.command;

/**
 * Stand-in for the SMS platform's outgoing (MT) message properties: receiver, payer, business and
 * service codes the project fills in, and the command context ({@link #getContext()} is the
 * stand-in's own way to read it).
 */
public class CMSMTMessage {
	public String strDesMsisdn;
	public String strFeeMsisdn;
	public String strBusinessCode;
	public String strLinkId;
	public byte bMediaType;
	public String strLongCode;
	public String strServiceCode;

	private CMSCommandContext context;

	public void setContext(CMSCommandContext context) {
		this.context = context;
	}

	public CMSCommandContext getContext() {
		return context;
	}

	public String getStrDesMsisdn() {
		return strDesMsisdn;
	}
}
