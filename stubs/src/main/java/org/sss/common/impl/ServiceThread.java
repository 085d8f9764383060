package org.sss.common.impl;

import java.util.ArrayList;
import java.util.List;

import org.sss.common.model.IModuleSession;
import org.sss.common.model.IState;
import org.sss.presentation.zk.ZkContext;

/**
 * Stand-in of the host platform's task thread, which is also the {@link IState} its task gets:
 * it runs the task through {@link #runner}, {@link #getContinued()} is true until
 * {@link #resetContinued()}, which runs every registered stop callback.
 */
public class ServiceThread extends Thread implements IState {

	/** What a task thread runs; the host program sets it. */
	public interface Runner {
		void run(ServiceThread thread) throws Exception;
	}

	public static volatile Runner runner;

	private final ZkContext ctx;
	private final IModuleSession session;
	private final long timeout;
	private final long millis;
	private volatile boolean continued = true;
	private final List<IStopCallback> stopCallbacks = new ArrayList<IStopCallback>();

	public ServiceThread(ThreadGroup group, ZkContext ctx, IModuleSession session, String name,
			long timeout, long millis) {
		super(group == null ? Thread.currentThread().getThreadGroup() : group, name);
		this.ctx = ctx;
		this.session = session;
		this.timeout = timeout;
		this.millis = millis;
		setDaemon(true);
	}

	public ZkContext getContext() {
		return ctx;
	}

	public IModuleSession getSession() {
		return session;
	}

	public long getTimeout() {
		return timeout;
	}

	@Override
	public void run() {
		try {
			if (runner != null)
				runner.run(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public boolean getContinued() {
		return continued;
	}

	public void resetContinued() {
		continued = false;
		List<IStopCallback> callbacks;
		synchronized (stopCallbacks) {
			callbacks = new ArrayList<IStopCallback>(stopCallbacks);
			stopCallbacks.clear();
		}
		for (IStopCallback callback : callbacks) {
			try {
				callback.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void sleep() {
		try {
			Thread.sleep(millis > 0 ? millis : 1);
		} catch (InterruptedException e) {
			// a stop interrupts the wait
		}
	}

	public void setStopCallback(IStopCallback callback) {
		synchronized (stopCallbacks) {
			stopCallbacks.add(callback);
		}
	}
}
