/*
 * Calendar helpers in the JVM's default time zone: the earlier of two dates, adding an amount to
 * one field, and cutting a date down to the start of its hour or day.
 */
package kd.bos.openapi.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	public static Date getMinDate(Date a, Date b) {
		// When the two dates are equal, b is returned.
		return a.before(b) ? a : b;
	}

	public static Date getDateAdd(Date date, int calendarField, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(calendarField, amount);
		return calendar.getTime();
	}

	/** The start of the date's hour. */
	public static Date getDateWithoutMinute(Date date) {
		return truncate(date, Calendar.MINUTE);
	}

	/** The start of the date's day. */
	public static Date getDateWithoutHour(Date date) {
		return truncate(date, Calendar.HOUR_OF_DAY);
	}

	private static Date truncate(Date date, int fromField) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Zeroes every field from fromField down, which relies on the constant order HOUR_OF_DAY <
		// MINUTE < SECOND < MILLISECOND. With MINUTE, a time of 14:37:12.500 becomes 14:00:00.000.
		for (int field : new int[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND }) {
			if (field >= fromField) {
				calendar.set(field, 0);
			}
		}
		return calendar.getTime();
	}
}
