/*
 * Quartz job that delegates each firing to a static callback and just logs at debug level when
 * none has been set.
 */
package com.quavovik.quartz.job;

import com.quavovik.quartz.QuartzJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.sss.common.model.ICallback;

public class createCertificateExpiredWarnJob  implements StatefulJob {
	/**
	 * Logs under the QuartzJob category, not under this class.
	 */
	static final Log log = LogFactory.getLog(QuartzJob.class);
	public static ICallback callback=null;
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		if (callback == null) {
			log.debug("createCertificateExpiredWarnJob回调函数为空");
		} else {
			callback.invoke("");
		}
	}

}
