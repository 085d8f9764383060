/*
 * Reads a whole text file into a string, returning null for a blank name, a missing path, a
 * directory or a read error.
 */
package com.quavovik.document;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;

public class DocumentUtil {
	static final Log log = LogFactory.getLog(DocumentUtil.class);

	/**
	 * 读取Txt文件
	 * @param filename 文件名
	 * @return 文件内容，读取失败时返回null
	 */
	public static String loadTxt(String filename) {
		if (filename == null || filename.trim().length() == 0) {
			return null;
		}
		
		File file = new File(filename);
		if (file.exists() == true && file.isFile() == true) {
			try {
				// This overload without a charset decodes with the platform default encoding.
				String s = FileUtils.readFileToString(file);
				return s;
			} catch (IOException e) {
				e.printStackTrace();
				log.error(new StringBuilder("读取文件").append(filename).append("错误").toString());
			}
		}
		
		return null;
	}

}
