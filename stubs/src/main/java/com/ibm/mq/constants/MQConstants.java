package com.ibm.mq.constants;

/**
 * Stand-in for the IBM MQ constants interface MQConstants: the connection property names (from
 * {@link CMQC}) and the open, get, put, encoding and expiry values the project uses. The numbers are those
 * the project's test programs also pass as plain numbers (48 = output | inquire, 33 = input |
 * inquire, 2 = syncpoint, -1 = unlimited).
 */
public interface MQConstants extends CMQC {
	int MQOO_INPUT_AS_Q_DEF = 1;
	int MQOO_OUTPUT = 16;
	int MQOO_INQUIRE = 32;
	int MQGMO_SYNCPOINT = 2;
	int MQPMO_SYNCPOINT = 2;
	int MQEI_UNLIMITED = -1;
	int MQENC_NATIVE = 546;
}
