package weblogic.wtc.gwt;

import java.util.Map;
import java.util.TreeMap;

import standin.StandIn;
import weblogic.wtc.jatmi.CallDescriptor;
import weblogic.wtc.jatmi.Ferror;
import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedString;

/**
 * Stand-in of the WebLogic WTC (Tuxedo) connection. No Tuxedo domain runs here: tpcall records
 * the call (service, flags, every field with its occurrences) in the record "tuxedo" and answers
 * a copy of the request in which the stand-in settings of that service are set. The settings of
 * a service are the keys {@code tuxedo.<SERVICE>.<FIELD>} (occurrence 0) and
 * {@code tuxedo.<SERVICE>.<FIELD>.<occurrence>}; FIELD is a name of the field table the request
 * buffer was made with, or a numeric field id. A STRING buffer is answered with a copy of itself.
 * A service without any such key is not advertised: the call fails with TPException.
 */
public class TuxedoConnection {
	private boolean terminated;

	TuxedoConnection() {
	}

	public Reply tpcall(String service, TypedBuffer data, int flags) throws TPException {
		if (terminated)
			throw new TPException("tpcall " + service + ": connection terminated");
		StandIn.record("tuxedo", "tpcall " + service + " flags=" + flags + " request " + data);
		String prefix = "tuxedo." + service + ".";
		Map<String, String> answer = new TreeMap<String, String>();
		for (String key : StandIn.settings().stringPropertyNames())
			if (key.startsWith(prefix))
				answer.put(key.substring(prefix.length()), StandIn.get(key));
		if (answer.isEmpty()) {
			StandIn.record("tuxedo", "tpcall " + service + " failed: no such service");
			throw new TPException("tpcall " + service + ": no such service");
		}
		final TypedBuffer reply;
		if (data instanceof TypedFML32) {
			TypedFML32 fml32 = ((TypedFML32) data).copy();
			for (Map.Entry<String, String> field : answer.entrySet())
				set(service, fml32, field.getKey(), field.getValue());
			reply = fml32;
		} else if (data instanceof TypedString) {
			reply = new TypedString(data.toString());
		} else {
			throw new TPException("tpcall " + service + ": unsupported buffer " + data);
		}
		StandIn.record("tuxedo", "tpcall " + service + " reply " + reply);
		return new Reply() {
			public TypedBuffer getReplyBuffer() {
				return reply;
			}
		};
	}

	/** No asynchronous call is ever outstanding here, so there is no reply to get. */
	public Reply tpgetrply(CallDescriptor cd, int flags) throws TPException {
		throw new TPException("tpgetrply: no outstanding call for descriptor " + cd);
	}

	public void tpterm() throws TPException {
		terminated = true;
	}

	public boolean isTerminated() {
		return terminated;
	}

	private static void set(String service, TypedFML32 fml32, String key, String value) throws TPException {
		String name = key;
		int oc = 0;
		int dot = key.lastIndexOf('.');
		if (dot > 0 && key.substring(dot + 1).matches("\\d{1,9}")) {
			name = key.substring(0, dot);
			oc = Integer.parseInt(key.substring(dot + 1));
		}
		FldTbl table = fml32.getFieldTable();
		int fldid = table == null ? -1 : table.name_to_Fldid(name);
		if (fldid < 0 && name.matches("\\d{1,9}"))
			fldid = Integer.parseInt(name);
		if (fldid <= 0)
			throw new TPException("tpcall " + service + ": setting tuxedo." + service + "." + key
					+ " names no field of the buffer's field table");
		try {
			fml32.Fchg(fldid, oc, value);
		} catch (Ferror e) {
			throw new TPException("tpcall " + service + ": setting tuxedo." + service + "." + key + ": " + e.getMessage());
		}
	}
}
