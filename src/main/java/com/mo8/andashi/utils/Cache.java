/*
 * Process-wide static collections shared across the app; only hashPkgNameMap is a concurrent map,
 * while the set and the other map are plain, unsynchronized collections.
 */
package com.mo8.andashi.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @describe 缓存数据
 */

public class Cache {

	public static Set<String> appIdSet = new HashSet<String>();
	
	public static Map<String, String> pkgIdSet = new HashMap<String, String>();
	
	public static ConcurrentHashMap<Integer, Set<String>> hashPkgNameMap = new ConcurrentHashMap<Integer, Set<String>>();
}
