/*
 * Quartz job that forwards each firing to its static callback, or logs at debug level when the
 * callback is null.
 */
package com.quavovik.quartz.job;

import com.quavovik.quartz.QuartzJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.sss.common.model.ICallback;

public class MoneyGramAnalyseSTFileJob implements StatefulJob {

	static final Log log = LogFactory.getLog(QuartzJob.class);
	public static ICallback callback=null;
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		if (callback == null) {
			log.debug("MoneyGramAnalyseSTFileJob回调函数为空");
		} else {
			// Any unchecked exception from the callback propagates out of execute to the
			// scheduler.
			callback.invoke("");
		}
	}
}
