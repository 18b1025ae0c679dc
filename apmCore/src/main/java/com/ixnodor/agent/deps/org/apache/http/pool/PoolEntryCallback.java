package com.ixnodor.agent.deps.org.apache.http.pool;

/**
 * Generic callback interface.
 *
 * @param <T> the route type that represents the opposite endpoint of a pooled
 *   connection.
 * @param <C> the connection type.
 */
public interface PoolEntryCallback<T, C> {

    /**
     * Applied to one pool entry at a time; what it does is up to the implementation.
     */
    void process(PoolEntry<T, C> entry);

}
