package com.nantian.cpdsmessage;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Message;

import standin.StandIn;

/**
 * Stand-in for the cpds messaging helpers: a received message's fields and its acknowledgement.
 * Receiving already takes a message off its queue, so the acknowledgement is only recorded (stand-in
 * record {@code cpds}).
 */
public class Util {
	static final String DATAFIELD = "datafield";

	/** The header fields in order plus the data field under the key "datafield". */
	public static Map<String, String> resolveMessage(Message message) throws CpdsMsgException {
		CpdsMessage content = CpdsMessage.of(message);
		Map<String, String> fields = new LinkedHashMap<String, String>(content.header);
		fields.put(DATAFIELD, content.datafield);
		return fields;
	}

	public static void acknowledge(Message message) throws CpdsMsgException {
		CpdsMessage content = CpdsMessage.of(message);
		StandIn.record("cpds", "acknowledged " + (content.source != null ? content.source : "unsent message"));
	}
}
