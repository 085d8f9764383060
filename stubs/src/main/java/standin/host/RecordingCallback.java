package standin.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IStream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import standin.StandIn;

/**
 * Stand-in of the host platform's business logic behind an {@link ICallback}: each call is written
 * to the record {@code callbacks} (name, arguments, answer; streams and byte arrays saved as files
 * in the folder {@code callbacks}); the answer is what the settings say for the callback's name:
 * {@code callback.<name>.sequence} (a JSON list, one element a call, then null),
 * {@code callback.<name>} (JSON) or {@code callback.<name>.file} (a file holding JSON, read at
 * each call); {@code Boolean.TRUE} when none is set.
 */
public class RecordingCallback implements ICallback {

	static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
			.serializeNulls().disableHtmlEscaping().create();

	private static final Map<String, Integer> calls = new HashMap<String, Integer>();
	private static final AtomicInteger saved = new AtomicInteger();

	private final String name;

	public RecordingCallback(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object invoke(Object... args) {
		int call;
		synchronized (calls) {
			Integer n = calls.get(name);
			call = n == null ? 0 : n.intValue();
			calls.put(name, call + 1);
		}
		String text = args == null ? "null" : render(args);
		Object answer;
		try {
			answer = answer(call);
		} catch (IOException e) {
			throw new IllegalStateException("answer of callback " + name + ": " + e.getMessage(), e);
		}
		StandIn.record("callbacks", name + " " + text + " -> " + GSON.toJson(answer));
		return answer;
	}

	private Object answer(int call) throws IOException {
		String sequence = StandIn.get("callback." + name + ".sequence");
		if (sequence != null) {
			List<?> answers = (List<?>) parse(sequence);
			return call < answers.size() ? answers.get(call) : null;
		}
		String json = StandIn.get("callback." + name);
		String file = StandIn.get("callback." + name + ".file");
		if (json == null && file != null)
			json = FileUtils.readFileToString(new File(file), "UTF-8");
		return json == null ? Boolean.TRUE : parse(json);
	}

	/** JSON as Boolean, String, Long or Double, List, Map; a map value "callback" becomes a recording callback named by its key. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object parse(String json) {
		return plain(GSON.fromJson(json, Object.class));
	}

	/** Nested JSON objects and arrays as plain HashMaps and ArrayLists. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object plain(Object value) {
		if (value instanceof Map) {
			HashMap map = new HashMap();
			for (Map.Entry e : ((Map<Object, Object>) value).entrySet())
				map.put(e.getKey(), "callback".equals(e.getValue()) ? new RecordingCallback((String) e.getKey()) : plain(e.getValue()));
			return map;
		}
		if (value instanceof List) {
			List list = new java.util.ArrayList();
			for (Object e : (List) value)
				list.add(plain(e));
			return list;
		}
		return value;
	}

	/** A readable text of a value; streams and byte arrays are saved as files and shown by their path. */
	static String render(Object o) {
		if (o == null)
			return "null";
		if (o instanceof IStream)
			return "stream:" + save(o);
		if (o instanceof byte[])
			return "bytes:" + save(o);
		if (o instanceof Object[])
			return render(java.util.Arrays.asList((Object[]) o));
		if (o instanceof Collection) {
			StringBuilder buf = new StringBuilder("[");
			for (Iterator<?> it = ((Collection<?>) o).iterator(); it.hasNext();)
				buf.append(render(it.next())).append(it.hasNext() ? ", " : "");
			return buf.append(']').toString();
		}
		if (o instanceof Map) {
			StringBuilder buf = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				buf.append(buf.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(render(e.getValue()));
			return buf.append('}').toString();
		}
		return String.valueOf(o);
	}

	private static String save(Object o) {
		String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		File file = new File(StandIn.folder("callbacks"), stamp + "-" + saved.incrementAndGet() + ".dat");
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				if (o instanceof byte[]) {
					os.write((byte[]) o);
				} else {
					InputStream is = ((IStream) o).getInputStream();
					if (is != null)
						IOUtils.copy(is, os);
				}
			} finally {
				os.close();
			}
		} catch (IOException e) {
			return "(not saved: " + e.getMessage() + ")";
		}
		return file.getPath();
	}

	@Override
	public String toString() {
		return "callback:" + name;
	}
}
