package com.ixnodor.agent.common;

/**
 * @Description: just a mark
 * @ClassName: AgentService
*/
public interface AgentService {

    void shutdown();

}
