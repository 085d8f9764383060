package com.nantian.cpdsmessage;

/**
 * Stand-in for the cpds messaging client's exception: a failed send, receive or message
 * resolution.
 */
public class CpdsMsgException extends Exception {
	private static final long serialVersionUID = 1L;

	public CpdsMsgException(String message) {
		super(message);
	}

	public CpdsMsgException(String message, Throwable cause) {
		super(message, cause);
	}
}
