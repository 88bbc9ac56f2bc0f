package kd.bos.openapi.base.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache shared by the gateway's nodes; this node is the whole cluster here, so a map of the
 * process holds it.
 */
public class DistributeCacheUtil {

	private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

	/** Stores the value unless the key holds one, and returns the value held before, null when none. */
	public static Object putCacheIfAbsent(String type, String key, Object value) {
		// type and key are joined with ':', so type "a" with key "b:c" and type "a:b" with key "c"
		// share one entry. putIfAbsent is atomic; a null value throws NullPointerException.
		return CACHE.putIfAbsent(type + ":" + key, value);
	}
}
