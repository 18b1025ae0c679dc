package com.ixnodor.agent.common.tracedata;

/**
 * Registry of the metrics that trace records refer to.
 */
public class MetricsRegistry {
}
