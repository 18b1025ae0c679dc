/*
 * Callback contract with one method that checks a typed symbol and returns an int, and one that
 * checks a metric id; both can fail with IOException.
 */
package com.ixnodor.agent.common.tracedata;

import java.io.IOException;

public interface MetadataChecker {
    int checkSymbol(int type, Object symbol) throws IOException;

    void checkMetric(int metricId) throws IOException;
}
