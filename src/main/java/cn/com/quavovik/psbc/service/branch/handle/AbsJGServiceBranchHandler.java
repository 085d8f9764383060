/*
 * Base handler that fetches a notified XML file, checks its accounting date and extracts its body
 * rows into a result map. The map always holds ReturnCode, a Boolean, and ReturnDesc. On false
 * ReturnDesc is a failure message, and on true it is the List<String[]> of body rows, so callers
 * read ReturnCode before casting ReturnDesc.
 */
package cn.com.quavovik.psbc.service.branch.handle;

import cn.com.quavovik.psbc.service.branch.XmlReadAndWrite;
import cn.com.quavovik.psbc.service.zjqs.handle.AbsQSServiceHandler;
import cn.com.quavovik.psbc.util.ConstUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbsJGServiceBranchHandler extends Thread {

	protected static final Log log = LogFactory.getLog(AbsJGServiceBranchHandler.class);

	/**
	 * Steps run in order: name check, download with retries, parse, CLEARDATE check for flag JG or
	 * GY, body extraction. Any other flag skips the date check. Every exception, including a
	 * missing CLEARDATE whose trim fails, ends in the parse-error result.
	 */
	public Map<String, Object> DownLoadBranchOrGuiyuanXMLtoMap(String flag, String accdat,
			String filepath, String filename, String sndsyscod) {
		log.info("download branch or guiyuan xml file...");
		Map<String, Object> map = new HashMap<String, Object>();
		boolean isGet = false;
		if (!isPlainRelativeName(filename)) {
			log.info("invalid file name:" + filename);
			map.put("ReturnCode", false);
			map.put("ReturnDesc", "文件名不合法");
			return map;
		}
		try {
			isGet = new AbsQSServiceHandler().downloadFile(filepath, filename, sndsyscod);
			// One attempt plus up to four retries: i reaches 4 on the fifth call and the loop
			// breaks, so at most five downloads are tried.
			int i = 0;
			while (!isGet) {
				isGet = new AbsQSServiceHandler().downloadFile(filepath, filename, sndsyscod);
				i++;
				if (i > 3) {
					break;
				}
			}
			if (isGet) {
				XmlReadAndWrite xr = new XmlReadAndWrite(new File(filepath,
						filename));
				if (flag.equals("JG")) {
					log.info("flag:JG");
					String clrdate = xr.getHeadDataByAgrument(
							"EXT_PARAMETERS", "NAME", "CLEARDATE").trim();
					log.info("JG clrdat:" + clrdate);
					log.info("JG accdat:" + accdat);

					if (!ConstUtil.CheckAccdate(accdat, clrdate)) {
						log.info("check accdate...");
						map.put("ReturnCode", false);
						map.put("ReturnDesc", "机构文件中的会计日期和本地会计日期不符!");
						log.info("map.." + map);
						return map;
					}
				}
				if (flag.equals("GY")) {
					log.info("flag:GY");
					String clrdate = xr.getHeadDataByAgrument(
							"EXT_PARAMETERS", "NAME", "CLEARDATE").trim();
					log.info("GY clrdat:" + clrdate);
					log.info("GY accdat:" + accdat);
					if (!ConstUtil.CheckAccdate(accdat, clrdate)) {
						log.debug("check accdate...");
						map.put("ReturnCode", false);
						map.put("ReturnDesc", "柜员文件中的会计日期和本地会计日期不符!");
						return map;
					}
				}
				List<String[]> list = xr.getBodyDataByAgrument();
				log.info("list size:" + list.size());
				for (int x = 0; x < list.size(); x++) {
					log.info("list :" + list.get(x)[0]);
				}
				map.put("ReturnCode", true);
				map.put("ReturnDesc", list);
			} else {
				log.debug("机构增量同步文件下载失败");
				map.put("ReturnCode", false);
				map.put("ReturnDesc", "机构增量同步文件下载失败");
			}
		} catch (Exception e) {
			map.put("ReturnCode", false);
			map.put("ReturnDesc", "解析XML文件异常");
			log.error("解析XML文件异常:", e);
		}
		log.info("map:" + map);
		return map;
	}

	/**
	 * Accepts only relative names. Null, empty, absolute, slash- or backslash-led names and any
	 * name containing a colon are rejected, as is any path segment equal to .. after trimming. For
	 * example, sub/a.xml passes while sub/../a.xml and C:a.xml fail.
	 */
	private static boolean isPlainRelativeName(String filename) {
		if (filename == null || filename.length() == 0 || new File(filename).isAbsolute()
				|| filename.startsWith("/") || filename.startsWith("\\") || filename.indexOf(':') >= 0) {
			return false;
		}
		for (String part : filename.split("[/\\\\]")) {
			if ("..".equals(part.trim())) {
				return false;
			}
		}
		return true;
	}

}
