package bea.jolt;

/**
 * Stand-in of the Jolt (Tuxedo Java client) session. No Jolt server runs here: the session keeps
 * the address it was given (attribute APPADDRESS) for the records of its calls, and is alive until
 * it is ended.
 */
public class JoltSession {
	private final String address;

	private boolean alive = true;

	public JoltSession(JoltSessionAttributes attributes, String userName, String userRole, String userPassword,
			String appPassword) {
		this.address = String.valueOf(attributes.get("APPADDRESS"));
	}

	public boolean isAlive() {
		return alive;
	}

	public void endSession() {
		alive = false;
	}

	String getAddress() {
		return address;
	}
}
