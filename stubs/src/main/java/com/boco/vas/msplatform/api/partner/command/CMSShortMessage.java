package com.boco.vas.msplatform.api.partner.command;

/**
 * Stand-in for the SMS platform's short message: the content and the coding and packet fields the
 * project fills in.
 */
public class CMSShortMessage {
	public byte bContentType;
	public byte bPKNumber;
	public byte bPKTotal;
	public byte bTpPid;
	public byte bTpUdhi;
	public byte bLongSMS;
	public String strContent;
}
