package com.ixnodor.agent.deps.org.apache.http.io;

import com.ixnodor.agent.deps.org.apache.http.HttpMessage;

/**
 * {@link com.ixnodor.agent.deps.org.apache.http.io.HttpMessageWriter} factory.
 *
 * @param <T> the type of {@link HttpMessage} this factory
 *    can create {@link HttpMessageWriter}s for.
 */
public interface HttpMessageWriterFactory<T extends HttpMessage> {

    /**
     * Creates new instance of {@link HttpMessageWriter} based on the given
     * session output buffer.
     *
     * @param outbuffer session output buffer.
     *
     * @return HTTP message writer.
     */
    HttpMessageWriter<T> create(final SessionOutputBuffer outbuffer);

}
