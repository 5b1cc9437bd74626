/*
 * A process-wide static map behind a singleton: updateCloudSize adds up sizes per cloud and kind,
 * and getValueFromCache returns the running Double, or null if nothing was added.
 */
package com.pg.helper.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process cache of the sizes a gateway has moved, read and cleared by the
 * trend pushers.
 */
public class CacheHelper {

	private static final CacheHelper INSTANCE = new CacheHelper();

	private static final Map<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

	private CacheHelper() {
	}

	public static CacheHelper getInstance() {
		return INSTANCE;
	}

	public static Object getValueFromCache(String key) {
		return CACHE.get(key);
	}

	public void removeKeyFromCache(String key) {
		CACHE.remove(key);
	}

	public void updateCloudSize(String cloudName, boolean isBackup, double sizeInMb) {
		// A cloud named Alpha with isBackup true gives the key privacy_gateway_alpha_backup; a
		// null cloud name throws NullPointerException here.
		String key = "privacy_gateway_" + cloudName.toLowerCase() + (isBackup ? "_backup" : "_sync");
		// merge adds atomically per key, so 1.5 then 2.0 leaves 3.5.
		CACHE.merge(key, sizeInMb, (oldSize, size) -> (Double) oldSize + (Double) size);
	}

}
