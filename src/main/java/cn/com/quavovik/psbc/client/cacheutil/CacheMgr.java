package cn.com.quavovik.psbc.client.cacheutil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Queue of file-server operations that failed and wait to be replayed: key = operation
 * (copy, delete, move, mkdir, upload), value = the operation's arguments as JSON texts.
 * Kept in memory; FileImp adds, FileQuarter replays and removes.
 */
public class CacheMgr {

	private static final Map<String, List<String>> cacheMap = new ConcurrentHashMap<String, List<String>>();

	public static Map<String, List<String>> getCacheMap() {
		return cacheMap;
	}
}
