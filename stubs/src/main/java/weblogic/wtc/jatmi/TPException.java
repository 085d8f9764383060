package weblogic.wtc.jatmi;

/** Stand-in of the WebLogic WTC (Tuxedo) call error: a Tuxedo service call that failed. */
public class TPException extends Exception {
	private static final long serialVersionUID = 1L;

	public TPException(String message) {
		super(message);
	}
}
