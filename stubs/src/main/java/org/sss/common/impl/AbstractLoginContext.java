package org.sss.common.impl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sss.common.model.IMenuItem;
import org.sss.exception.ContainerException;
import org.sss.presentation.zk.ZkContext;

/** Stand-in of the host platform's login context: the state a login fills in. */
public abstract class AbstractLoginContext {
	protected ZkContext ctx;
	protected String errorText = "";
	protected boolean flag;
	protected boolean authed;
	protected String _userName;
	protected String _customNumber;
	protected final List<IMenuItem> header = new ArrayList<IMenuItem>();
	protected final Map<String, String> trans = new HashMap<String, String>();

	public void setContext(ZkContext ctx) {
		this.ctx = ctx;
	}

	public abstract boolean login(Connection conn, Map parameterMap) throws ContainerException;

	public abstract boolean auth(Connection conn, Map parameterMap);

	public abstract IMenuItem getMenu();

	public abstract Object getValue(String key);

	public String getErrorText() {
		return errorText;
	}

	public String getUserName() {
		return _userName;
	}

	public String getCustomNumber() {
		return _customNumber;
	}

	public List<IMenuItem> getHeader() {
		return header;
	}

	public Map<String, String> getTrans() {
		return trans;
	}
}
