/*
 * Base Thread for the services that holds the state and callback given to subclasses; log uses
 * getClass(), so its entries carry the concrete subclass name.
 */
package cn.com.quavovik.psbc.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public abstract class AbstractService extends Thread {
	public final int MAX_MESSAGE_PROCESS = 100;
	protected Log log = LogFactory.getLog(getClass());

	protected IState state;
	protected ICallback callback;



	public AbstractService() {
	}

	public AbstractService(IState state, ICallback callback) {
		this();
		this.state = state;
		this.callback = callback;
	}
}
