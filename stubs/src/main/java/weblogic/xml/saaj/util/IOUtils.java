package weblogic.xml.saaj.util;

import java.io.IOException;
import java.io.OutputStream;

/** Stand-in of the WebLogic SAAJ I/O helper: the one member the project calls. */
public class IOUtils {

	/** Closes the stream, ignoring null and any error. */
	public static void closeQuietly(OutputStream out) {
		if (out == null)
			return;
		try {
			out.close();
		} catch (IOException e) {
			// closing quietly
		}
	}
}
