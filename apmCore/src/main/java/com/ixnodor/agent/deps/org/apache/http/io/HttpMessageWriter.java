package com.ixnodor.agent.deps.org.apache.http.io;

import com.ixnodor.agent.deps.org.apache.http.HttpException;
import com.ixnodor.agent.deps.org.apache.http.HttpMessage;

import java.io.IOException;

/**
 * Abstract HTTP message writer. Internally uses {@link SessionOutputBuffer}
 * to write out lines of the HTTP message to the session output buffer. Once the message
 * has been fully submitted, the underlying session output buffer should be flushed
 * using {@link SessionOutputBuffer#flush()} to ensure the message gets fully
 * transmitted.
 *
 * @param <T> the type of {@link HttpMessage} this writer can handle.
 *
 * @see SessionOutputBuffer
 */
public interface HttpMessageWriter<T extends HttpMessage> {

    /**
     * Writes out HTTP message headers.
     *
     * @param message HTTP message.
     * @throws IOException in case of I/O error.
     * @throws HttpException in case of HTTP protocol violation.
     */
    void write(final T message) throws IOException, HttpException;

}
