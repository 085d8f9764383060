package bea.jolt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the Jolt (Tuxedo Java client) message: named string items, each with its
 * occurrences. {@link #toString()} writes each occurrence as {@code NAME[i]S="value":}, one after
 * the other.
 */
public class JoltMessage {
	private final Map<String, List<String>> items = new LinkedHashMap<String, List<String>>();

	void setItem(String name, int index, String value) {
		List<String> values = items.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			items.put(name, values);
		}
		while (values.size() <= index)
			values.add("");
		values.set(index, value);
	}

	JoltMessage copy() {
		JoltMessage copy = new JoltMessage();
		for (Map.Entry<String, List<String>> item : items.entrySet())
			copy.items.put(item.getKey(), new ArrayList<String>(item.getValue()));
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> item : items.entrySet())
			for (int i = 0; i < item.getValue().size(); i++)
				sb.append(item.getKey()).append('[').append(i).append("]S=\"").append(item.getValue().get(i)).append("\":");
		return sb.toString();
	}
}
