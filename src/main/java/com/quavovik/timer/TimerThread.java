/*
 * On each pass it formats the current time, checks every job pattern with DateTimeComparer, and
 * submits the matching job's callback to a pool of five threads. It then sleeps for interval
 * milliseconds, so the timing drifts from the clock.
 */
package com.quavovik.timer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;

public class TimerThread extends Thread {

	final static Log logger = LogFactory.getLog(TimerThread.class);
	HashMap<String, String> jobMap = null;
	HashMap<String, ICallback> callbackMap = null;
	ExecutorService executorService;
	int POOL_SIZE = 5;
	long interval = 1000;

	public TimerThread(HashMap<String, String> jobMap,
			HashMap<String, ICallback> callbackMap, long interval) {
		this.jobMap = jobMap;
		this.callbackMap = callbackMap;
		this.interval = interval;
		executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	@Override
	public void run() {
		try {
			logger.debug("TimerThread run");
			while (true) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH mm ss");
				String dateTimeNow = sdf.format(new Date());
				logger.debug(dateTimeNow);
				if (jobMap != null) {
					// Iterates over an array snapshot of the keys rather than the live key set.
					for (Object object : jobMap.keySet().toArray()) {
						String jobName = object.toString();
						String jobDateTime = this.jobMap.get(jobName);
						// With an interval of 60000 or more, a pattern such as "* * * 08 30"
						// matches every pass during 08:30. Sleeping 60 seconds usually fires it
						// once, but drift can skip or repeat that minute.
						if (DateTimeComparer.compareJobDateTime(dateTimeNow,
								jobDateTime,interval)) {
							// A job with a pattern but no callback entry is silently skipped.
							if (callbackMap.containsKey(jobName)) {
								ICallback callback = callbackMap.get(jobName);
								if (callback != null) {
									executorService.execute(new ProcThread(
											jobName, callback));
								}
							}
						}
					}
				}

				Thread.sleep(interval);
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			executorService.shutdown();
		}
	}

}
