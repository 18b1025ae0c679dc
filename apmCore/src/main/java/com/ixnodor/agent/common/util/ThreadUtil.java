/*
 * Copies the calling thread's name under t_name and its id under t_id into a record map supplied
 * by the caller, either both at once or one at a time. Failures such as a null or read-only map
 * are logged as warnings and not thrown.
 */
package com.ixnodor.agent.common.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.Map;

public class ThreadUtil {
	private static final AgentLog log = IxnodorLogger.getLog(ThreadUtil.class);
	
	/**
	 * 设置线程名和线程id
	 */
	public static void setThreadInfo(Map<String, Object> rec) {
		try {
			Thread thread = Thread.currentThread();
			String threadName = thread.getName();
			long threadId = thread.getId();
			// A null name is stored as an empty string, so t_name holds a string rather than null.
			if(threadName == null){
				threadName = "";
			}
			log.debug("Thread Name = %s, Thread ID = %s", threadName, threadId);
			rec.put("t_name", threadName);
			rec.put("t_id", threadId);
		} catch (Exception e) {
			log.warn("setThreadInfo exception : %s", e);
		}
	}
	
	/**
	 * 设置线程名
	 */
	public static void setThreadName(Map<String, Object> rec) {
		try {
			Thread thread = Thread.currentThread();
			String threadName = thread.getName();
			log.debug("Thread Name = %s", threadName);
			if(threadName == null){
				threadName = "";
			}
			rec.put("t_name", threadName);
		} catch (Exception e) {
			log.warn("setThreadName exception : %s", e);
		}
	}
	
	/**
	 * 设置线程id
	 */
	public static void setThreadId(Map<String, Object> rec) {
		try {
			Thread thread = Thread.currentThread();
			long threadId = thread.getId();
			// The primitive id is boxed, so the map receives a Long.
			rec.put("t_id", threadId);
			log.debug("Thread ID = %s", threadId);
		} catch (Exception e) {
			log.warn("setThreadId exception : %s", e);
		}
	}
}
