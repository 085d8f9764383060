package bea.jolt;

import java.util.HashMap;
import java.util.Map;

/** Stand-in of the Jolt (Tuxedo Java client) session attributes, e.g. APPADDRESS, IDLETIMEOUT. */
public class JoltSessionAttributes {
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public void setString(String name, String value) {
		attributes.put(name, value);
	}

	public void setInt(String name, int value) {
		attributes.put(name, Integer.valueOf(value));
	}

	Object get(String name) {
		return attributes.get(name);
	}
}
