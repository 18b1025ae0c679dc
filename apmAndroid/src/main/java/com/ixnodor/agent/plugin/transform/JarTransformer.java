/*
 * Contract for producing an instrumented output jar from an input jar path; it may signal an
 * invalid incremental state.
 */
package com.ixnodor.agent.plugin.transform;

import com.ixnodor.agent.plugin.exception.InvalidIncrementalStateException;

import java.io.IOException;
import java.nio.file.Path;

public interface JarTransformer {

    void transformJar(Path inputJar, Path outputJar) throws IOException, InvalidIncrementalStateException, InvalidIncrementalStateException;

}
