/*
 * Contract for rewriting one class file from a source path to a destination path under a given
 * class name.
 */
package com.ixnodor.agent.plugin.transform;

import com.ixnodor.agent.plugin.exception.InvalidIncrementalStateException;

import java.io.IOException;
import java.nio.file.Path;

public interface FileTransformer {

    void transformFile(Path source, Path dest, String className) throws IOException, InvalidIncrementalStateException;

}
