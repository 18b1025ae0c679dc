package com.ixnodor.agent.deps.org.apache.http.pool;

import java.io.IOException;

/**
 * Connection factory used for creation of new persistent connections.
 *
 * @param <T> the route type that represents the opposite endpoint of a pooled
 *   connection.
 * @param <C> the connection type.
 */
public interface ConnFactory<T, C> {

    /**
     * Opens a new connection to the given route. I/O failures are passed to the caller.
     */
    C create(T route) throws IOException;

}
