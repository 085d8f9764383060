/*
 * Trims its argument after a cast to String; a null or non-String argument throws.
 */
package com.quavovik.eibs.interfaceWork.util;

/**
 * 公共工具类
 */
public class CommonUtil {

	public static String StringToTrim(Object obj) {
		return ((String)obj).trim();
	}
}
