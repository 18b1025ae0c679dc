package com.ixnodor.agent.deps.org.apache.http.io;

import com.ixnodor.agent.deps.org.apache.http.HttpMessage;
import com.ixnodor.agent.deps.org.apache.http.config.MessageConstraints;

/**
 * {@link com.ixnodor.agent.deps.org.apache.http.io.HttpMessageParser} factory.
 *
 * @param <T> the type of {@link HttpMessage} this factory
 *    can create {@link HttpMessageParser}s for.
 */
public interface HttpMessageParserFactory<T extends HttpMessage> {

    /**
     * Creates new instance of {@link HttpMessageParser}
     *
     * @param buffer session input buffer
     * @param constraints Message constraints.
     *
     * @return HTTP message parser.
     */
    HttpMessageParser<T> create(SessionInputBuffer buffer, MessageConstraints constraints);

}
