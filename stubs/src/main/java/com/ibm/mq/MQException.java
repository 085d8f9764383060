package com.ibm.mq;

/**
 * Stand-in for the IBM MQ exception: a failed call with its completion code and reason code
 * (e.g. reason 2033 when a get finds no message).
 */
public class MQException extends Exception {
	private static final long serialVersionUID = 1L;

	public int completionCode;
	public int reasonCode;

	public MQException(int completionCode, int reasonCode, Object source) {
		super("MQ stand-in: completion code " + completionCode + ", reason " + reasonCode
				+ (source != null ? " (" + source + ")" : ""));
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
	}
}
