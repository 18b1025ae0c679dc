/*
 * Holds the licence check period, which resetConfig reads in minutes from the
 * license.cycle.interval key and the getter returns in milliseconds; toString shows it only at log
 * level 4.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.ConfigUtil;

import java.util.Properties;

/**
 * License检测配置
 */
public class ConfigLicenseModel extends AbstractBaseConfig implements IConfigBase
{

    /**
     * License检测周期，单位：分钟，默认：3分钟，最小不能小于1分钟
     */
    private long licenseCycleInterval = 3;

    @Override
    public void resetConfig(Properties properties)
    {
        try
        {
            licenseCycleInterval = longCfg(properties, "license.cycle.interval", 3L);
            // compareLong gets the 1-minute floor from the field comment and the 3-minute default.
            licenseCycleInterval = ConfigUtil.compareLong(licenseCycleInterval, 1L, 3L);
        }
        catch (Exception e)
        {
            log.error("Exception : ", e);
        }
    }

    public long getLicenseCycleInterval()
    {
        // Minutes to milliseconds: the default 3 becomes 3 × 60 × 1000 = 180000.
        return this.licenseCycleInterval * 60 * 1000;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Returns an empty string unless IxnodorLogger.isLogLevel(4L) holds.
        if (IxnodorLogger.isLogLevel(4L))
        {
            sb.append("\r\n");
            sb.append("licenseCycleInterval          = [" + getLicenseCycleInterval() + "]毫秒 ----（License检测周期，单位：分钟，默认：3分钟，最小不能小于1分钟）" + "\r\n");
        }
        return sb.toString();
    }

}
