package com.boco.vas.msplatform.api.partner.command;

/**
 * Stand-in for the SMS platform's delivery status report, which the long connection hands to a
 * listener. The stand-in delivers none (the project registers no listener), so it only has what
 * the project's listener method reads.
 */
public class CMSStatusReport {
	public String strMessageId;

	private int iContextId;
	private String strStatusReport;

	public int getIContextId() {
		return iContextId;
	}

	public String getStrStatusReport() {
		return strStatusReport;
	}
}
