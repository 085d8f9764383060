package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Settings and records shared by the stand-ins in stubs/ (host platform and outside systems).
 * The settings come from the file named by the system property {@code standin.settings}, else
 * from {@code standin.properties} on the classpath; the host program and tests may set more.
 * Folders of the stand-ins lie under {@code work.dir} (default {@code work}); each record is a
 * line appended to {@code <work.dir>/records/<name>.log}, where a person can read it.
 */
public class StandIn {
	private static Properties settings;

	public static synchronized Properties settings() {
		if (settings == null) {
			settings = new Properties();
			try {
				String file = System.getProperty("standin.settings");
				InputStream is = file != null ? new FileInputStream(file)
						: StandIn.class.getClassLoader().getResourceAsStream("standin.properties");
				if (is != null) {
					try {
						settings.load(new java.io.InputStreamReader(is, "UTF-8"));
					} finally {
						is.close();
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("stand-in settings: " + e.getMessage(), e);
			}
		}
		return settings;
	}

	public static String get(String key) {
		return settings().getProperty(key);
	}

	public static String get(String key, String defaultValue) {
		return settings().getProperty(key, defaultValue);
	}

	public static void set(String key, String value) {
		if (value == null)
			settings().remove(key);
		else
			settings().setProperty(key, value);
	}

	/** A folder under the work folder, made when missing. */
	public static File folder(String name) {
		File dir = new File(get("work.dir", System.getProperty("work.dir", "work")), name);
		dir.mkdirs();
		return dir;
	}

	/** Appends one timestamped line to the record file of that name. */
	public static synchronized void record(String name, String text) {
		File file = new File(folder("records"), name + ".log");
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			try {
				w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + text + "\n");
			} finally {
				w.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("stand-in record: " + e.getMessage(), e);
		}
	}
}
