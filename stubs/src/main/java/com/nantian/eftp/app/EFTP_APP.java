package com.nantian.eftp.app;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

import standin.StandIn;

import com.nantian.eftp.ems.MsgPropertiesInfo;

/**
 * Stand-in for the EFTP file transfer client. The hub is the folder {@code StandIn.folder("eftp")}
 * with one folder per system code, holding the files that system has put; a person offers a file
 * from a system by copying it into that system's folder.
 * <ul>
 * <li>{@code eftp_open(server, user, password, systemId)}: a session of {@code systemId}, whose
 * handle (&gt; 0) the other calls take; -1 without a system id.</li>
 * <li>{@code eftp_put(h, file)}: copies the local file into the own system's folder.</li>
 * <li>{@code eftp_put(h, info)}: the same for the file the info names ({@code File_dir} +
 * {@code File_name}), and leaves a notice with the info's fields ({@code Name=value} lines) in
 * the folder {@code .notices} of the receiver {@code Recv_sys_code}.</li>
 * <li>{@code eftp_getNotice(h)}: the {@code File_name} of the oldest notice for the own system,
 * taken off; "" when there is none. {@code eftp_get(h, name, dir)} then copies that file from the
 * folder of the notice's {@code Send_sys_code} into {@code dir}.</li>
 * <li>{@code eftp_remote_get(h, systemFrom, name, dir)}: copies {@code systemFrom}'s file into
 * {@code dir}.</li>
 * <li>{@code eftp_close(h)} ends the session.</li>
 * </ul>
 * Every call answers 0 for success and -1 for failure (unknown handle, missing file) and is recorded
 * in the stand-in record {@code eftp}. Server, user and password are only recorded.
 */
public class EFTP_APP {
	private static final AtomicInteger handles = new AtomicInteger();
	private static final AtomicInteger counter = new AtomicInteger();

	/** Open sessions: handle to own system code. */
	private final Map<Integer, String> sessions = new HashMap<Integer, String>();
	/** File names of taken notices: name to sending system code. */
	private final Map<String, String> noticed = new HashMap<String, String>();

	public int eftp_open(String server, String userName, String passwd, String systemId) {
		if (systemId == null || !plain(systemId.trim())) {
			StandIn.record("eftp", "open " + server + " user " + userName + " failed: no system id");
			return -1;
		}
		int handle = handles.incrementAndGet();
		sessions.put(handle, systemId.trim());
		StandIn.record("eftp", "open " + server + " user " + userName + " system " + systemId.trim() + " handle " + handle);
		return handle;
	}

	public int eftp_put(int handle, String fullFileName) {
		String own = sessions.get(handle);
		if (own == null || fullFileName == null)
			return fail("put " + fullFileName + ": no session " + handle);
		return put(own, new File(fullFileName));
	}

	public int eftp_put(int handle, MsgPropertiesInfo info) {
		String own = sessions.get(handle);
		if (own == null)
			return fail("put with notice: no session " + handle);
		Map<String, String> fields = info.getFields();
		String name = fields.get("File_name");
		String receiver = fields.get("Recv_sys_code");
		if (name == null || receiver == null || !plain(receiver))
			return fail("put with notice " + fields + ": no file name or receiver");
		if (put(own, new File(fields.get("File_dir"), name)) != 0)
			return -1;
		StringBuilder notice = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet())
			notice.append(field.getKey()).append('=').append(field.getValue() == null ? "" : field.getValue()).append('\n');
		File notices = new File(systemFolder(receiver), ".notices");
		File file = new File(notices, new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "-"
				+ String.format("%06d", counter.incrementAndGet() % 1000000) + ".notice");
		try {
			FileUtils.writeStringToFile(file, notice.toString(), "UTF-8");
		} catch (IOException e) {
			return fail("notice " + file + ": " + e);
		}
		StandIn.record("eftp", "notice " + file.getName() + " for " + receiver + ": " + fields);
		return 0;
	}

	public String eftp_getNotice(int handle) {
		String own = sessions.get(handle);
		if (own == null) {
			fail("get notice: no session " + handle);
			return "";
		}
		File[] files = new File(systemFolder(own), ".notices").listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isFile() && file.getName().endsWith(".notice");
			}
		});
		if (files == null)
			return "";
		Arrays.sort(files);
		for (File file : files) {
			File taken = new File(file.getPath() + ".taken");
			// The rename is the claim: a session that loses the race moves on to the next notice.
			if (!file.renameTo(taken))
				continue;
			Map<String, String> fields = new LinkedHashMap<String, String>();
			try {
				for (String line : FileUtils.readLines(taken, "UTF-8")) {
					int eq = line.indexOf('=');
					if (eq > 0)
						fields.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			} catch (IOException e) {
				taken.renameTo(file);
				fail("get notice " + file + ": " + e);
				return "";
			}
			taken.delete();
			String name = fields.get("File_name");
			if (name == null)
				continue;
			noticed.put(name, fields.get("Send_sys_code"));
			StandIn.record("eftp", "notice " + file.getName() + " taken by " + own + ": " + fields);
			return name;
		}
		return "";
	}

	public int eftp_get(int handle, String fileName, String localPath) {
		if (!sessions.containsKey(handle))
			return fail("get " + fileName + ": no session " + handle);
		String sender = noticed.get(fileName);
		if (sender == null)
			return fail("get " + fileName + ": no notice taken for it");
		return copyOut(sender, fileName, localPath);
	}

	public int eftp_remote_get(int handle, String systemFrom, String fileName, String localPath) {
		if (!sessions.containsKey(handle))
			return fail("get " + fileName + " from " + systemFrom + ": no session " + handle);
		return copyOut(systemFrom, fileName, localPath);
	}

	public int eftp_close(int handle) {
		if (sessions.remove(handle) == null)
			return fail("close: no session " + handle);
		StandIn.record("eftp", "close handle " + handle);
		return 0;
	}

	private int put(String own, File source) {
		if (!source.isFile())
			return fail("put " + source + " by " + own + ": no such file");
		File target = new File(systemFolder(own), source.getName());
		try {
			FileUtils.copyFile(source, target);
		} catch (IOException e) {
			return fail("put " + source + " by " + own + ": " + e);
		}
		StandIn.record("eftp", "put " + source + " as " + own + "/" + target.getName());
		return 0;
	}

	private int copyOut(String system, String fileName, String localPath) {
		if (system == null || fileName == null || !plain(system) || !plain(fileName))
			return fail("get " + fileName + " from " + system + ": not a file name");
		File source = new File(systemFolder(system), fileName);
		if (!source.isFile())
			return fail("get " + system + "/" + fileName + ": no such file");
		File target = new File(localPath, fileName);
		try {
			FileUtils.copyFile(source, target);
		} catch (IOException e) {
			return fail("get " + system + "/" + fileName + ": " + e);
		}
		StandIn.record("eftp", "get " + system + "/" + fileName + " to " + target);
		return 0;
	}

	/** A name without folders, so that it stays inside the hub. */
	private static boolean plain(String name) {
		return name.length() > 0 && !name.equals("..") && new File(name).getName().equals(name);
	}

	private static File systemFolder(String system) {
		return new File(StandIn.folder("eftp"), system);
	}

	private static int fail(String text) {
		StandIn.record("eftp", text + " (answer -1)");
		return -1;
	}
}
