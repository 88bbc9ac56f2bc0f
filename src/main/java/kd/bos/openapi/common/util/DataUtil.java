package kd.bos.openapi.common.util;

public class DataUtil {

	/** The long value of the text, 0 when it is not a number. */
	public static long l(String value) {
		// " 42 " gives 42. A null also gives 0, because its NullPointerException is a
		// RuntimeException.
		try {
			return Long.parseLong(value.trim());
		} catch (RuntimeException e) {
			return 0L;
		}
	}
}
