/*
 * Keeps two per-thread string-keyed maps for handing values between method calls. The first is
 * private to each thread and is read and written by get and set. The second is copied into each
 * child thread when it is created, so the child starts with the parent's entries, and it is used
 * by getSuper and setChild. Reads return null for a null key or an absent key.
 */
package com.ixnodor.agent.common.util;

import java.util.HashMap;
import java.util.Map;

public class ThreadLocalUtil {

	/*
	 * 该ThreadLocal用于在同一线程的方法调用间传递数据
	 */
	private static ThreadLocal<HashMap<String, Object>> dataTransferTL = new ThreadLocal<HashMap<String, Object>>() {
		@Override
		protected HashMap<String, Object> initialValue() {
			// Each thread gets its own empty map on its first access.
			return new HashMap<String, Object>(7);
		}
	};

	public static Object get(String key) {
		if (key == null)
			return null;
		HashMap<String, Object> map = dataTransferTL.get();
		return map.get(key);
	}

	/**
	 * Writes into the map passed in rather than the thread's own; set(Map) passes the current
	 * thread's map.
	 */
	public static void set(String key, Object value, HashMap<String, Object> map) {
		map.put( key, value );
	}
	
	public static void set(String key, Object value) {
		HashMap<String, Object> map = dataTransferTL.get();
		map.put(key, value);
	}

	/**
	 * Copies only these four keys; a key missing from rec overwrites any earlier value with null.
	 */
	public static void set(Map<String, Object> rec) {
		HashMap<String, Object> map = dataTransferTL.get();
		if(map == null){
			return ;
		}
		
		set("app_id", rec.get("app_id"), map);
		set("trace_id", rec.get("trace_id"), map);
		set("instance_id", rec.get("instance_id"), map);
		set("sampling", rec.get("sampling"), map);
	}

	/*
	 * 该InheritableThreadLocal用于传递数据，子线程可继承父线程的数据
	 */

	private static InheritableThreadLocal<HashMap<String, Object>> dataTransferForNext = new InheritableThreadLocal<HashMap<String, Object>>() {
		@Override
		protected HashMap<String, Object> initialValue() {
			return new HashMap<String, Object>(7);
		}

		@Override
		protected HashMap<String, Object> childValue(HashMap<String, Object> parentValue) {
			// The child gets a new map, so later puts in either thread stay separate, though the
			// value objects themselves are shared.
			return new HashMap<String, Object>(parentValue);
		}
	};

	public static Object getSuper(String key) {
		if (key == null)
			return null;
		HashMap<String, Object> map = dataTransferForNext.get();
		return map.get(key);
	}

	public static void setChild(String key, Object value) {
		HashMap<String, Object> map = dataTransferForNext.get();
		map.put(key, value);
	}
}
