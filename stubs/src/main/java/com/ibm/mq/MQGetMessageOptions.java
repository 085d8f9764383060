package com.ibm.mq;

/**
 * Stand-in for the IBM MQ get-message options: only {@code options}; with MQGMO_SYNCPOINT the got
 * message stays in the connection's unit of work until commit or backout. No wait is supported:
 * an empty queue fails at once.
 */
public class MQGetMessageOptions {
	public int options;
}
