/*
 * Holds the JVM monitoring switches and the collection periods for JVM data and thread pools.
 * resetConfig fills them from a Properties object and the getters read them. Each key is read with
 * the inherited boolCfg or longCfg helper, using the same default as its field initializer. Both
 * periods then pass through ConfigUtil.compareLong with a 20-second floor. Periods are kept in
 * seconds and converted to milliseconds only by their getters, and toString renders the values
 * only at log level 4.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.ConfigUtil;

import java.util.Properties;

public class ConfigJVMModel extends AbstractBaseConfig implements IConfigBase
{
    /**
     * JVM 监控 总开关
     */
    private boolean isJvmEnable = true;

    /**
     * jvm采集周期，单位：秒，最小不能小于20秒
     */
    private long jvmInterval = 60;

    /**
     * 是否采集线程dump信息
     */
    private boolean isJvmThreadDump = false;

    /**
     * 线程池采集周期，单位：秒，最小不能小于20秒
     */
    private long jvmThreadPoolInterval = 20;

    /**
     * 是否开启线程池采集
     */
    private boolean isJvmThreadPoolEnable = true;

    @Override
    public void resetConfig(Properties properties)
    {
        // Keys are read one after another, so an exception part way through keeps the values
        // already assigned and leaves later fields as they were; the error is only logged.
        try
        {
            isJvmEnable = boolCfg(properties, "jvm.enable", true);

            jvmInterval = longCfg(properties, "jvm.interval", 60L);
            // The second argument is the 20-second floor from the field comment and the third is
            // the 60-second default.
            jvmInterval = ConfigUtil.compareLong(jvmInterval, 20L, 60L);

            isJvmThreadDump = boolCfg(properties, "jvm.thread.dump", false);

            isJvmThreadPoolEnable = boolCfg(properties, "jvm.threadpool.enable", true);

            jvmThreadPoolInterval = longCfg(properties, "jvm.threadpool.interval", 20L);
            // Here the floor and the default are both 20 seconds.
            jvmThreadPoolInterval = ConfigUtil.compareLong(jvmThreadPoolInterval, 20L, 20L);
        }
        catch (Exception e)
        {
            log.error("Exception : ", e);
        }
    }

    public boolean isJvmEnable()
    {
        return this.isJvmEnable;
    }

    public long getJvmInterval()
    {
        // Seconds to milliseconds: the default 60 becomes 60000.
        return this.jvmInterval * 1000;
    }

    public boolean isJvmThreadDump()
    {
        return this.isJvmThreadDump;
    }

    public long getJvmThreadPoolInterval()
    {
        return this.jvmThreadPoolInterval * 1000;
    }

    public boolean isJvmThreadPoolEnable()
    {
        return this.isJvmThreadPoolEnable;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Returns an empty string unless IxnodorLogger.isLogLevel(4L) holds.
        if (IxnodorLogger.isLogLevel(4L))
        {
            sb.append("\r\n");
            sb.append("jvmEnable                     = [" + this.isJvmEnable + "] ----（是否开启JVM数据采集，默认：true）" + "\r\n");
            // Prints the millisecond value from the getter, so the default shows as 60000.
            sb.append("jvmInterval                   = [" + getJvmInterval() + "]毫秒 ----（JVM数据采集周期，单位：秒，默认：60秒，最小不能小于20秒）" + "\r\n");
            sb.append("jvmThreadDump                 = [" + this.isJvmThreadDump + "] ----（是否采集线程Dump信息，默认：false）" + "\r\n");
            sb.append("jvmThreadPoolInterval         = [" + getJvmThreadPoolInterval() + "]毫秒 ----（线程池数据采集周期，单位：秒，默认：20秒，最小不能小于20秒）" + "\r\n");
            sb.append("jvmThreadPoolEnable           = [" + this.isJvmThreadPoolEnable + "] ----（是否开启线程池数据采集，默认：true）" + "\r\n");
        }
        return sb.toString();
    }

}
