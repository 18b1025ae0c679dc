/*
 * Contract for records that can be walked with a MetadataChecker, passing on any IOException the
 * walk raises.
 */
package com.ixnodor.agent.common.tracedata;

import java.io.IOException;

public interface SymbolicRecord {
    void traverse(MetadataChecker checker) throws IOException;
}
