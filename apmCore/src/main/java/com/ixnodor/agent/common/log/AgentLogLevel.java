package com.ixnodor.agent.common.log;

/**
 * log levels, one per AgentLog method
 */
public enum AgentLogLevel {
	ERROR, WARN, INFO, DEBUG, TRACE, MONITOR
}
