/*
 * Submits the callback to a pool of five threads every interval milliseconds, regardless of clock
 * time, until the loop is broken by an interruption or another error. The pool is then shut down.
 */
package com.quavovik.timer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;

public class PeriodThread extends Thread {
	final static Log logger = LogFactory.getLog(PeriodThread.class);
	String jobName = "";
	ICallback callback = null;
	long interval = 1000;
	ExecutorService executorService;
	int POOL_SIZE = 5;

	public PeriodThread(String jobName, ICallback callback, long interval) {
		this.jobName = jobName;
		this.callback = callback;
		this.interval = interval;
		executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	@Override
	public void run() {
		try {
			logger.debug("PeriodThread run");
			while (true) {
				// Submission does not wait for earlier runs, so a callback slower than the
				// interval overlaps itself, with up to five runs at once and the rest queued.
				executorService.execute(new ProcThread(jobName, callback));
				Thread.sleep(this.interval);
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			executorService.shutdown();
		}

	}

}
