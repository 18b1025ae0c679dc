/*
 * Routes a component's log calls to the shared IxnodorLogger output. Each level method first tests
 * that level's bit with IxnodorLogger.isLogLevel. Only when the bit is set does it capture the
 * calling frame and call output.trap with the level, tag, frame, message, an optional Throwable
 * and the arguments. The Iterable overloads turn their arguments into one JSON string through
 * JSONUtil, while the varargs overloads hand the array on unchanged.
 */
package com.ixnodor.agent.common.log;

import com.ixnodor.agent.common.util.JSONUtil;

/**
 * 日志管理类，对外输出管理的日志统一通过此类输出
 * Each AgentLog has a name that associates with some log levels. 
 * Logging is enabled for a given AgentLog instance if its log level is set to ERROR, WARN, DEBUG, TRACE, MONITOR
 *
 */
public class AgentLog {
	/**
	 * Passed unchanged with every entry; IxnodorLogger.getLog(Class) supplies the simple class
	 * name here.
	 */
	private String tag;
	private IxnodorLogger output;

	/**
	 * output is the logger handed out by IxnodorLogger.getLogger(); tag is passed along with
	 * every entry.
	 */
	public AgentLog(String tag, IxnodorLogger output) {
		this.tag = tag;
		this.output = output;
	}

	/**
	 * A List or other Iterable argument selects this overload over the varargs one, because Java
	 * tries non-varargs candidates first; the collection then reaches trap as a single JSON string
	 * element.
	 */
	public void debug(String msg, Iterable<?> args) {
		// isLogLevel ANDs this bit with the configured mask; under the default LEVEL_ERROR mask
		// (error plus monitor bits), debug calls stop here before any stack capture.
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_DEBUG)) {
			output.trap(AgentLogLevel.DEBUG, tag, getStackTraceElement(), msg, null, JSONUtil.toJSONString(args));
		}
	}

	public void info(String msg, Iterable<?> args) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_INFO)) {
			output.trap(AgentLogLevel.INFO, tag, getStackTraceElement(), msg, null, JSONUtil.toJSONString(args));
		}
	}

	public void warn(String msg, Iterable<?> args) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_WARN)) {
			output.trap(AgentLogLevel.WARN, tag, getStackTraceElement(), msg, null, JSONUtil.toJSONString(args));
		}
	}

	public void warn(String msg, Throwable e) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_WARN)) {
			// The literal null is taken as the whole args array, so trap receives a null array
			// rather than an array holding null.
			output.trap(AgentLogLevel.WARN, tag, getStackTraceElement(), msg, e, null);
		}
	}

	public void warn(String msg, Throwable e, Iterable<?> args) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_WARN)) {
			output.trap(AgentLogLevel.WARN, tag, getStackTraceElement(), msg, e, JSONUtil.toJSONString(args));
		}
	}

	public void error(String msg, Iterable<?> args) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_ERROR)) {
			output.trap(AgentLogLevel.ERROR, tag, getStackTraceElement(), msg, null, JSONUtil.toJSONString(args));
		}
	}

	public void error(String msg, Throwable e) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_ERROR)) {
			output.trap(AgentLogLevel.ERROR, tag, getStackTraceElement(), msg, e, null);
		}
	}

	public void error(String msg, Throwable e, Iterable<?> args) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_ERROR)) {
			output.trap(AgentLogLevel.ERROR, tag, getStackTraceElement(), msg, e, JSONUtil.toJSONString(args));
		}
	}

	public void trace(String msg, Iterable<?> args) {
		// LEVEL_DEBUG does not include the trace bit, so trace entries appear only when trace is
		// enabled on its own.
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_TRACE)) {
			output.trap(AgentLogLevel.TRACE, tag, getStackTraceElement(), msg, null, JSONUtil.toJSONString(args));
		}
	}

	public void monitor(String msg, Iterable<?> args) {
		// Every accept level from ERROR upward includes the monitor bit, so monitor entries are
		// written whenever error entries are.
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_MONITOR)) {
			output.trap(AgentLogLevel.MONITOR, tag, getStackTraceElement(), msg, null, JSONUtil.toJSONString(args));
		}
	}

	public void monitor(String msg, Throwable e) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_MONITOR)) {
			output.trap(AgentLogLevel.MONITOR, tag, getStackTraceElement(), msg, e, null);
		}
	}

	public void monitor(String msg, Throwable e, Iterable<?> args) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_MONITOR)) {
			output.trap(AgentLogLevel.MONITOR, tag, getStackTraceElement(), msg, e, JSONUtil.toJSONString(args));
		}
	}

	public void debug(String msg, Object... args) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_DEBUG)) {
			// The varargs variants pass the caller's array straight to trap without JSON
			// conversion.
			output.trap(AgentLogLevel.DEBUG, tag, getStackTraceElement(), msg, null, args);
		}
	}

	public void info(String msg, Object... args) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_INFO)) {
			output.trap(AgentLogLevel.INFO, tag, getStackTraceElement(), msg, null, args);
		}
	}

	public void warn(String msg, Object... args) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_WARN)) {
			output.trap(AgentLogLevel.WARN, tag, getStackTraceElement(), msg, null, args);
		}
	}

	public void warn(String msg, Throwable e, Object... args) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_WARN)) {
			output.trap(AgentLogLevel.WARN, tag, getStackTraceElement(), msg, e, args);
		}
	}

	public void error(String msg, Object... args) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_ERROR)) {
			output.trap(AgentLogLevel.ERROR, tag, getStackTraceElement(), msg, null, args);
		}
	}

	public void error(String msg, Throwable e, Object... args) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_ERROR)) {
			output.trap(AgentLogLevel.ERROR, tag, getStackTraceElement(), msg, e, args);
		}
	}

	public void trace(String msg, Object... args) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_TRACE)) {
			output.trap(AgentLogLevel.TRACE, tag, getStackTraceElement(), msg, null, args);
		}
	}

	public void monitor(String msg, Object... args) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_MONITOR)) {
			output.trap(AgentLogLevel.MONITOR, tag, getStackTraceElement(), msg, null, args);
		}
	}

	public void monitor(String msg, Throwable e, Object... args) {
		if (IxnodorLogger.isLogLevel(IxnodorLogger.LOG_MONITOR)) {
			output.trap(AgentLogLevel.MONITOR, tag, getStackTraceElement(), msg, e, args);
		}
	}

	/**
	 * 获取输出日志所在java文件及行号
	 */
	public StackTraceElement getStackTraceElement() {
		try {
			// The new Throwable's stack holds this method at index 0, the AgentLog level method at
			// 1 and its caller at 2, so this method must be called directly from a level method to
			// report the right frame.
			StackTraceElement[] stes = new Throwable().getStackTrace();
			// 因为会有其他的StackTraceElement,需要获取到index=2的StackTraceElement才是调用logger.info/error/warn等信息的方法所在类
			return stes[2];
		} catch (Exception ex) {
		}
		// Reached if the JVM returns a stack shorter than three frames, which it may do; trap then
		// receives a null frame.
		return null;
	}
}
