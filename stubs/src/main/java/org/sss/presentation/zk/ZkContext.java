package org.sss.presentation.zk;

import org.sss.common.impl.AbstractLoginContext;
import org.sss.common.model.IModuleSession;

/** Stand-in of the host platform's context: the GUI, the login and the session of one user. */
public class ZkContext {
	private ZkNullImpl gui;
	private AbstractLoginContext auth;
	private IModuleSession session;

	public ZkNullImpl getGui() {
		return gui;
	}

	public void setGui(ZkNullImpl gui) {
		this.gui = gui;
	}

	public AbstractLoginContext getAuth() {
		return auth;
	}

	public void setAuth(AbstractLoginContext auth) {
		this.auth = auth;
		auth.setContext(this);
	}

	public IModuleSession getSession() {
		return session;
	}

	public void setSession(IModuleSession session) {
		this.session = session;
	}
}
