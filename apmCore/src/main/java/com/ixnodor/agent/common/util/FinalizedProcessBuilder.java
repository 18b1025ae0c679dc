package com.ixnodor.agent.common.util;

import java.io.IOException;

/**
 * Starts a process whose streams and process are released by FinalizedProcess.close().
 */
public class FinalizedProcessBuilder {
    private final ProcessBuilder builder;

    public FinalizedProcessBuilder(String... command) {
        builder = new ProcessBuilder(command).redirectErrorStream(true);
    }

    public FinalizedProcess start() throws IOException {
        return new FinalizedProcess(builder.start());
    }
}
