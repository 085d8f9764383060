/*
 * Quartz job that logs start and end around a single callback invocation, tagged with its job
 * name.
 */
package com.quavovik.quartz;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.sss.common.model.ICallback;

public class QuartzJob implements StatefulJob {
	
	static final Log log_2 = LogFactory.getLog(QuartzJob.class);
	
	private String jobName = "";
	
	private ICallback callback = null;
	
	public QuartzJob(String jobName, ICallback callback){
		this.jobName = jobName;
		this.callback = callback;
	}
	
	@Override
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		log_2.debug("Quartz定时任务["+jobName+"]开始执行");
		// The callback always receives an empty string; a null callback fails here with
		// NullPointerException.
		callback.invoke("");
		log_2.debug("Quartz定时任务["+jobName+"]执行完毕");
	}

}
