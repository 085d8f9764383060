/*
 * Same bean as the kjpt MessageInfo without the reason field, kept in a test package; its five
 * string fields match JSON keys by name.
 */
package cn.com.quavovik.psbc.service.kjpt.test;

/**
 * Gson skips unknown keys by default, so JSON that carries a reason key still parses into this
 * class and that value is dropped.
 */
public class MessageInfo {
	/** 发送机构编码 */
	private String system_id;
	/** 发送时间 */
	private String recv_time;
	/** 日切前记账日期 */
	private String before_acc_date;
	/** 日切记账日期 */
	private String acc_date;
	/** 日切记账日期序列号 */
	private String acc_date_token;

	public String getSystem_id() {
		return system_id;
	}

	public void setSystem_id(String systemId) {
		system_id = systemId;
	}

	public String getRecv_time() {
		return recv_time;
	}

	public void setRecv_time(String recvTime) {
		recv_time = recvTime;
	}

	public String getBefore_acc_date() {
		return before_acc_date;
	}

	public void setBefore_acc_date(String beforeAccDate) {
		before_acc_date = beforeAccDate;
	}

	public String getAcc_date() {
		return acc_date;
	}

	public void setAcc_date(String accDate) {
		acc_date = accDate;
	}

	public String getAcc_date_token() {
		return acc_date_token;
	}

	public void setAcc_date_token(String accDateToken) {
		acc_date_token = accDateToken;
	}
}
