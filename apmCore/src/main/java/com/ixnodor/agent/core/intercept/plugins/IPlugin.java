package com.ixnodor.agent.core.intercept.plugins;

import com.ixnodor.agent.core.AgentInstance;

/**
 * A plugin jar names its implementation in
 * META-INF/services/com.ixnodor.agent.core.intercept.plugins.IPlugin.
 */
public interface IPlugin {
    void setup(AgentInstance agent);
}
