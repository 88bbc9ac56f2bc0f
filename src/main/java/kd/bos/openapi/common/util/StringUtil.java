/*
 * String helpers: a null-or-empty test and its negation, and the splitting of a comma list into a
 * set of trimmed entries.
 */
package kd.bos.openapi.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class StringUtil {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	/** The entries of a comma-separated list, trimmed, without empty ones. */
	public static Set<String> splitToSet(String list) {
		// LinkedHashSet keeps the first-seen order and drops duplicates, so "a, b,,a" gives [a,
		// b].
		Set<String> set = new LinkedHashSet<>();
		if (list != null) {
			for (String item : list.split(",")) {
				if (!item.trim().isEmpty()) {
					set.add(item.trim());
				}
			}
		}
		return set;
	}
}
