/*
 * Reads and writes .properties resources that are found through the current thread's context class
 * loader. getProperty and setProperty load the file again on every call, while getCacheProperty
 * keeps each successfully loaded file in a shared map for as long as the class is loaded, so
 * values written later by setProperty do not reach it. setProperty writes to the path of the
 * resource URL, so that resource must be a file on disk.
 */
package cn.com.quavovik.psbc.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

/**
 * 属性工具类<br>
 */
public class PropertyUtil {

	/**
	 * 取属性文件
	 * @param propertyFile
	 * @param propertyName
	 * @return
	 */
	public static String getProperty(String propertyFile,String propertyName){
		String propertyValue = ""; 
		InputStream is = null;
		try {
			Properties propertie = new Properties();   
			is = Thread.currentThread().getContextClassLoader().getResourceAsStream(propertyFile);
			// A missing resource gives a null stream, load then throws, and the catch turns that
			// into ""; a present file without the key gives null instead.
			propertie.load(is);   
			propertyValue = propertie.getProperty(propertyName);   
		}catch ( Exception e ) {   
			propertyValue = "";  
		}finally{
			IOUtils.closeQuietly(is); 
		}
		return propertyValue;
	}

	/**
	 * 每个属性文件只从类路径读取一次
	 */
	private static final Map<String, Properties> cache = new ConcurrentHashMap<String, Properties>();

	/**
	 * 取属性文件(缓存)，值去掉首尾空白；文件不存在返回""，属性不存在返回null
	 * @param propertyFile
	 * @param propertyName
	 * @return
	 */
	public static String getCacheProperty(String propertyFile,String propertyName){
		Properties propertie = cache.get(propertyFile);
		if (propertie == null) {
			InputStream is = null;
			try {
				propertie = new Properties();
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream(propertyFile);
				propertie.load(is);
				// Only a successful load is cached, so a missing file is tried again on the next
				// call and returns "" each time.
				cache.put(propertyFile, propertie);
			}catch ( Exception e ) {
				return "";
			}finally{
				IOUtils.closeQuietly(is);
			}
		}
		String propertyValue = propertie.getProperty(propertyName);
		// e.g. a stored value "abc " is returned as "abc".
		return propertyValue == null ? null : propertyValue.trim();
	}

	/**
	 * 修改属性值，添加属性值，需要对整个文件加锁
	 * @param propertyFile
	 * @param propertyName
	 * @param propertyValue
	 * @return
	 */
	public static synchronized boolean setProperty(String propertyFile,String propertyName,String propertyValue){
		boolean sav = false;
		InputStream is = null;
		OutputStream os = null;
		try {   
			Properties propertie = new Properties();   
			is = Thread.currentThread().getContextClassLoader().getResourceAsStream(propertyFile);
			propertie.load(is);   
			propertie.setProperty(propertyName, propertyValue);
			// URL.getPath keeps percent-encoding, so a space in the folder name appears as %20 in
			// this path.
			String path = Thread.currentThread().getContextClassLoader().getResource(propertyFile).getPath(); 
			os = new FileOutputStream(new File(path));   
			// store rewrites the whole file, so key order and earlier comments are lost and a
			// blank comment line plus a timestamp comment are written at the top.
			propertie.store(os, "");   
			os.flush();   
			sav = true;
		}catch ( Exception e ) {   
			e.printStackTrace();
			sav = false;
		}finally{   
			IOUtils.closeQuietly(is); 
			IOUtils.closeQuietly(os); 
		}   
		return sav;
	}
}
