/*
 * Tests QuartzManager's create methods. Each schedules a job under a name and a cron expression,
 * and stores the host callback in a static callback field of the job class. The tests share the
 * default StdSchedulerFactory scheduler, so job names must differ across tests; @AfterClass shuts
 * the scheduler down.
 */
package com.quavovik.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.sss.common.model.ICallback;

import com.quavovik.quartz.job.Cips711Job;
import com.quavovik.quartz.job.MoneyGramCodeTabelQueryJob;
import com.quavovik.quartz.job.ZjqsFileJob;

public class QuartzManagerTest {

	/** A cron that names a time far ahead, so the schedule exists but does not fire during the test. */
	static final String LATER = "0 0 0 1 1 ? 2099";

	@AfterClass
	public static void shutdown() throws Exception {
		new StdSchedulerFactory().getScheduler().shutdown();
	}

	@Test
	public void scheduleFiresTheHostCallback() throws Exception {
		final CountDownLatch fired = new CountDownLatch(1);
		final List<Object> args = new ArrayList<Object>();
		ICallback callback = new ICallback() {
			public Object invoke(Object... a) {
				args.add(a[0]);
				fired.countDown();
				return null;
			}
		};
		// This cron fires every second, so the latch should count down within the five-second
		// wait.
		assertTrue(QuartzManager.createCips711Quartz("fire-every-second", "* * * * * ?", callback));
		assertTrue(fired.await(5, TimeUnit.SECONDS));
		// The job calls back with an empty string as its first argument.
		assertEquals("", args.get(0));
		assertSame(callback, Cips711Job.callback);
	}

	@Test
	public void takenNameAndInvalidCronAnswerFalse() {
		ICallback first = new ICallback() {
			public Object invoke(Object... a) {
				return null;
			}
		};
		ICallback second = new ICallback() {
			public Object invoke(Object... a) {
				return null;
			}
		};
		assertTrue(QuartzManager.createZjqsDZFileUploadQuartz("taken", LATER, first));
		// The name is already taken, so the second create answers false.
		assertFalse(QuartzManager.createZjsShxbDZFileQuartz("taken", LATER, second));
		// the rejected call leaves the job's callback as it was
		assertSame(first, ZjqsFileJob.callback);
		// A cron expression that does not parse also answers false instead of throwing.
		assertFalse(QuartzManager.createJnwbLoginQuartz("bad-cron", "not a cron", first));
	}

	@Test
	public void everyCreateMethodSchedulesItsOwnJobClass() throws Exception {
		Scheduler scheduler = new StdSchedulerFactory().getScheduler();
		Set<Class> jobClasses = new HashSet<Class>();
		int methods = 0;
		// Every public method whose name starts with create is called by reflection with the same
		// three arguments.
		for (Method m : QuartzManager.class.getDeclaredMethods()) {
			if (!Modifier.isPublic(m.getModifiers()) || !m.getName().startsWith("create")) {
				continue;
			}
			methods++;
			ICallback callback = new ICallback() {
				public Object invoke(Object... a) {
					return null;
				}
			};
			String name = "own-" + m.getName();
			// Each call is expected to return TRUE, with the method name as the failure message.
			assertEquals(m.getName(), Boolean.TRUE, m.invoke(null, name, LATER, callback));
			JobDetail jd = scheduler.getJobDetail(name, Scheduler.DEFAULT_GROUP);
			// the method hands the callback to the very class it schedules
			assertSame(m.getName(), callback, jd.getJobClass().getField("callback").get(null));
			jobClasses.add(jd.getJobClass());
		}
		// The count of create methods is pinned at 45, so adding or removing one means updating
		// this number.
		assertEquals(45, methods);
		// createZjqsDZFileUploadQuartz and createZjsShxbDZFileQuartz share ZjqsFileJob (kept as it is)
		assertEquals(methods - 1, jobClasses.size());
		assertTrue(jobClasses.contains(MoneyGramCodeTabelQueryJob.class));
	}
}
