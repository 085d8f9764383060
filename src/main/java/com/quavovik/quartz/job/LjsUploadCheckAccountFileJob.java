/*
 * Quartz job whose every firing delegates to the shared static callback; with no callback assigned
 * it only writes a debug log and returns normally.
 */
package com.quavovik.quartz.job;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.sss.common.model.ICallback;

public class LjsUploadCheckAccountFileJob  implements StatefulJob {

	static final Log log = LogFactory.getLog(LjsUploadCheckAccountFileJob.class);
	/**
	 * Static, so one callback serves all instances of this job class.
	 */
	public static ICallback callback=null;
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		if(callback == null) {
			log.debug("LjsUploadCheckAccountFileJob回调函数为空");
		}else {
			callback.invoke("");
		}
	}
}
