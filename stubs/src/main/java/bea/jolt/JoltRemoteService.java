package bea.jolt;

import java.util.Map;
import java.util.TreeMap;

import standin.StandIn;

/**
 * Stand-in of the Jolt (Tuxedo Java client) remote service. No Jolt server runs here: call records
 * the call (service, session address, every input item) in the record "jolt" and answers, as the
 * outputs, a copy of the inputs in which the stand-in settings of that service are set: keys
 * {@code jolt.<SERVICE>.<NAME>} (occurrence 0) and {@code jolt.<SERVICE>.<NAME>.<occurrence>}.
 * A service without any such key fails the call with IllegalStateException, as does a call on an
 * ended session. A null input value is sent as an empty item.
 */
public class JoltRemoteService {
	private final String name;

	private final JoltSession session;

	private final JoltMessage inputs = new JoltMessage();

	private JoltMessage outputs = new JoltMessage();

	public JoltRemoteService(String name, JoltSession session) {
		this.name = name;
		this.session = session;
	}

	public void setStringItem(String itemName, int index, String value) {
		inputs.setItem(itemName, index, value == null ? "" : value);
	}

	public void call(Object transaction) {
		if (!session.isAlive())
			throw new IllegalStateException("jolt call " + name + ": session ended");
		StandIn.record("jolt", "call " + name + " at " + session.getAddress() + " inputs " + inputs);
		String prefix = "jolt." + name + ".";
		Map<String, String> answer = new TreeMap<String, String>();
		for (String key : StandIn.settings().stringPropertyNames())
			if (key.startsWith(prefix))
				answer.put(key.substring(prefix.length()), StandIn.get(key));
		if (answer.isEmpty()) {
			StandIn.record("jolt", "call " + name + " failed: no such service");
			throw new IllegalStateException("jolt call " + name + ": no such service");
		}
		JoltMessage reply = inputs.copy();
		for (Map.Entry<String, String> item : answer.entrySet()) {
			String itemName = item.getKey();
			int index = 0;
			int dot = itemName.lastIndexOf('.');
			if (dot > 0 && itemName.substring(dot + 1).matches("\\d{1,9}")) {
				index = Integer.parseInt(itemName.substring(dot + 1));
				itemName = itemName.substring(0, dot);
			}
			reply.setItem(itemName, index, item.getValue());
		}
		outputs = reply;
		StandIn.record("jolt", "call " + name + " outputs " + outputs);
	}

	/** The name of the service. */
	public String getDefinition() {
		return name;
	}

	public JoltMessage getOutputs() {
		return outputs;
	}
}
