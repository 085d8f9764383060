/*
 * Turns settlement text files into nested maps. analyseSTFile treats the first line as the header,
 * the last non-empty line as the trailer and the lines between as content, each split on commas.
 * analyseACFile keeps the first line as a header text, joins each "P;" or "S;" line with up to six
 * following lines into one record, and reads "TOTALS;" or "CONTINUED;" lines as the trailer, all
 * split on semicolons. Every field map is keyed by field position as a string: "0", "1" and so on.
 * put and summary keep running per-key amount totals and add them up.
 */
package cn.com.quavovik.psbc.service.westernunion.handle;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;

public class WesternUnionCheckAccountHandler {

	static final Log logger = LogFactory.getLog(WesternUnionCheckAccountHandler.class);

	/** 
	* @Description 解析ST文件 
	 **/
	public static Map<String,Object> analyseSTFile(InputStream is){
		// Any exception is logged and swallowed, so callers get whatever this map holds by then;
		// an empty stream makes splitSTLine fail on the null first line and leaves the map empty.
		Map<String,Object> fileMap = new HashMap<String,Object>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String firstLine = br.readLine();
			Map<String, String> headMap = splitSTLine(firstLine);
			// Only an exactly empty first line yields null here, and that makes the whole method
			// return null rather than an empty map.
			if(headMap!=null){
				fileMap.put("STHeaderMap", headMap);
				List<Map<String,String>> contentMapList = new ArrayList<Map<String,String>>();
				String line = "";
				while((line = br.readLine()) != null){
					Map<String, String> lineMap = splitSTLine(line);
					if(lineMap!=null){
						contentMapList.add(lineMap);
					}
				}
				// the last line of the file is the trailer
				Map<String, String> footMap = contentMapList.get(contentMapList.size()-1);
				fileMap.put("STTrailerMap", footMap);
				contentMapList.remove(contentMapList.size() - 1);
				fileMap.put("STContentMapList", contentMapList);
			}else{
				return null;
			}
		} catch (Exception e) {
			logger.error(e);
		}finally{
			IOUtils.closeQuietly(br);
		}
		
		return fileMap;
	}
	
	/**
	 * Adds amount to the total stored under flag, or starts it; put(m, "A", 10) then put(m, "A",
	 * 5.5) leaves 15.5 under "A". The map is changed in place and returned for chaining.
	 */
	public static Map<String, Double> put(Map<String, Double> map,String flag,double amount){
		
		if(!map.containsKey(flag)){
			map.put(flag, amount);
		}else{
			double amt = map.get(flag);
			amt += amount;
			map.put(flag, amt);
		}
		
		return map;
	}
	
	/**
	 * Adds every value in the map; an empty map yields 0.0.
	 */
	public static double summary(Map<String, Double> map){
		
		double summary=0.00;
		
		for (String key : map.keySet()) {
			summary += map.get(key);
		}
		
		return summary;
	}
	
	/** 
	* @Description 解析AC文件 
	 **/
	public static Map<String,Object> analyseACFile(InputStream is){
		
		// As in analyseSTFile, exceptions are logged and the partly filled map is returned; a null
		// first line throws before ACHeader is stored, so the map comes back empty.
		Map<String,Object> fileMap = new HashMap<String,Object>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String firstLine = br.readLine();
			// Drops every "RE: ACTIVITY " occurrence so only the rest of the header text is kept.
			firstLine = firstLine.replaceAll("RE: ACTIVITY ", "");
			List<Map<String,String>> contentMapList = new ArrayList<Map<String,String>>();
			String line = "";
			while((line = br.readLine()) != null){
				if(line.startsWith("P;") || line.startsWith("S;")){
					// a record spans this line and the following six lines
					try{
						// Following lines are appended with no separator, so fields come only from
						// semicolons in the text; a stream that ends early leaves a shorter
						// record.
						for(int i=0;i < 6;i++){
							String next = br.readLine();
							if(next == null){
								break;
							}
							line+=next;
						}
					}catch(Exception se){
						break;
					}
					Map<String, String> lineMap = splitACLine(line);
					if(lineMap!=null){
						contentMapList.add(lineMap);
					}
					line = "";
				}else if(line.startsWith("TOTALS;") || line.startsWith("CONTINUED;")){
					Map<String, String> tailMap = splitACTailLine(line);
					fileMap.put("ACTrailerMap", tailMap);
				}else{
					// Any other line ends parsing, and every line after it is ignored.
					break;
				}
			}
			fileMap.put("ACHeader", firstLine);
			fileMap.put("ACContentMapList", contentMapList);
		} catch (Exception e) {
			logger.error(e);
		}finally{
			IOUtils.closeQuietly(br);
		}
		
		return fileMap;
	}
	
	/** 
	* @Description 解析AD文件 
	 **/
	public static Map<String,Object> analyseADFile(InputStream is){
		
		Map<String,Object> fileMap = new HashMap<String,Object>();
		
		 return fileMap;
	}
	
	/**
	* @Description 拆分ST文件内容行
	 **/
	private static Map<String, String> splitSTLine(String line) {
		// Splits on commas and strips every double quote; String.split drops trailing empty
		// fields, so "A","B", becomes {"0":"A","1":"B"}. A null line throws rather than returning
		// null.
		Map<String, String> lineMap = new LinkedHashMap<String,String>();
		if(!"".equals(line)){
			String[] fields = line.split("\\,");
			for (int i = 0; i < fields.length; i++) {
				lineMap.put(String.valueOf(i), fields[i].replaceAll("\\\"", ""));
			}
			return lineMap;
		}else{
			return null;
		}
	}
	
	/**
	* @Description 拆分AC文件内容行
	 **/
	private static Map<String, String> splitACLine(String line) {
		// Works like splitSTLine but on semicolons, so P;"X";12 becomes
		// {"0":"P","1":"X","2":"12"}.
		Map<String, String> lineMap = new LinkedHashMap<String,String>();
		if(!"".equals(line)){
			String[] fields = line.split("\\;");
			for (int i = 0; i < fields.length; i++) {
				lineMap.put(String.valueOf(i), fields[i].replaceAll("\\\"", ""));
			}
			return lineMap;
		}else{
			return null;
		}
	}
	
	/**
	* @Description 拆分AC文件尾部汇总行
	 **/
	private static Map<String, String> splitACTailLine(String line) {
		// Removes commas and surrounding spaces from each semicolon field instead of quotes, so
		// "TOTALS; 1,234.50 " becomes {"0":"TOTALS","1":"1234.50"}.
		Map<String, String> lineMap = new LinkedHashMap<String,String>();
		if(!"".equals(line)){
			String[] fields = line.split("\\;");
			for (int i = 0; i < fields.length; i++) {
				lineMap.put(String.valueOf(i), fields[i].replaceAll("\\,", "").trim());
			}
			return lineMap;
		}else{
			return null;
		}
	}
	
	/**
	 * Parses one AC file from a fixed local path and discards the result; analyseACFile closes the
	 * stream through its reader.
	 */
	public static void main(String[] args) {
		try {
			InputStream is=new FileInputStream("D:\\AC141024.AC");
			analyseACFile(is);
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
}
