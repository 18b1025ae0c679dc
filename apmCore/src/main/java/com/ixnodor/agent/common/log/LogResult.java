package com.ixnodor.agent.common.log;

/**
 * agent.log.mismatch: ACCEPT logs the configured level and every level above it, DENY only the
 * configured level
 */
public enum LogResult {
	ACCEPT, DENY
}
