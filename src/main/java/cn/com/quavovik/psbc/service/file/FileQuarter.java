/*
 * Retries queued file-system operations held in the CacheMgr cache. Each key names an operation
 * (copy, delete, move, mkdir, upload) and maps to a list of JSON strings with its arguments. Each
 * entry is parsed and handed to the matching FileImp call, and it is removed from its list only
 * when that call returns true, so failed entries stay for the next run. Keys other than these five
 * are skipped, and the parsed map and result sit in static fields shared by every call.
 */
package cn.com.quavovik.psbc.service.file;

import cn.com.quavovik.psbc.client.cacheutil.CacheMgr;
import cn.com.quavovik.psbc.client.imp.FileImp;

import com.google.gson.Gson;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sss.common.model.IState;

public class FileQuarter {

	protected static final Log log = LogFactory.getLog(FileQuarter.class);
	private static Gson gson = new Gson();
	private static Map<String, String> map = null;
	private static boolean flag = false;

	public static void dealFileQuarter(IState Istate) {

		log.info("\u6587\u4ef6\u5b9a\u65f6\u670d\u52a1\u542f\u52a8.........................");

		Map<String, List<String>> cacheMap = CacheMgr.getCacheMap();

		Set<String> set = cacheMap.keySet();
		Iterator<String> iterater = set.iterator();

		while (iterater.hasNext()) {
			String keyName = iterater.next();
			log.info("key is:" + keyName);
			List<String> list = cacheMap.get(keyName);
			if (list.size() == 0)
				continue;
			// Walking the list from the end means that removing the current entry does not shift
			// the entries still to be visited.
			for (int i = list.size() - 1; i >= 0; i--) {
				String jsonStr = list.get(i);
				if ("copy".equals(keyName)) {
					map = gson.fromJson(jsonStr, Map.class);
					String srcFileName = map.get("srcFileName");
					String tgtFileName = map.get("tgtFileName");
					flag = FileImp.fsCopy(srcFileName, tgtFileName);
					if (flag) {
						list.remove(jsonStr);
					}
				} else if ("delete".equals(keyName)) {
					map = gson.fromJson(jsonStr, Map.class);
					String fileName = map.get("fileName");
					flag = FileImp.fsDelete(fileName);
					if (flag) {
						list.remove(jsonStr);
					}
				} else if ("move".equals(keyName)) {
					map = gson.fromJson(jsonStr, Map.class);
					// Move entries use srcFilePath and tgtFilePath, unlike copy entries, which use
					// srcFileName and tgtFileName.
					String srcFileName = map.get("srcFilePath");
					String tgtFileName = map.get("tgtFilePath");
					flag = FileImp.fsMove(srcFileName, tgtFileName);
					if (flag) {
						list.remove(jsonStr);
					}
				} else if ("mkdir".equals(keyName)) {
					map = gson.fromJson(jsonStr, Map.class);
					String filePath = map.get("filePath");
					flag = FileImp.fsMkdirs(filePath);
					if (flag) {
						list.remove(jsonStr);
					}
				} else if ("upload".equals(keyName)) {
					map = gson.fromJson(jsonStr, Map.class);
					String fileName = map.get("fileName");
					flag = FileImp.fsUpload(fileName);
					if (flag) {
						list.remove(jsonStr);
					}
				}
			}
		}
	}
}
