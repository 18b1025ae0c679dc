/*
 * Counts licence-communication failures for FuseProcessor. Its limit is fixed at 3 and does not
 * come from the config.
 */
package com.ixnodor.agent.core.fuse;

import com.ixnodor.agent.core.config.AgentConfig;

public class LicenseExcFuseProcessor extends AExcCountFuse {

    public LicenseExcFuseProcessor() {
        super("License");
    }

    @Override
    public void setFusedConfig(AgentConfig conf) {
        setErrorMax(3, 3);
    }
}
