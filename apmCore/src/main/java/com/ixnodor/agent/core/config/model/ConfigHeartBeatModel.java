/*
 * Holds the heartbeat period: resetConfig reads heartbeat.cycle.interval in seconds with default
 * 60 and passes it through ConfigUtil.compareLong, the getter returns milliseconds, and toString
 * prints it only at log level 4.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.ConfigUtil;

import java.util.Properties;

public class ConfigHeartBeatModel extends AbstractBaseConfig implements IConfigBase {

    //心跳周期（单位：秒），默认：60秒，最小不能小于20秒
    private long heartBeatCycleInterval = 60;  //对应配置:heartbeat.cycle.interval

    @Override
    public void resetConfig(Properties configMap) {
        try {
            //心跳周期（单位：秒），默认：60秒，最小不能小于20秒
            heartBeatCycleInterval = longCfg(configMap, "heartbeat.cycle.interval", 60l);
            // The bound arguments here are 20 and 60, not the 10 and 10 used for the fuse
            // intervals; if the read throws, the catch logs it and the previous value stays.
            heartBeatCycleInterval = ConfigUtil.compareLong(heartBeatCycleInterval, 20, 60);
        } catch (Exception ex) {
            log.error("Exception : ", ex);
        }
    }

    public long getHeartBeatCycleInterval() {
        // Seconds to milliseconds, e.g. the default 60 returns 60000.
        return heartBeatCycleInterval * 1000;
    }

    @Override
    public String toString() {
        StringBuilder objValue = new StringBuilder();
        if (IxnodorLogger.isLogLevel(4L)) {
            objValue.append("\r\n");
            objValue.append("heartBeatCycleInterval        = [" + getHeartBeatCycleInterval() + "]毫秒 ----（心跳检测周期，单位：秒，默认：60秒，最小不能小于20秒）" + "\r\n");
        }
        return objValue.toString();
    }

}
