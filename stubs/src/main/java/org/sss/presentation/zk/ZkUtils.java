package org.sss.presentation.zk;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.sss.common.model.IModuleSession;

/** Stand-in of the host platform's globals: session factory, default user, code tables. */
public class ZkUtils {

	public static class SessionFactory {
		public Object newInstance(final ZkContext ctx) {
			return new IModuleSession() {
				public String getUserName() {
					return ctx.getAuth() == null ? null : ctx.getAuth().getUserName();
				}
			};
		}
	}

	/** Code tables: table name, then code, then label. */
	public static class CodeTable {
		public final Map<String, Map<String, String>> tables = new HashMap<String, Map<String, String>>();

		public String getCodetableLabel(Locale locale, String table, String code) {
			Map<String, String> labels = tables.get(table);
			return labels == null ? null : labels.get(code);
		}
	}

	public static SessionFactory factory = new SessionFactory();
	public static String userName = "system";
	public static CodeTable tbl = new CodeTable();
	private static ThreadGroup threadGroup = new ThreadGroup("services");
}
