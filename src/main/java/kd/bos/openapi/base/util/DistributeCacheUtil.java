package kd.bos.openapi.base.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache shared by the gateway's nodes; this node is the whole cluster here, so a map of the
 * process holds it.
 */
public class DistributeCacheUtil {

	private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

	public static Object getCacheByKey(String type, String key) {
		return CACHE.get(type + ":" + key);
	}

	public static void setCacheByKey(String type, String key, Object value) {
		CACHE.put(type + ":" + key, value);
	}
}
