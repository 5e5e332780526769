/*
 * Static helpers for the Spark launchers. They supply this host's IP for master URLs and a
 * JVM-wide map where started processes are kept under keys such as workerProcess and
 * thriftProcess.
 */
package com.telnonor.spark;

import com.telnonor.efw.utility.ApplicationUtilities;

import java.util.HashMap;
import java.util.Map;

public class SparkUtility {
	private static final Map<String, Object> cache = new HashMap<>();

	public static String getIpAddress() {
		return ApplicationUtilities.getIpAddress();
	}

	public static Object getFromCache(String key) {
		return cache.get(key);
	}

	public static void putInCache(String key, Object value) {
		cache.put(key, value);
	}

	public static void removeFromCache(String key) {
		cache.remove(key);
	}
}
