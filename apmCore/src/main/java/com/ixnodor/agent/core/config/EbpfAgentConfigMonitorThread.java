/*
 * Polls for eBPF agent configuration updates on a retry loop: each cycle asks the monitor
 * singleton to check the config and refreshes the shared AgentConfig when that check returns true,
 * pacing itself from the config's interval model.
 */
package com.ixnodor.agent.core.config;

import com.ixnodor.agent.core.base.AbstractRetryThread;
import com.ixnodor.agent.core.config.impl.EbpfAgentConfigMonitorImpl;

/**
 * ebpf agent 配置更新监听线程
 */
public class EbpfAgentConfigMonitorThread extends AbstractRetryThread {
    public EbpfAgentConfigMonitorThread(String servicename) {
        super(servicename);
    }

    @Override
    public boolean process() {
        AgentConfig agentConfig = super.getAgentConfig();
        if (agentConfig != null) {
            if (EbpfAgentConfigMonitorImpl.getInstance().checkConfig(null)) {
                agentConfig.refresh();
            }
        }
        // Reports true whether or not a refresh happened.
        return true;
    }

    @Override
    public long getCycleInterval() {
        AgentConfig agentConfig = super.getAgentConfig();
        if (agentConfig != null) {
            return agentConfig.getCycleIntervalModel().getSmartAgentConfigCycleInterval();
        }
        // Without a config, the fallback cycle is 30,000 ms.
        return 1000L * 30;
    }
}
