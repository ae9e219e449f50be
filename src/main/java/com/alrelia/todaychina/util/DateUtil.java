package com.alrelia.todaychina.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date conversions. Times are epoch milliseconds; the discovery and collection times from the
 * server come in seconds, so values below 10^11 are taken as seconds.
 */
public class DateUtil {

	private static long millis(long time) {
		// Below 10^11 is taken as seconds: 1500000000 becomes 1500000000000; larger values pass
		// through.
		return time < 100000000000L ? time * 1000 : time;
	}

	private static String format(String pattern, long ms) {
		// Made per call, since a SimpleDateFormat is not safe to share across threads.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(ms));
	}

	/** "yyyy-M-d" to epoch ms (0 when it cannot be read). */
	public static long toTime(String date) {
		try {
			// Single-digit month and day also parse, e.g. 2015-3-5.
			return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public static String toString(long ms) {
		return format("yyyy-MM-dd", ms);
	}

	public static String toSlashedString(long ms) {
		return format("yyyy/MM/dd", ms);
	}

	public static String toCollectDateString(long time) {
		return format("yyyy-MM-dd HH:mm", millis(time));
	}

	/** 刚刚, N分钟前 and N小时前 within a day, else the date and time. */
	public static String toDiscoveryTimeString(long time) {
		long ms = millis(time);
		// A future time gives a negative age and so 刚刚.
		long ago = System.currentTimeMillis() - ms;
		if (ago < 60 * 1000L) return "刚刚";
		// Integer division truncates: 119 seconds ago shows 1分钟前.
		if (ago < 60 * 60 * 1000L) return ago / 60000 + "分钟前";
		if (ago < 24 * 60 * 60 * 1000L) return ago / 3600000 + "小时前";
		return format("yyyy-MM-dd HH:mm", ms);
	}
}
