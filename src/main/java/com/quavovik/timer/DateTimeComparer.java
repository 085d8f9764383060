/*
 * Decides whether a space-separated schedule pattern "year month day hour minute [second]" matches
 * the current time formatted the same way. Each field is compared as a string, "*" matches
 * anything, and single-digit values are zero-padded before comparison. compareJobDateTime checks
 * the fields in that order and fails at the first mismatch. Seconds are only checked when the
 * polling interval is under one minute.
 */
package com.quavovik.timer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DateTimeComparer {
	final static Log logger = LogFactory.getLog(DateTimeComparer.class);

	/**
	 * 比较日期
	 * 
	 * @param nowDate
	 * @param jobDate
	 * @return
	 */
	public static boolean compareDate(String nowDate, String jobDate) {
		// "F" matches only day 01, and "L" matches the last day of the current month. These two
		// letters are case-sensitive.
		if (!"*".equals(jobDate)) {
			if ("F".equals(jobDate)) {
				if (!"01".equals(nowDate)) {
					return false;
				}
			} else if ("L".equals(jobDate)) {
				if (!nowDate.equals(getMaxDateOfMonth())) {
					return false;
				}
			} else {
				// A one-digit day such as "5" becomes "05" to match the two-digit "dd" output.
				if (jobDate.length() == 1) {
					jobDate = "0" + jobDate;
				}
				if (!nowDate.equals(jobDate)) {
					return false;
				}
			}

		}
		return true;
	}

	/**
	 * 获取本月有多少天
	 * 
	 * @return
	 */
	public static String getMaxDateOfMonth() {
		// Uses the system's current month, not the date being compared; for February in a non-leap
		// year it returns "28".
		Calendar calendar = Calendar.getInstance();
		int maxDate = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.DAY_OF_MONTH, maxDate);
		DateFormat sdf = new SimpleDateFormat("dd");
		return sdf.format(calendar.getTime());
	}

	/**
	 * 比较年
	 * 
	 * @param nowYear
	 * @param jobYear
	 * @return
	 */
	public static boolean compareYear(String nowYear, String jobYear) {
		if (!"*".equals(jobYear)) {
			if (!nowYear.equals(jobYear)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 比较月
	 * 
	 * @param nowMonth
	 * @param jobMonth
	 * @return
	 */
	public static boolean compareMonth(String nowMonth, String jobMonth) {
		if (!"*".equals(jobMonth)) {
			// "S" is accepted in either case and matches only the quarter-end months 03, 06, 09
			// and 12.
			if ("S".equals(jobMonth.toUpperCase())) {
				// 按季度执行：仅在3、6、9、12月
				if (!("03".equals(nowMonth) || "06".equals(nowMonth)
						|| "09".equals(nowMonth) || "12".equals(nowMonth))) {
					return false;
				}
			} else {
				if (jobMonth.length() == 1) {
					jobMonth = "0" + jobMonth;
				}
				if (!nowMonth.equals(jobMonth)) {
					return false;
				}
			}

		}
		return true;
	}

	/**
	 * 比较小时
	 * 
	 * @param nowHour
	 * @param jobHour
	 * @return
	 */
	public static boolean compareHour(String nowHour, String jobHour) {
		// nowHour comes from the 24-hour "HH" format, so an afternoon job needs a value such as
		// "15".
		if (!"*".equals(jobHour)) {
			if (jobHour.length() == 1) {
				jobHour = "0" + jobHour;
			}
			if (!nowHour.equals(jobHour)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 比较分钟
	 * 
	 * @param nowMinute
	 * @param jobMinute
	 * @return
	 */
	public static boolean compareMinute(String nowMinute, String jobMinute) {
		if (!"*".equals(jobMinute)) {
			if (jobMinute.length() == 1) {
				jobMinute = "0" + jobMinute;
			}
			if (!nowMinute.equals(jobMinute)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 比较秒
	 * 
	 * @param nowSecond
	 * @param jobSecond
	 * @return
	 */
	public static boolean compareSecond(String nowSecond, String jobSecond) {
		if (!"*".equals(jobSecond)) {
			if (jobSecond.length() == 1) {
				jobSecond = "0" + jobSecond;
			}
			if (!nowSecond.equals(jobSecond)) {
				return false;
			}
		}
		return true;
	}

	public static boolean compareJobDateTimeNow(String jobDateTime) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH mm ss");
		String dateTimeNow = sdf.format(new Date());
		// Passing one minute as the interval means the seconds field is never compared here.
		return compareJobDateTime(dateTimeNow, jobDateTime, 1000 * 60);
	}

	/**
	 * 比较当前时间与 任务时间，判断是否需要执行
	 * 
	 * @param dateTimeNow
	 *            当前时间
	 * @param jobDateTime
	 *            任务时间
	 * @return
	 * 
	 * @param interval
	 * 
	 */
	public static boolean compareJobDateTime(String dateTimeNow,
			String jobDateTime, long interval) {
		try {

			String[] nows = dateTimeNow.split(" ");
			String[] jobs = jobDateTime.split(" ");
			// Fewer than five fields never matches. With five fields and an interval under a
			// minute, reading jobs[5] throws, and the catch returns false.
			if (jobs.length < 5) {
				return false;
			}
			if (!compareYear(nows[0], jobs[0])) {
				return false;
			}
			if (!compareMonth(nows[1], jobs[1])) {
				return false;
			}
			if (!compareDate(nows[2], jobs[2])) {
				return false;
			}
			if (!compareHour(nows[3], jobs[3])) {
				return false;
			}
			if (!compareMinute(nows[4], jobs[4])) {
				return false;
			}
			if (interval < (1000 * 60)) {
				if (!compareSecond(nows[5], jobs[5])) {
					return false;
				}
			}
		} catch (Exception e) {
			// Any exception, such as a null pattern, is logged and treated as no match.
			logger.error(e);
			return false;
		}
		return true;
	}
}
