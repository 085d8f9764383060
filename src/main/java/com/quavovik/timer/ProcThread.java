/*
 * Runs one callback invocation with an empty argument array and logs any exception instead of
 * letting it escape. It is used as a Runnable task by the pools.
 */
package com.quavovik.timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;

public class ProcThread extends Thread {
	final static Log logger = LogFactory.getLog(ProcThread.class);
	ICallback callback = null;
	String jobName = "";

	public ProcThread(String jobName, ICallback callback) {
		this.jobName = jobName;
		this.callback = callback;
	}

	public void run() {
		try {
			logger.debug("ProcThread run:" + this.jobName);
			// With a null callback the task does nothing.
			if (this.callback != null) {
				callback.invoke(new Object[0]);
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

}
