package com.ixnodor.agent.deps.org.apache.http.io;

/**
 * Interface that collects transport metrics such as the total number of bytes
 * transferred.
 *
 * @see com.ixnodor.agent.deps.org.apache.http.io.SessionInputBuffer
 * @see com.ixnodor.agent.deps.org.apache.http.io.SessionOutputBuffer
 */
public interface HttpTransportMetrics {

    /**
     * Total bytes moved through the buffer since it was created or last reset.
     */
    long getBytesTransferred();

    /**
     * Sets the transferred byte count back to zero.
     */
    void reset();

}
