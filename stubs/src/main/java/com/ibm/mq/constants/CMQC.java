package com.ibm.mq.constants;

/**
 * Stand-in for the IBM MQ constants interface CMQC: only the connection property names the
 * project puts into the table it hands to {@code MQQueueManager}.
 */
public interface CMQC {
	String HOST_NAME_PROPERTY = "hostname";
	String PORT_PROPERTY = "port";
	String CHANNEL_PROPERTY = "channel";
	String CCSID_PROPERTY = "CCSID";
}
