package com.nantian.cpdsmessage;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Message;

/**
 * Stand-in for the cpds messaging sender of one server and destination: builds a message from
 * header fields and a data field and sends it into the destination's folder queue (see
 * {@link Destination}).
 */
public class MsgSender {
	private final Destination destination;

	public MsgSender(String server, String destination) throws CpdsMsgException {
		this.destination = new Destination(server, destination);
	}

	/** A message with the given header fields (a "datafield" entry among them is dropped) and data field. */
	public Message createsetMessage(Map<String, String> header, String datafield) throws CpdsMsgException {
		Map<String, String> fields = new LinkedHashMap<String, String>(header);
		fields.remove(Util.DATAFIELD);
		return new CpdsMessage(fields, datafield, null).toMessage();
	}

	public void sendMessage(Message message) throws CpdsMsgException {
		destination.send(CpdsMessage.of(message));
	}
}
