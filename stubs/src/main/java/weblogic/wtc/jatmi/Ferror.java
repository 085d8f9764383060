package weblogic.wtc.jatmi;

/** Stand-in of the WebLogic WTC (Tuxedo) field-buffer error: an FML32 operation that failed. */
public class Ferror extends Exception {
	private static final long serialVersionUID = 1L;

	public Ferror(String message) {
		super(message);
	}
}
