package cn.com.quavovik.psbc.client.imp;

import cn.com.quavovik.psbc.client.cacheutil.CacheMgr;
import cn.com.quavovik.psbc.util.PropertyUtil;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;

/**
 * File-server client. The file server is the folder named by services.properties
 * {@code fileServerPath}; a file keeps its local absolute path under that folder, so a path
 * uploaded from this machine is found again under the same name. A failed copy, delete, move,
 * mkdir or upload is queued in CacheMgr for FileQuarter to replay.
 */
public class FileImp {

	private static final Log log = LogFactory.getLog(FileImp.class);

	private static final String DEFAULT_FILE_SERVER_PATH = "work/fileserver";

	private static Gson gson = new Gson();

	public FileImp() {
	}

	/** The place of a path on the file server. */
	private static File serverFile(String path) {
		String root = PropertyUtil.getCacheProperty("services.properties", "fileServerPath");
		if (root == null || root.length() == 0) {
			root = DEFAULT_FILE_SERVER_PATH;
		}
		return new File(root, new File(path).getAbsoluteFile().toPath().normalize().toString());
	}

	/** Queues a failed operation unless the same one already waits. */
	private static void queue(String operation, String... nameValues) {
		Map<String, String> args = new LinkedHashMap<String, String>();
		for (int i = 0; i < nameValues.length; i += 2) {
			args.put(nameValues[i], nameValues[i + 1]);
		}
		String jsonStr = gson.toJson(args);
		Map<String, List<String>> cacheMap = CacheMgr.getCacheMap();
		synchronized (cacheMap) {
			List<String> list = cacheMap.get(operation);
			if (list == null) {
				list = new CopyOnWriteArrayList<String>();
				cacheMap.put(operation, list);
			}
			if (!list.contains(jsonStr)) {
				list.add(jsonStr);
				log.info("file server " + operation + " queued: " + jsonStr);
			}
		}
	}

	/** Copies the local file to the file server. */
	public static boolean fsUpload(String fileName) {
		try {
			FileUtils.copyFile(new File(fileName), serverFile(fileName));
			return true;
		} catch (Exception e) {
			log.error("fsUpload " + fileName + " failed: " + e);
			queue("upload", "fileName", fileName);
			return false;
		}
	}

	/** The file's content on the file server, null when it is not there. */
	public static byte[] fsDownload(String fileName) {
		try {
			File file = serverFile(fileName);
			if (!file.isFile()) {
				return null;
			}
			return FileUtils.readFileToByteArray(file);
		} catch (Exception e) {
			log.error("fsDownload " + fileName + " failed: " + e);
			return null;
		}
	}

	public static boolean fsExists(String fileName) {
		return serverFile(fileName).exists();
	}

	/** Moves a file on the file server, as a local move of the same paths. */
	public static boolean fsMove(String srcFilePath, String tgtFilePath) {
		try {
			File src = serverFile(srcFilePath);
			File tgt = serverFile(tgtFilePath);
			if (!src.isFile()) {
				throw new FileNotFoundException(src.getPath());
			}
			FileUtils.deleteQuietly(tgt);
			FileUtils.moveFile(src, tgt);
			return true;
		} catch (Exception e) {
			log.error("fsMove " + srcFilePath + " to " + tgtFilePath + " failed: " + e);
			queue("move", "srcFilePath", srcFilePath, "tgtFilePath", tgtFilePath);
			return false;
		}
	}

	/** Copies a file on the file server. */
	public static boolean fsCopy(String srcFileName, String tgtFileName) {
		try {
			FileUtils.copyFile(serverFile(srcFileName), serverFile(tgtFileName));
			return true;
		} catch (Exception e) {
			log.error("fsCopy " + srcFileName + " to " + tgtFileName + " failed: " + e);
			queue("copy", "srcFileName", srcFileName, "tgtFileName", tgtFileName);
			return false;
		}
	}

	/** Deletes a file on the file server; true when it is no longer there. */
	public static boolean fsDelete(String fileName) {
		File file = serverFile(fileName);
		if (file.delete() || !file.exists()) {
			return true;
		}
		log.error("fsDelete " + fileName + " failed");
		queue("delete", "fileName", fileName);
		return false;
	}

	/** Makes the folder on the file server; true when it is there. */
	public static boolean fsMkdirs(String filePath) {
		File dir = serverFile(filePath);
		if (dir.mkdirs() || dir.isDirectory()) {
			return true;
		}
		log.error("fsMkdirs " + filePath + " failed");
		queue("mkdir", "filePath", filePath);
		return false;
	}
}
