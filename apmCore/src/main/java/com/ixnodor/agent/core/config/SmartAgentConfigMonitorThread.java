/*
 * Runs as a periodic retry task that asks the smart-agent config monitor whether the current
 * AgentConfig has changed and, if it has, refreshes AgentConfig; the pause between runs comes from
 * AgentConfig's cycle-interval model.
 */
package com.ixnodor.agent.core.config;

import com.ixnodor.agent.core.base.AbstractRetryThread;
import com.ixnodor.agent.core.config.impl.SmartAgentConfigMonitorImpl;

/**
 * Smart Agent配置信息监听检测线程
 */
public class SmartAgentConfigMonitorThread extends AbstractRetryThread {

    public SmartAgentConfigMonitorThread(final String servicename) {
        super(servicename);
    }

    @Override
    public boolean process() {
        //判断配置是否改变以便对配置进行重新解析
        if (SmartAgentConfigMonitorImpl.getInstance().checkConfig(AgentConfig.getInstance())) {
            AgentConfig.getInstance().refresh();
        }
        // Returns true whether or not a change was detected, so how this result is used is left
        // entirely to AbstractRetryThread.
        return true;
    }

    @Override
    public long getCycleInterval() {
        return AgentConfig.getInstance().getCycleIntervalModel().getSmartAgentConfigCycleInterval();
    }
}
