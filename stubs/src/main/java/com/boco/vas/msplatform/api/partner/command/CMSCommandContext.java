package com.boco.vas.msplatform.api.partner.command;

/**
 * Stand-in for the SMS platform's command context of a message: the proxy client and the timeout
 * the project fills in (written to the spooled message).
 */
public class CMSCommandContext {
	public int iProxyClientId;
	public short sSecondsOfTimeout;
}
