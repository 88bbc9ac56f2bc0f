/*
 * Formats a date as year-month-day hours:minutes:seconds, giving an empty string for null.
 */
package kd.bos.openapi.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonDateUtil {

	public static String dateConvertString(Date date) {
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
