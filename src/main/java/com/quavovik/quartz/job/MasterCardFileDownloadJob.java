/*
 * On each trigger firing this Quartz job calls the static callback if one is set; the job itself
 * does nothing else.
 */
package com.quavovik.quartz.job;

import com.quavovik.quartz.QuartzJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.sss.common.model.ICallback;

public class MasterCardFileDownloadJob  implements StatefulJob {

	static final Log log = LogFactory.getLog(QuartzJob.class);
	public static ICallback callback=null;
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		// A missing callback is not an error: execute returns normally, so Quartz records the run
		// as completed.
		if (callback == null) {
			log.debug("MasterCardFileDownloadJob回调函数为空");
		} else {
			callback.invoke("");
		}
	}

}
