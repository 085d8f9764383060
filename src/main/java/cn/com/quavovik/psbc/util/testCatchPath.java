/*
 * Manual check that prints a path joined by getFullPath next to File, ContainerUtils.catPath and
 * plain String.concat for the same inputs.
 */
package cn.com.quavovik.psbc.util;

import java.io.File;

import org.sss.util.ContainerUtils;

public class testCatchPath {

	public static void main(String[] args) {
		testCatchPath cat = new testCatchPath();
		String filePath = "d:\\test";
		String fileName = "aa.txt";
		File file = new File(filePath,fileName);
		
		System.out.println(file.getName());
		System.out.println("文件路径："+file.getPath()+",fullpath:"+file.getAbsolutePath());
		System.out.println(cat.getFullPath(filePath,fileName));
		
		System.out.println(ContainerUtils.catPath(filePath,fileName));
		// concat adds no separator, giving "d:\testaa.txt".
		System.out.println(filePath.concat(fileName));
	}
	
	/**
	 * Returns null if either part is empty; otherwise appends "/" unless path already ends in "/"
	 * or "\", e.g. "d:\test" and "aa.txt" give "d:\test/aa.txt".
	 */
	public String getFullPath(String path, String fileName) {
		String fullpath = null;
		if (ContainerUtils.isEmpty(path) || ContainerUtils.isEmpty(fileName)){
			return null;
		} else {		
			if (path.endsWith("/") || path.endsWith("\\"))
				fullpath = path + fileName;
			else
				fullpath = path + "/" + fileName;
		}
		return fullpath;
	}

}
