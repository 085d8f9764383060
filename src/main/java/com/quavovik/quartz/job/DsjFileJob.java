/*
 * Quartz job whose every firing calls one static callback with an empty string, or only logs when
 * that callback is still null.
 */
package com.quavovik.quartz.job;

import com.quavovik.quartz.QuartzJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.sss.common.model.ICallback;

public class DsjFileJob implements StatefulJob {

	static final Log log = LogFactory.getLog(QuartzJob.class);
	/**
	 * Static, so a single assignment affects all instances; execute reads it afresh at each
	 * firing.
	 */
	public static ICallback callback=null;
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		if (callback == null) {
			log.debug("DsjFileJob回调函数为空");
		} else {
			callback.invoke("");
		}
	}

}
