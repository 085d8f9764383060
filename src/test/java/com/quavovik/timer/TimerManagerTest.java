/*
 * Tests the job-time matcher DateTimeComparer.compareJobDateTime and both forms of
 * TimerManager.startTimer. The matcher gets a "yyyy MM dd HH mm ss" time, a space-separated
 * pattern of year, month, day, hour, minute and second fields, and an interval in milliseconds.
 * The timer tests pass a fake IState whose stop callbacks are collected in stops and run after
 * each test.
 */
package com.quavovik.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class TimerManagerTest {

	/**
	 * Each callback registered through the fake state during one test; JUnit 4 makes a new
	 * instance per test, so the list starts empty each time.
	 */
	final List<IState.IStopCallback> stops = new ArrayList<IState.IStopCallback>();

	/**
	 * getContinued is always true and sleep does not wait, so telling a started timer to end is
	 * left to the stop callbacks collected in stops.
	 */
	final IState state = new IState() {
		public boolean getContinued() {
			return true;
		}

		public void sleep() {
		}

		public void setStopCallback(IStopCallback callback) {
			stops.add(callback);
		}
	};

	@After
	public void stop() {
		// Runs every collected stop callback so timers started by the test are told to stop before
		// the next test begins.
		for (IState.IStopCallback s : stops) {
			s.stop();
		}
	}

	@Test
	public void firstAndLastDayOfMonth() {
		// F matches only the first day of the month: 1 May passes, 2 May fails.
		assertTrue(DateTimeComparer.compareJobDateTime("2024 05 01 08 30 00", "* * F 8 30 0", 1000));
		assertFalse(DateTimeComparer.compareJobDateTime("2024 05 02 08 30 00", "* * F 8 30 0", 1000));
		// "L" is the last day of the month the clock is in now
		Calendar c = Calendar.getInstance();
		// Uses the month's actual maximum, e.g. 29 in a leap-year February, because a fixed date
		// would not be the last day in other months.
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		String last = new SimpleDateFormat("yyyy MM dd").format(c.getTime());
		// Every month has at least 28 days, so the day before the last stays in the same month.
		c.add(Calendar.DAY_OF_MONTH, -1);
		String dayBefore = new SimpleDateFormat("yyyy MM dd").format(c.getTime());
		assertTrue(DateTimeComparer.compareJobDateTime(last + " 23 59 59", "* * L 23 59 59", 1000));
		assertFalse(DateTimeComparer.compareJobDateTime(dayBefore + " 23 59 59", "* * L 23 59 59", 1000));
	}

	@Test
	public void quarterMonths() {
		// S matches the quarter-end months 3, 6, 9 and 12; lower-case s works too, and May fails.
		for (String month : new String[] { "03", "06", "09", "12" }) {
			assertTrue(DateTimeComparer.compareJobDateTime("2024 " + month + " 15 09 00 00", "* S 15 9 0 0", 1000));
		}
		assertTrue(DateTimeComparer.compareJobDateTime("2024 06 15 09 00 00", "* s 15 9 0 0", 1000));
		assertFalse(DateTimeComparer.compareJobDateTime("2024 05 15 09 00 00", "* S 15 9 0 0", 1000));
	}

	@Test
	public void starsAndSeconds() {
		assertTrue(DateTimeComparer.compareJobDateTime("2024 07 19 13 45 12", "* * * * * *", 1000));
		// A differing fixed year fails even though every other field is a star.
		assertFalse(DateTimeComparer.compareJobDateTime("2024 07 19 13 45 12", "2023 * * * * *", 1000));
		// At a 1000 ms interval the seconds must match exactly: 12 against 13 fails.
		assertFalse(DateTimeComparer.compareJobDateTime("2024 07 19 13 45 12", "* * * 13 45 13", 1000));
		// from a minute's interval on, the seconds no longer count, and five fields are enough
		assertTrue(DateTimeComparer.compareJobDateTime("2024 07 19 13 45 12", "* * * 13 45 13", 60000));
		assertTrue(DateTimeComparer.compareJobDateTime("2024 07 19 13 45 12", "* * * 13 45", 60000));
		// Five fields are refused at 1000 ms, and four fields are refused even at 60000 ms.
		assertFalse(DateTimeComparer.compareJobDateTime("2024 07 19 13 45 12", "* * * 13 45", 1000));
		assertFalse(DateTimeComparer.compareJobDateTime("2024 07 19 13 45 12", "* * * 13", 60000));
	}

	@Test
	public void startTimerRunsTheCallbackOfTheMatchingPattern() throws Exception {
		final CountDownLatch fired = new CountDownLatch(1);
		final AtomicInteger other = new AtomicInteger();
		HashMap<String, String> jobMap = new HashMap<String, String>();
		HashMap<String, ICallback> callbackMap = new HashMap<String, ICallback>();
		// "always" matches any time and "never" only the year 1999, so only the first callback may
		// run.
		jobMap.put("always", "* * * * * *");
		jobMap.put("never", "1999 * * * * *");
		callbackMap.put("always", new ICallback() {
			public Object invoke(Object... args) {
				fired.countDown();
				return null;
			}
		});
		callbackMap.put("never", new ICallback() {
			public Object invoke(Object... args) {
				other.incrementAndGet();
				return null;
			}
		});
		// startTimer must report success before its callback is awaited.
		assertTrue(TimerManager.startTimer(state, jobMap, callbackMap, 200));
		assertTrue(fired.await(5, TimeUnit.SECONDS));
		assertEquals(0, other.get());
	}

	@Test
	public void periodicTimerRepeatsTheCallback() throws Exception {
		// A latch of 3 needs three runs of the callback, showing the timer repeats instead of
		// firing once; the 5-second await bounds the test.
		final CountDownLatch fired = new CountDownLatch(3);
		assertTrue(TimerManager.startTimer(state, "periodic", new ICallback() {
			public Object invoke(Object... args) {
				fired.countDown();
				return null;
			}
		}, 100));
		assertTrue(fired.await(5, TimeUnit.SECONDS));
	}
}
