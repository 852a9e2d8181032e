/*
 * Parses date strings at the precision they are written with, and turns Date, Calendar and
 * millisecond values into Calendars. parseString is toCalendar followed by getTime, so the fields
 * a string leaves out take the cleared Calendar's defaults: "2014-12" gives 1 December 2014, 00:00
 * local time. toCalendar keeps those fields unset, so DatetimeScale.isSet can still tell that
 * precision apart.
 */
package bralabex.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class ZDateUtils {
	/** The accepted forms, longest first; each string is matched whole by one of them. */
	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd HH", "yyyy-MM-dd", "yyyy-MM", "yyyy" };
	/**
	 * FIELDS[i] is the smallest field PATTERNS[i] carries, so copying from index i to the end
	 * copies exactly the fields that the string had.
	 */
	private static final int[] FIELDS = { Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE,
			Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR };

	/** Parses "yyyy[-MM[-dd[ HH[:mm[:ss[.SSS]]]]]]"; a 'T' may stand for the space. */
	public static Date parseString(String s) {
		return toCalendar(s).getTime();
	}

	/**
	 * A Calendar of a Date, a Calendar, a number of milliseconds or a String. A String keeps its
	 * precision: only the fields it carries are set, so "2014-12" has no day set. A Calendar is
	 * copied, so changes to the result leave the caller's as it was.
	 */
	public static Calendar toCalendar(Object value) {
		if (value instanceof Calendar) {
			// A copy, so the caller's Calendar is never changed.
			return (Calendar) ((Calendar) value).clone();
		}
		// Default time zone and locale; the Date and Number branches fill every field.
		Calendar calendar = Calendar.getInstance();
		if (value instanceof Date) {
			calendar.setTime((Date) value);
			return calendar;
		}
		if (value instanceof Number) {
			calendar.setTimeInMillis(((Number) value).longValue());
			return calendar;
		}
		// String.valueOf turns null into "null", which fails below as unparseable. The 'T'
		// replacement turns "2014-12-01T08:30" into "2014-12-01 08:30".
		String s = String.valueOf(value).trim().replace('T', ' ');
		for (int i = 0; i < PATTERNS.length; i++) {
			// All seven patterns differ in length (23, 19, 16, 13, 10, 7, 4), so length alone
			// picks the only candidate: "2014-12-01 08" is 13 characters and meets "yyyy-MM-dd
			// HH".
			if (s.length() != PATTERNS[i].length()) {
				continue;
			}
			SimpleDateFormat format = new SimpleDateFormat(PATTERNS[i]);
			// Strict parsing makes "2014-13" fail instead of rolling over into the next year.
			format.setLenient(false);
			try {
				Calendar parsed = Calendar.getInstance();
				parsed.setTime(format.parse(s));
				// Clearing removes the current time, so the fields that are not copied stay unset.
				calendar.clear();
				for (int f = i; f < FIELDS.length; f++) {
					// For "2014-12", i is 5, so only MONTH, which is 11 because Calendar months
					// count from zero, and YEAR 2014 are set.
					calendar.set(FIELDS[f], parsed.get(FIELDS[f]));
				}
				return calendar;
			} catch (ParseException e) {
				// No other pattern has this length, so a parse failure ends the search.
				break;
			}
		}
		throw new IllegalArgumentException("unparseable date: " + value);
	}

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
