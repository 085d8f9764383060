/*
 * Quartz job that runs its static callback on every firing and, when the callback is null, logs a
 * debug message instead.
 */
package com.quavovik.quartz.job;

import com.quavovik.quartz.QuartzJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.sss.common.model.ICallback;

/**
 * 速汇金文件导入Job
 */
public class MoneyGramFileImportJob  implements StatefulJob {

	static final Log log = LogFactory.getLog(QuartzJob.class);
	/**
	 * Null until assigned; while null, every firing is a logged no-op.
	 */
	public static ICallback callback=null;
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		if (callback == null) {
			log.debug("MoneyGramFileImportJob回调函数为空");
		} else {
			callback.invoke("");
		}
	}

}
