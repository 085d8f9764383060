package org.sss.common.impl;

import java.sql.Connection;
import java.util.Map;

import org.sss.common.model.IMenuItem;

/** Stand-in of the host platform's login context of a task's user: already logged in. */
public class DefaultLoginContext extends AbstractLoginContext {
	private final IMenuItem menu = new MenuItemImpl();

	public DefaultLoginContext(String userName) {
		_userName = userName;
		flag = true;
		authed = true;
	}

	public boolean login(Connection conn, Map parameterMap) {
		return true;
	}

	public boolean auth(Connection conn, Map parameterMap) {
		return true;
	}

	public IMenuItem getMenu() {
		return menu;
	}

	public Object getValue(String key) {
		return null;
	}
}
