package weblogic.wtc.jatmi;

/** Stand-in of the WebLogic WTC (Tuxedo) STRING buffer. */
public class TypedString implements TypedBuffer {
	private final String value;

	public TypedString(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
