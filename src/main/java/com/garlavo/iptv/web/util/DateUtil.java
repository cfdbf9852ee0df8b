package com.garlavo.iptv.web.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as text, in the machine's time zone.
 */
public class DateUtil {

	public static String date24Str(Date date, String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}

	/** "yyyy-MM-dd HH:mm:ss" */
	public static String str(Date date) {
		return date24Str(date, "yyyy-MM-dd HH:mm:ss");
	}

	/** A log timestamp with milliseconds, "yyyy-MM-dd HH:mm:ss.SSS". */
	public static String strlz(long ms) {
		return date24Str(new Date(ms), "yyyy-MM-dd HH:mm:ss.SSS");
	}
}
