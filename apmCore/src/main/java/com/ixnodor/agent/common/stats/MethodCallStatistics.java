package com.ixnodor.agent.common.stats;

/**
 * Per-method call statistics handed to the class transformer.
 */
public class MethodCallStatistics {
}
