package com.ixnodor.agent.common.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A started process; close() closes its streams and destroys it.
 */
public class FinalizedProcess implements Closeable {
    private final Process process;

    FinalizedProcess(Process process) {
        this.process = process;
    }

    public InputStream getInputStream() {
        return process.getInputStream();
    }

    @Override
    public void close() throws IOException {
        try {
            process.getOutputStream().close();
            process.getInputStream().close();
            process.getErrorStream().close();
        } finally {
            process.destroy();
        }
    }
}
