/*
 * Keeps a set of keys in a ConcurrentHashMap whose values are all one shared placeholder object,
 * and stops taking new keys once it holds 65536 entries.
 */
package com.ixnodor.agent.core.util;

import java.util.Enumeration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashSet<K> {

	private ConcurrentHashMap<K, Object> concurrentHashMap = new ConcurrentHashMap<K, Object>();

	private static final Object mapValue = new Object();

	private static final int LIMITS = 65536;

	public void add(K value) {
		// At LIMITS new keys are silently dropped; a null key makes ConcurrentHashMap throw
		// NullPointerException.
		if (size() < LIMITS) {
			concurrentHashMap.put(value, mapValue);
		}
	}

	public void addAll(K[] values) {
		if (values == null || values.length == 0) {
			return;
		}
		for (K value : values) {
			add(value);
		}
	}

	public void remove(K value) {
		concurrentHashMap.remove(value, mapValue);
	}

	public boolean contains(K value) {
		return concurrentHashMap.containsKey(value);
	}

	public boolean isEmpty() {
		return concurrentHashMap == null || concurrentHashMap.isEmpty();
	}

	/**
	 * Returns the map's keys as a weakly consistent enumeration, which may or may not reflect
	 * concurrent changes.
	 */
	public Enumeration<K> values() {
		return concurrentHashMap.keys();
	}

	public void clear() {
		concurrentHashMap.clear();
	}

	public int size() {
		return concurrentHashMap.size();
	}

	public K[] toArray(K[] array) {
		Set<K> set = concurrentHashMap.keySet();
		return set.toArray(array);
	}

}
