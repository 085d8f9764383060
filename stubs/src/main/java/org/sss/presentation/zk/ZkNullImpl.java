package org.sss.presentation.zk;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Stand-in of the host platform's GUI without a screen: it only answers texts of a bundle. */
public class ZkNullImpl {
	private final ZkContext ctx;

	public ZkNullImpl(ZkContext ctx) {
		this.ctx = ctx;
	}

	public ZkContext getContext() {
		return ctx;
	}

	/** The text of the key in the classpath bundle, or the key when there is none. */
	public String getI18nValue(String bundle, String key) {
		if (key == null)
			return null;
		try {
			return ResourceBundle.getBundle(bundle).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
