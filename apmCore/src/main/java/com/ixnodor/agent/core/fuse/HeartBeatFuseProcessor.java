/*
 * Counts heartbeat failures for FuseProcessor, taking its limit from the configured heartbeat
 * exception maximum.
 */
package com.ixnodor.agent.core.fuse;

import com.ixnodor.agent.core.config.AgentConfig;

public class HeartBeatFuseProcessor extends AExcCountFuse {
    public HeartBeatFuseProcessor() {
        super("HeartBeat");
    }

    @Override
    public void setFusedConfig(AgentConfig conf) {
        setErrorMax(conf.getFuseModel().getFuseHeartBeatExcMaxCount(), 3);
    }
}
