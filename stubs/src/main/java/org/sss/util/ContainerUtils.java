package org.sss.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.IStream;

/** Stand-in of the host platform's helper class: the helpers the project calls. */
public class ContainerUtils {

	/** null, an empty text, collection, map, array or stream. */
	public static boolean isEmpty(Object o) {
		if (o == null)
			return true;
		if (o instanceof CharSequence)
			return ((CharSequence) o).length() == 0;
		if (o instanceof Collection)
			return ((Collection<?>) o).isEmpty();
		if (o instanceof Map)
			return ((Map<?, ?>) o).isEmpty();
		if (o instanceof IStream)
			return ((IStream) o).isEmpty();
		if (o.getClass().isArray())
			return Array.getLength(o) == 0;
		return false;
	}

	public static String catPath(String path, String name) {
		if (isEmpty(path))
			return name;
		if (path.endsWith("/") || path.endsWith("\\"))
			return path + name;
		return path + File.separator + name;
	}

	public static boolean fileExists(String fileName) {
		return fileName != null && new File(fileName).exists();
	}

	public static String fileBaseName(String fileName) {
		return FilenameUtils.getBaseName(fileName);
	}

	public static String fileExtension(String fileName) {
		return FilenameUtils.getExtension(fileName);
	}

	public static int parseInt(Object o) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		return Integer.parseInt(String.valueOf(o).trim());
	}

	/** Writes the stream's input into the file, making its folder. */
	public static void streamSave(IStream stream, String fileName) throws IOException {
		File file = new File(fileName);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		InputStream is = stream.getInputStream();
		OutputStream os = new FileOutputStream(file);
		try {
			IOUtils.copy(is, os);
		} finally {
			os.close();
		}
	}
}
