package com.nantian.cpdsmessage;

/**
 * Stand-in for the cpds messaging durable receiver: here a receiver of the same folder queue as
 * {@link MsgReceiver}, so messages sent while it is not running wait for it.
 */
public class MsgReceiverDur extends MsgReceiver {
	public MsgReceiverDur(String server, String destination) throws CpdsMsgException {
		super(server, destination);
	}
}
