/*
 * A callback applied to one build entry of type T. It may reject unusable incremental state or
 * fail with I/O.
 */
package com.ixnodor.agent.plugin.tools;

import com.ixnodor.agent.plugin.exception.InvalidIncrementalStateException;

import java.io.IOException;

public interface BuildArtifactTransformer<T> {
    void handleTransformation(T entry) throws InvalidIncrementalStateException, IOException;
}
