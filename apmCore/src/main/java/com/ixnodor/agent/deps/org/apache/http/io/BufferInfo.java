package com.ixnodor.agent.deps.org.apache.http.io;

/**
 * Represents minimal information about the buffer state.
 */
public interface BufferInfo {

    /**
     * Returns the number of bytes currently stored in this buffer.
     * @return The number of bytes in the buffer.
     */
    int length();

    /**
     * Returns the total size of this buffer.
     * @return The capacity of this buffer.
     */
    int capacity();

    /**
     * Returns the number of bytes available to be stored in this buffer.
     * @return The number of available bytes in the buffer.
     */
    int available();

}
