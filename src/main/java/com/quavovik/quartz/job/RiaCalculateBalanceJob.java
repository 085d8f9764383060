/*
 * Quartz job that forwards every execution to its static callback, writing a debug log instead
 * when the callback is null.
 */
package com.quavovik.quartz.job;

import com.quavovik.quartz.QuartzJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.sss.common.model.ICallback;

public class RiaCalculateBalanceJob  implements StatefulJob {
	static final Log log = LogFactory.getLog(QuartzJob.class);
	public static ICallback callback=null;
	/**
	 * The JobExecutionContext is not used, so nothing from the job's data map reaches the
	 * callback.
	 */
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		if (callback == null) {
			log.debug("RiaCalculateBalanceJob回调函数为空");
		} else {
			callback.invoke("");
		}
	}
}
