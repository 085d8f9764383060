package weblogic.wtc.jatmi;

/** Stand-in of the WebLogic WTC (Tuxedo) reply of a service call. */
public interface Reply {
	TypedBuffer getReplyBuffer();
}
