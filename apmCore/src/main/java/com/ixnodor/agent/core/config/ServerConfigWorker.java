/*
 * Retrying worker that asks the server config monitor to check for configuration on each cycle,
 * passing null, and returns that result to its base class; the constructor sets three retries.
 */
package com.ixnodor.agent.core.config;

import com.ixnodor.agent.core.base.AbstractRetryThread;
import com.ixnodor.agent.core.config.impl.ServerConfigMonitorImpl;

/**
 * ServerConfigWorker 监控工作线程类
 *
 */
public class ServerConfigWorker extends AbstractRetryThread {

    public ServerConfigWorker(final String servicename) {
        super(servicename);
        super.setDirectSleep(false);
        super.setRetryCount(3);
    }

    @Override
    public boolean process() {
        return ServerConfigMonitorImpl.getInstance().checkConfig(null);
    }

    @Override
    public long getCycleInterval() {
        return AgentConfig.getInstance().getCycleIntervalModel().getServerConfigCycleInterval();
    }
}
