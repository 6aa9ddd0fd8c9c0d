/*
 * Formats epoch-millisecond stamps and ISO-like date strings for display in the device's default
 * time zone. The string helpers cut fixed character ranges, so they assume the layout shown in
 * their comments, and getTopDateTime uses dayCount to label recent days with relative words.
 */
package com.melmemex.book.utils;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	public static String getFeedBackTime(long stamp) {

		Date date = new Date(stamp);
		// A stamp at 15:26 on July 11 gives 07月11日 15:26.
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
		return sdf.format(date);
	}

	public static String getTime(long stamp) {

		Date date = new Date(stamp);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}

	public static String getNoticeTime(long stamp) {
		Date date = new Date(stamp);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		return sdf.format(date);
	}

	/**
	 * "HH" is a 24-hour clock, so 15:26:34 gives "20160711_152634.jpg".
	 */
	public static String getImage() {

		Calendar time = Calendar.getInstance(java.util.Locale.CHINA);
		String comm = DateFormat.format("yyyyMMdd_HHmmss", time).toString();

		return comm + ".jpg";
	}

	public static String getZoneDateTime(String stamp) {
		// 2016-07-11T15:26:34.881+08:00
		if (stamp.length() < 19) {
			return stamp;
		}
		// Keeps date and time to the second: the sample becomes 2016-07-11 15:26:34.
		return stamp.substring(0, 19).replace("T", " ");
	}

	public static String getShortDateTime(String stamp) {
		// 2016-07-11T15:26:34.881+08:00
		if (stamp.length() < 19) {
			return stamp;
		}
		// Keeps month through minute, giving 07-11 15:26 for the sample.
		return stamp.substring(5, 16).replace("T", " ");
	}

	public static String setZoneDateTime(String str) {
		// Expects yyyy-MM-dd HH:mm input; 2016-07-11 15:26 becomes 2016-07-11T15:26:00.000+08:00,
		// always with a fixed +08:00 offset.
		return str.replace(" ", "T") + ":00.000+08:00";

	}

	public static String getTopDateTime(String stamp) {
		SimpleDateFormat outformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		int dcount = 100;
		try {
			dcount = DateUtil.dayCount(stamp);
		} catch (ParseException e) {

		}

		// The stamp must hold at least 16 characters. Counts 0 to 2 give today, yesterday or the
		// day before plus HH:mm; other counts, including negative ones for future dates and 100,
		// give the first 16 characters.
		if (dcount == 0) {
			return "今天 " + stamp.substring(11, 16);
		} else if (dcount == 1) {
			return "昨天 " + stamp.substring(11, 16);
		} else if (dcount == 2) {
			return "前天 " + stamp.substring(11, 16);
		}

		return stamp.substring(0, 16);
	}

	/**
	 * 距今天的天数，不是同一年时返回100
	 */
	private static int dayCount(String beginDate) throws ParseException {

		Calendar nowcalendar = Calendar.getInstance();
		nowcalendar.setTime(new Date(System.currentTimeMillis()));

		Calendar begincalendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = formatter.parse(beginDate);
		} catch (ParseException e) {
		}
		if (date == null) {
			return 100;
		}
		begincalendar.setTime(date);

		// 如果年份不同
		if (begincalendar.get(Calendar.YEAR) != nowcalendar.get(Calendar.YEAR)) {
			// Dec 31 viewed on Jan 1 lands here and returns 100, not 1, since days are compared
			// only within one year.
			return 100;
		} else {
			return nowcalendar.get(Calendar.DAY_OF_YEAR) - begincalendar.get(Calendar.DAY_OF_YEAR);
		}

	}

}
