/*
 * Schedules one job class on a Quartz scheduler with a cron trigger. The job class comes either as
 * a Class object or as a fully qualified name. run hands the name and expression to execute, which
 * picks the class and then creates a scheduler, registers a JobDetail and CronTrigger and starts
 * it.
 */
package com.quavovik.quartz;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

public class MyQuartz {

	private String jobClass;
	private String cronExpr;
	private Class c_job;
	
	private String jobName;
	
	public String getCronExpr() {
		return cronExpr;
	}

	public void setCronExpr(String cronExpr) {
		this.cronExpr = cronExpr;
	}

	public String getJobClass() {
		return jobClass;
	}

	public void setJobClass(String jobClass) {
		this.jobClass = jobClass;
	}

	public MyQuartz(String jobClass, String cronExpr, String jobName) {
		super();
		this.jobClass = jobClass;
		this.cronExpr = cronExpr;
		this.jobName = jobName;
	}
	
	public MyQuartz(Class jobClass, String cronExpr, String jobName) {
		super();
		this.c_job = jobClass;
		this.cronExpr = cronExpr;
		this.jobName = jobName;
	}

	public void run() throws Exception {
		execute(jobClass, cronExpr);
	}
	
	private void execute(String jobClass, String cronExpr) throws Exception {
		// A Class given to the second constructor takes priority. The name string is loaded with
		// Class.forName only when no Class was given, so an unresolvable name makes run throw
		// ClassNotFoundException.
		if(c_job!=null){
			execute(c_job, cronExpr);
		}else{
			execute(Class.forName(jobClass), cronExpr);
		}
	}
	
	private void execute(Class jobClass, String cronExpr) throws Exception {
		StdSchedulerFactory factory = new StdSchedulerFactory();   
		Scheduler scheduler = factory.getScheduler();   
		// The job and the trigger share jobName and the default group. The cron expression is
		// parsed when the trigger is built, so a malformed one throws before anything is
		// scheduled.
		JobDetail  jd = new JobDetail(jobName, Scheduler.DEFAULT_GROUP, jobClass);   
		CronTrigger  tg = new CronTrigger(jobName, Scheduler.DEFAULT_GROUP, cronExpr);   
		scheduler.scheduleJob(jd, tg);   
		scheduler.start(); 
	}
}
