package com.ixnodor.agent.common.tracedata;

import java.io.OutputStream;

/**
 * Desc: Supplies the output stream that trace data is written to.
 */
public interface TraceOutput {

    /**
     * @return OutputStream
     *         the stream the data is written to
     */
    OutputStream getOutputStream();
}
