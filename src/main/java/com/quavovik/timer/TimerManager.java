/*
 * Starts scheduled jobs and registers a stop callback with the supplied IState. The first overload
 * starts one TimerThread for clock-pattern jobs; the second starts a PeriodThread for one named
 * job. Static fields hold the latest TimerThread and the PeriodThreads by job name, and these are
 * shared across all calls.
 */
package com.quavovik.timer;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class TimerManager {
	final static Log logger = LogFactory.getLog(TimerManager.class);
	public static TimerThread timerListenThread = null;

	public static Map<String, PeriodThread> periodThreadList = new HashMap<String, PeriodThread>();

	public final static boolean startTimer(final IState state,
			HashMap<String, String> jobMap,
			HashMap<String, ICallback> callbackMap, long interval) {
		boolean started = true;
		try {

			// An empty jobMap starts nothing but still returns true.
			if (jobMap.size() > 0) {
				final TimerThread timerThread = new TimerThread(jobMap, callbackMap,
						interval);
				timerListenThread = timerThread;
				state.setStopCallback(new IState.IStopCallback() {
					public void stop() {
						timerThread.stop();
					}
				});
				timerListenThread.start();
			} else {
				logger.debug("jobMap size is 0.");
			}
		} catch (Exception e) {
			started = false;
			logger.error(e);
		}
		return started;
	}

	public final static boolean startTimer(final IState state, String jobName,
			ICallback callback, long interval) {
		boolean started = true;
		try {
			// Asking twice for the same job name does not start a second thread, though the stop
			// callback is still registered.
			if (!periodThreadList.containsKey(jobName)) {
				PeriodThread periodThread = new PeriodThread(jobName, callback,
						interval);
				periodThreadList.put(jobName, periodThread);
				periodThread.start();
			}
			state.setStopCallback(new IState.IStopCallback() {
				public void stop() {
					// The callback stops every period thread in the map, not only this job's, and
					// clears the map so the names can be started again.
					for (String key : periodThreadList.keySet()) {
						PeriodThread periodThread = periodThreadList.get(key);
						periodThread.stop();
					}
					periodThreadList.clear();
				}
			});
		} catch (Exception e) {
			started = false;
			logger.error(e);
		}
		return started;
	}
}
