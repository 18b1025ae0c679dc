package com.ixnodor.agent.deps.org.apache.http.io;

import com.ixnodor.agent.deps.org.apache.http.HttpException;
import com.ixnodor.agent.deps.org.apache.http.HttpMessage;

import java.io.IOException;

/**
 * Abstract HTTP message parser.
 *
 * @param <T> the type of {@link HttpMessage} this parser can handle.
 *
 * @see SessionInputBuffer
 */
public interface HttpMessageParser<T extends HttpMessage> {

    /**
     * Parses HTTP message head.
     *
     * @return parsed HTTP message.
     *
     * @throws IOException in case of I/O error.
     * @throws HttpException in case of HTTP protocol violation.
     */
    T parse() throws IOException, HttpException;

}
