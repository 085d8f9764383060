/*
 * Quartz job that runs the assigned static callback each time its trigger fires, and otherwise
 * just logs that the callback is empty.
 */
package com.quavovik.quartz.job;

import com.quavovik.quartz.QuartzJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.sss.common.model.ICallback;

public class MasterCardCheckFileJob implements StatefulJob {

	/**
	 * Logs under the QuartzJob category rather than under this class.
	 */
	static final Log log = LogFactory.getLog(QuartzJob.class);
	public static ICallback callback=null;
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		if (callback == null) {
			log.debug("MasterCardCheckFileJob回调函数为空");
		} else {
			callback.invoke("");
		}
	}

}
