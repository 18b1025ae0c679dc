/*
 * A callback with one method for a result and one for an error.
 */
package com.ixnodor.agent.core;

public interface AgentCallback {

    void handleResult(Object result);
    
    void handleError(Throwable e);

}
