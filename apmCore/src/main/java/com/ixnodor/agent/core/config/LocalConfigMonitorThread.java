/*
 * Retrying worker that checks the agent's local config file path on each cycle and runs a full
 * AgentConfig refresh only when checkConfig reports true.
 */
package com.ixnodor.agent.core.config;

import com.ixnodor.agent.core.base.AbstractRetryThread;
import com.ixnodor.agent.core.config.impl.LocalConfigMonitorImpl;

/**
 * LocalConfigMonitorThread 监控Local配置文件工作线程类
 *
 */
public class LocalConfigMonitorThread extends AbstractRetryThread {

    public LocalConfigMonitorThread(final String servicename) {
        super(servicename);
    }

    @Override
    public boolean process() {
        if (LocalConfigMonitorImpl.getInstance().checkConfig(AgentConfig.getInstance().getPathModel().getAgentConfigFilePath())) {
            AgentConfig.getInstance().refresh();
        }
        return true;
    }

    @Override
    public long getCycleInterval() {
        // Read on every cycle, so a refreshed config can change the polling interval.
        return AgentConfig.getInstance().getCycleIntervalModel().getLocalConfigCycleInterval();
    }
}
