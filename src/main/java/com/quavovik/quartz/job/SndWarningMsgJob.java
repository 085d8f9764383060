/*
 * Quartz job that runs the statically assigned callback whenever it fires, or logs at debug level
 * if none is set.
 */
package com.quavovik.quartz.job;

import com.quavovik.quartz.QuartzJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.sss.common.model.ICallback;

public class SndWarningMsgJob  implements StatefulJob {
	static final Log log = LogFactory.getLog(QuartzJob.class);
	/**
	 * Being a public static field, any code can replace the callback between firings.
	 */
	public static ICallback callback=null;
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		if (callback == null) {
			log.debug("SndWarningMsgJob回调函数为空");
		} else {
			callback.invoke("");
		}
	}
}
