package com.boco.vas.msplatform.api.partner;

/**
 * Stand-in for the SMS platform's login data of a short connection: client id, password and the
 * addresses the project fills in (all but the password are written to each spooled message).
 */
public class CMSShortAPILoginInformation {
	int iClientId;
	String strPassword;
	String strLocalIP;
	String strServerIP;
	int iServerPort;

	public void setIClientId(int iClientId) {
		this.iClientId = iClientId;
	}

	public void setStrPassword(String strPassword) {
		this.strPassword = strPassword;
	}

	public void setStrLocalIP(String strLocalIP) {
		this.strLocalIP = strLocalIP;
	}

	public void setStrServerIP(String strServerIP) {
		this.strServerIP = strServerIP;
	}

	public void setIServerPort(int iServerPort) {
		this.iServerPort = iServerPort;
	}
}
