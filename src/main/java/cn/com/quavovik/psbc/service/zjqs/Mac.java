package cn.com.quavovik.psbc.service.zjqs;

/**
 * MAC input block: the fields in the given order, joined by single spaces, a null field taken
 * as empty; the bytes of that text in the platform charset, as the callers send the MAC itself.
 */
public class Mac {

	public static byte[] GenMacStr(String[] fields) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			if (fields[i] != null) {
				sb.append(fields[i]);
			}
		}
		return sb.toString().getBytes();
	}
}
