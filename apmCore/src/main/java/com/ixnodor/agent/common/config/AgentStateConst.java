package com.ixnodor.agent.common.config;

/**
 * @Description: agent state
 * @ClassName: AgentStateConst
*/
public class AgentStateConst {

    /**
     * Codes start at 1, so 0 matches neither state.
     */
    public static final int AGENT_STATE_RUN = 1;

    public static final int AGENT_STATE_PAUSE = 2;
}
