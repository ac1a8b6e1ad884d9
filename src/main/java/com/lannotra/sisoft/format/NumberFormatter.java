package com.lannotra.sisoft.format;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.api.client.util.DateTime;

/**
 * Static helpers that turn counts, times and durations into text, and the API's date and
 * duration strings into milliseconds. Twin screens call the count format under three names.
 */
public class NumberFormatter {

	/**
	 * Groups 1 to 4 are days, hours, minutes and whole seconds. A fraction of a second is matched
	 * and dropped. Weeks, months and years do not match.
	 */
	private static final Pattern ISO_DURATION = Pattern
			.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)(?:\\.\\d+)?S)?)?");

	/**
	 * A count (views, likes, subscribers, videos) with thousands separators: 1,234,567.
	 */
	public static String format(long count) {
		// Locale.US keeps the comma separator whatever the device locale is.
		return String.format(Locale.US, "%,d", count);
	}

	/**
	 * A time in milliseconds as mm:ss, or h:mm:ss from one hour on.
	 */
	public static String formatTime(int millis) {
		// Negative input shows as 00:00. For example, 3723000 ms gives 1:02:03.
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}


	/**
	 * An RFC 3339 date (2015-03-04T12:00:00.000Z) in milliseconds since 1970; 0 when unreadable.
	 */
	public static long toMillis(String date) {
		try {
			return DateTime.parseRfc3339(date).getValue();
		} catch (RuntimeException e) {
			// The epoch itself also gives 0, so callers cannot tell it apart from a failed parse.
			return 0;
		}
	}

	/**
	 * An ISO 8601 duration (PT4M13S, P1DT2H) in milliseconds; 0 when unreadable.
	 */
	public static long parseDurationMs(String duration) {
		if (duration == null) {
			return 0;
		}
		Matcher m = ISO_DURATION.matcher(duration);
		if (!m.matches()) {
			return 0;
		}
		long seconds = 0;
		// The units follow the pattern's group order. PT4M13S is 4 * 60 + 13 = 253 s, returned as
		// 253000.
		long[] unit = { 86400, 3600, 60, 1 };
		for (int i = 0; i < unit.length; i++) {
			if (m.group(i + 1) != null) {
				seconds += Long.parseLong(m.group(i + 1)) * unit[i];
			}
		}
		return seconds * 1000;
	}
}
