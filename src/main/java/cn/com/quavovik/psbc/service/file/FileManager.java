/*
 * Lists the names of the entries directly under a directory, files and subdirectories alike; a
 * missing directory or any exception yields an empty list, never null.
 */
package cn.com.quavovik.psbc.service.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileManager {

	static final Log log = LogFactory.getLog(FileManager.class);

	public static List<String> getFileFromPath(String path) {
		List<String> fileNameList = new ArrayList<String>();
		try {
			File scanDir = new File(path);
			if (scanDir.exists()) {
				File[] files = scanDir.listFiles();
				for (File f : files) {
					fileNameList.add(f.getName());
				}
				return fileNameList;
			} else {
				log.debug("\u626b\u63cf\u76ee\u5f55\u4e0d\u5b58\u5728.");
			}
		} catch (Exception e) {
			log.error(e);
		}
		return fileNameList;
	}
}
