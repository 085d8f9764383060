/*
 * Runs a TimerTask repeatedly from a freshly started background thread. The task and period come
 * from the constructor or setters and must be set before run.
 */
package com.quavovik.quartz;

import java.util.Timer;
import java.util.TimerTask;

public class MyTimer {
	private TimerTask task;
	private long period;

	public TimerTask getTask() {
		return task;
	}

	public void setTask(TimerTask task) {
		this.task = task;
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public MyTimer() {
		super();
	}

	public MyTimer(TimerTask task, long period) {
		super();
		this.task = task;
		this.period = period;
	}
	
	public void run(){
		execute(task, period);
	}

	private void execute(final TimerTask task, final long period) {
		Thread thread = new Thread() {
			public void run() {
				Timer timer = new Timer();   
				// Starts immediately, then repeats every period milliseconds; a period of zero or
				// less makes schedule throw.
				timer.schedule(task, 0, period);  
				// Keeps the starter thread alive until it is interrupted.
				while(true){
					try {
						sleep(period);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		};
		thread.start();
	}
}
