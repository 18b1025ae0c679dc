package com.ixnodor.agent.common.log;

import com.ixnodor.agent.common.natives.CommonNative;
import com.ixnodor.agent.common.natives.CommonNativeInterface;
import com.ixnodor.agent.common.natives.NativeUtil;

/**
 * The agent's log output. With the native agent linked, each line goes to the native log
 * (setLogPath / setLogFileName); otherwise to the Java file log, once AgentLogManager has set one.
 * Before that, lines are dropped.
 */
public class FileTrapperNative implements AgentTrapper {
	private final FileTrapper fileTrapper;
	private final boolean exceptions;

	public FileTrapperNative() {
		this(null, true);
	}

	/**
	 * @param exceptions whether exceptions are logged with their stack trace or as one line
	 */
	public FileTrapperNative(FileTrapper fileTrapper, boolean exceptions) {
		this.fileTrapper = fileTrapper;
		this.exceptions = exceptions;
	}

	@Override
	public void trap(AgentLogLevel logLevel, String tag, StackTraceElement ste, String message, Throwable e, Object... args) {
		if (e != null && !exceptions) {
			message = message + " " + e;
			e = null;
		}
		CommonNativeInterface natives = NativeUtil.commonNativeImpl;
		if (natives instanceof CommonNative) {
			String line = FileTrapper.format(logLevel, tag, null, message, e, args);
			switch (logLevel) {
			case ERROR: natives.printErrorLog(line); break;
			case WARN: natives.printWarnLog(line); break;
			case INFO: natives.printInfoLog(line); break;
			case DEBUG: natives.printDebugLog(line); break;
			case TRACE: natives.printTraceLog(line); break;
			default: natives.printMonitorLog(line);
			}
		} else if (fileTrapper != null) {
			fileTrapper.trap(logLevel, tag, ste, message, e, args);
		}
	}
}
