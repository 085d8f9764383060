package weblogic.wsee.util;

/** Stand-in of the WebLogic web-services string helper: the one member the project calls. */
public class StringUtil {

	/** True for null or the empty text. */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
