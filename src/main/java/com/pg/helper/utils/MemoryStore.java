package com.pg.helper.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps keys in memory for a given time: get answers null once a key has expired or was deleted.
 */
public class MemoryStore {

	private static Map<String, Long> expiryByKey = new ConcurrentHashMap<>();

	private MemoryStore() {
	}

	public static void add(String key, long millis) {
		expiryByKey.put(key, System.currentTimeMillis() + millis);
	}

	public static Object get(String key) {
		Long expiry = expiryByKey.get(key);
		if (expiry == null || expiry < System.currentTimeMillis()) {
			return null;
		}
		return expiry;
	}

	public static void delete(String key) {
		expiryByKey.remove(key);
	}
}
