/*
 * Holds the host cycle interval: resetConfig reads host.cycle.interval in seconds with default 60,
 * bounds it through ConfigUtil.compareLong, the getter returns milliseconds, and toString prints
 * it only at log level 4.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.ConfigUtil;

import java.util.Properties;

public class ConfigHostModel extends AbstractBaseConfig implements IConfigBase {

    private long hostCycleInterval = 60;  //对应配置:host.cycle.interval

    @Override
    public void resetConfig(Properties configMap) {
        try {
            //主机注册周期（单位：秒），默认：60秒，最小不能小于20秒
            hostCycleInterval = longCfg(configMap, "host.cycle.interval", 60l);
            // Uses the same 20 and 60 arguments as the heartbeat interval; on an exception the
            // catch logs it and the previous value stays.
            hostCycleInterval = ConfigUtil.compareLong(hostCycleInterval, 20, 60);
        } catch (Exception ex) {
            log.error("Exception : ", ex);
        }
    }

    public long getHostCycleInterval() {
        // Seconds to milliseconds, e.g. a configured 30 returns 30000.
        return hostCycleInterval * 1000;
    }

    @Override
    public String toString() {
        StringBuilder objValue = new StringBuilder();
        if (IxnodorLogger.isLogLevel(4L)) {
            objValue.append("\r\n");
            objValue.append("hostCycleInterval             = [" + getHostCycleInterval() + "]毫秒 ----（主机注册失败等待时长，单位：秒，默认：60秒）" + "\r\n");
        }
        return objValue.toString();
    }

}
