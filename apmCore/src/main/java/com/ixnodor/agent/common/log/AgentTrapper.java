package com.ixnodor.agent.common.log;

/**
 * log trapper interface 
 *
 */
public interface AgentTrapper {
	/**
	 * log separator
	 */
	public static final String SEPARATOR = "|";

	/**
	 * Log an event with an optional exception and arguments.
	 */
	void trap(AgentLogLevel logLevel, String tag, StackTraceElement ste, String message, Throwable e, Object... args);	
}
