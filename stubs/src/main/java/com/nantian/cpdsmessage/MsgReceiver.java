package com.nantian.cpdsmessage;

import javax.jms.Message;

/**
 * Stand-in for the cpds messaging receiver of one server and destination: takes the oldest message
 * off the destination's folder queue (see {@link Destination}); null when it is empty.
 */
public class MsgReceiver {
	private final Destination destination;

	public MsgReceiver(String server, String destination) throws CpdsMsgException {
		this.destination = new Destination(server, destination);
	}

	public Message receiveMessage() throws CpdsMsgException {
		CpdsMessage message = destination.take();
		return message == null ? null : message.toMessage();
	}
}
