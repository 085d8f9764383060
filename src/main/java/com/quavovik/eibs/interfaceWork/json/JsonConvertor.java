/*
 * Converts JSON message bytes to a Map and back with Gson, decoding and encoding text in the
 * platform default charset.
 */
package com.quavovik.eibs.interfaceWork.json;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;

/**
 * JSON报文与Map互转(平台默认字符集)
 */
public class JsonConvertor {

	/**
	 * 报文字节转换为Map，数字为Double；空报文返回空Map
	 * @param bytes
	 * @param clazz
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Map> T byteToMap(byte[] bytes, Class<? extends Map> clazz) {
		Map map = null;
		if (bytes != null && bytes.length > 0) {
			map = new Gson().fromJson(new String(bytes), clazz);
		}
		// Gson answers null for blank text or the literal null, so this fallback gives an empty
		// map in those cases as well as for null or zero-length bytes.
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		return (T) map;
	}

	/**
	 * Map转换为报文字节
	 * @param map
	 * @return
	 */
	public static byte[] mapToByte(Map map) {
		return mapToString(map).getBytes();
	}

	/**
	 * Map转换为JSON字符串
	 * @param map
	 * @return
	 */
	public static String mapToString(Map map) {
		return new Gson().toJson(map, Map.class);
	}
}
