/*
 * Each scale pairs the Calendar field its precision stops at with a pattern that prints down to
 * that field. isSet tells whether a value parsed by ZDateUtils carries this precision, and format
 * prints a date at it.
 */
package bralabex.core.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The precision of a date and time, from the day down to the second.
 */
public enum DatetimeScale {
	DAY(Calendar.DAY_OF_MONTH, "yyyy-MM-dd"),
	HOUR(Calendar.HOUR_OF_DAY, "yyyy-MM-dd HH"),
	MINUTE(Calendar.MINUTE, "yyyy-MM-dd HH:mm"),
	SECOND(Calendar.SECOND, "yyyy-MM-dd HH:mm:ss");

	private final int field;
	private final String pattern;

	DatetimeScale(int field, String pattern) {
		this.field = field;
		this.pattern = pattern;
	}

	/** Whether the calendar was given this field (see {@link ZDateUtils#toCalendar(Object)}). */
	public boolean isSet(Calendar calendar) {
		return calendar.isSet(field);
	}

	public String format(Date date) {
		// A new SimpleDateFormat on every call, because that class is not thread-safe; it uses the
		// default time zone.
		return new SimpleDateFormat(pattern).format(date);
	}
}
