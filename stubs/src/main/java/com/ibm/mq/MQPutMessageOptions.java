package com.ibm.mq;

/**
 * Stand-in for the IBM MQ put-message options: only {@code options}; with MQPMO_SYNCPOINT the put
 * message becomes visible on commit of the connection's unit of work, otherwise at once.
 */
public class MQPutMessageOptions {
	public int options;
}
