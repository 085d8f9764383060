package cn.com.quavovik.psbc.service;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.IStream;

import cn.com.quavovik.psbc.util.PropertyUtil;
import standin.StandIn;

/**
 * Test support for the SWIFT, MQ, counter and EFTP channels: what the stand-ins recorded under the
 * work folder (Tuxedo calls, MQ queues), the file-server folder, a stream's text and a bounded wait.
 */
public class ChannelRecords {

	/** The lines of the stand-in record of that name (none when it was never written). */
	public static List<String> lines(String name) throws IOException {
		File file = new File(StandIn.folder("records"), name + ".log");
		return file.exists() ? FileUtils.readLines(file, "UTF-8") : new ArrayList<String>();
	}

	/** The tpcall request the Tuxedo stand-in recorded for the request with that SEQNO, or null. */
	public static String tuxedoRequest(String seqno) throws IOException {
		for (String line : lines("tuxedo"))
			if (line.contains(" request ") && line.contains("SEQNO[0]=\"" + seqno + "\""))
				return line;
		return null;
	}

	/** The bodies of the committed messages of a queue of the MQ stand-in, oldest first. */
	public static List<String> queue(String manager, String queue) throws IOException {
		File[] files = new File(StandIn.folder("mq"), manager + File.separator + queue).listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isFile() && !file.getName().startsWith(".");
			}
		});
		List<String> bodies = new ArrayList<String>();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files)
				bodies.add(FileUtils.readFileToString(file, "UTF-8"));
		}
		return bodies;
	}

	/** Drops a message into a queue of the MQ stand-in, as a peer puts one. */
	public static void put(String manager, String queue, String name, String body) throws IOException {
		FileUtils.writeStringToFile(new File(StandIn.folder("mq"), manager + File.separator + queue + File.separator + name), body, "UTF-8");
	}

	/** Points services.properties' fileServerPath at the path (null removes it); answers the old value. */
	@SuppressWarnings("unchecked")
	public static String fileServerPath(String path) throws Exception {
		PropertyUtil.getCacheProperty("services.properties", "fileServerPath");
		Field f = PropertyUtil.class.getDeclaredField("cache");
		f.setAccessible(true);
		Map<String, Properties> cache = (Map<String, Properties>) f.get(null);
		Properties settings = cache.get("services.properties");
		if (settings == null) {
			settings = new Properties();
			cache.put("services.properties", settings);
		}
		String old = settings.getProperty("fileServerPath");
		if (path == null)
			settings.remove("fileServerPath");
		else
			settings.setProperty("fileServerPath", path);
		return old;
	}

	/** Where the file server (folder) keeps a local path. */
	public static File onFileServer(File root, File local) {
		return new File(root, local.getAbsoluteFile().toPath().normalize().toString());
	}

	/** The text of a stream handed to a callback (read while the callback runs). */
	public static String text(Object stream) {
		try {
			InputStream in = ((IStream) stream).getInputStream();
			return IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to 10 seconds until the condition holds. */
	public static void await(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting: " + what);
			Thread.sleep(20);
		}
	}
}
