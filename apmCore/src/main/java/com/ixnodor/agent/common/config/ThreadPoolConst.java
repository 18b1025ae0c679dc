/*
 * Holds the fixed key names for thread-pool monitoring data: THREAD_POOL_INFO names the group, and
 * the remaining constants name per-pool values such as sizes, counts and sample time.
 */
package com.ixnodor.agent.common.config;

/**
 * 线程池监测使用的字段名，不要修改其中的任何字段，避免产生不可预期的问题
 */
public class ThreadPoolConst {
	/**
	 * 线程池监测信息，下列是其中固定的字段
	 */
	public final static String THREAD_POOL_INFO = "thread_pool_infos";
	/**
	 * 线程池名
	 */
	public final static String THREAD_POOL_NAME = "pool_name";
	/**
	 * 核心线程数
	 */
	public final static String THREAD_CORE_POOL_SIZE = "core_pool_size";
	/**
	 * 活跃数
	 */
	public final static String THREAD_ACTIVE_COUNT = "active_count";
	/**
	 * 已完成任务数量
	 */
	public final static String THREAD_COMPLETED_TASK_COUNT = "completed_task_count";
	/**
	 * 历史最大线程数
	 */
	public final static String THREAD_LARGEST_POOL_SIZE = "largest_pool_size";
	/**
	 * 最大线程数
	 */
	public final static String THREAD_MAX_POOL_SIZE = "maximum_pool_size";
	/**
	 * 当前线程数
	 */
	public final static String THREAD_POOL_SIZE = "pool_size";
	/**
	 * 当前任务数
	 */
	public final static String THREAD_TASK_COUNT = "task_count";
	/**
	 * 当前等待数
	 */
	public final static String THREAD_WAITTING_COUNT = "waitting_count";

	/**
	 * These last five keys, like those above, are plain strings with no numeric code, so renaming
	 * a value changes the key itself.
	 */
	public final static String THREAD_MAX_WAIT_COUNT = "max_wait_count";
	public final static String THREAD_ALIVE_TIME = "alive_time";
	public final static String THREAD_POOL_TYPE = "pool_type";
	public final static String THREAD_POOL_HASH = "pool_hash";
	public final static String THREAD_SAMPLE_TIME = "sample_time";
}
