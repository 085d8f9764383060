/*
 * Quartz job whose execute passes control to the static callback each time it fires, logging at
 * debug level when the callback is null.
 */
package com.quavovik.quartz.job;

import com.quavovik.quartz.QuartzJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.sss.common.model.ICallback;

public class ProcessRiaAckMessageJob  implements StatefulJob {

	static final Log log = LogFactory.getLog(QuartzJob.class);
	/**
	 * Being static, it survives the new job instance Quartz creates for each firing.
	 */
	public static ICallback callback=null;
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		if (callback == null) {
			log.debug("ProcessRiaAckMessageJob回调函数为空");
		} else {
			callback.invoke("");
		}
	}
}
