/*
 * Hooks a fuse processor implements: take settings from AgentConfig, and reset.
 */
package com.ixnodor.agent.core.fuse;

import com.ixnodor.agent.core.config.AgentConfig;

/**
 * 熔断、恢复处理器需要实现该方法，
 */
public interface IFuseConfig {

    void setFusedConfig(AgentConfig conf);

    void reset();
}
