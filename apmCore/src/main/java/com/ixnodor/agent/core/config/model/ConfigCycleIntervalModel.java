/*
 * Holds the periods of the agent's scheduled tasks. resetConfig reads each period from Properties
 * in its own unit, seconds or minutes, then passes it to ConfigUtil.compareLong together with a
 * lower limit and a default. Each getter turns the stored value into milliseconds. The
 * local-config and SmartAgent periods are never read from Properties and stay at 30000, already in
 * milliseconds. Before the first reset, every getter works from the field initialisers.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.ConfigUtil;

import java.util.Properties;

/**
 * 定时任务执行间隔相关配置
 */
public class ConfigCycleIntervalModel extends AbstractBaseConfig implements IConfigBase {
    /** 心跳同步间隔,最小20，默认60 [单位:秒] */
    private long heartBeatCycleInterval = 60L;

    /** agent证书同步间隔,最小1分钟，默认3分钟 [单位:分钟]*/
    private long licenseCycleInterval = 3L;

    /** 云端配置同步间隔,最小20，默认60 [单位:秒] */
    private long serverConfigCycleInterval = 60L;

    /** 本地配置同步间隔,默认30秒 [单位:毫秒] */
    private long localConfigCycleInterval = 30000L;

    /** smartAgent配置文件同步间隔 [单位:毫秒] */
    private long smartAgentConfigCycleInterval = 30000L;

    /** 熔断监测间隔, 最小 10 [单位:秒] */
    private long fuseInterval = 10L;

    /** 首次达到熔断条件后进入的监测间隔，最小 10 [单位:秒] */
    private long fuseBusyInterval = 10L;

    /** 主机注册失败等待时长，默认 60 秒 [单位:秒] */
    private long hostCycleInterval = 60L;

    /** JVM 监测间隔 [单位:秒] */
    private long jvmInterval = 60L;

    /** JVM ThreadPool 监测间隔 [单位:秒]*/
    private long jvmThreadPoolInterval = 20L;

    /** agent状态日志打印间隔 [单位:分钟]*/
    private long monitorInterval = 5L;

    /** sql dbcp连接池采集间隔 [单位:秒] */
    private long dbcpCycleInterval = 60L;

    /** grpc发送时间间隔 [单位:秒] */
    private long grpcSendCycleInterval = 10L;

    @Override
    public void resetConfig(Properties original) {
        try {
            heartBeatCycleInterval = longCfg(original, "heartbeat.cycle.interval", 60L);
            // The two extra arguments, 20 and 60, match the minimum and default in the field's own
            // comment. Every read below follows the same pattern: read the key, then call
            // compareLong with that key's limit and default.
            heartBeatCycleInterval = ConfigUtil.compareLong(heartBeatCycleInterval, 20L, 60L);

            licenseCycleInterval = longCfg(original, "license.cycle.interval", 3L);
            // The limit and default here are 1 and 3 because this value is in minutes; its getter
            // multiplies by 60 and then by 1000.
            licenseCycleInterval = ConfigUtil.compareLong(licenseCycleInterval, 1L, 3L);

            serverConfigCycleInterval = longCfg(original, "server.config.cycle.interval", 60L);
            serverConfigCycleInterval = ConfigUtil.compareLong(serverConfigCycleInterval, 20L, 60L);

            fuseInterval = longCfg(original, "fuse.cycle.interval", 10L);
            // fuseInterval and fuseBusyInterval pass 10 as both limit and default, and
            // jvmThreadPoolInterval below passes 20 as both.
            fuseInterval = ConfigUtil.compareLong(fuseInterval, 10L, 10L);

            fuseBusyInterval = longCfg(original, "fuse.cycle.busy.interval", 10L);
            fuseBusyInterval = ConfigUtil.compareLong(fuseBusyInterval, 10L, 10L);

            hostCycleInterval = longCfg(original, "host.cycle.interval", 60L);
            hostCycleInterval = ConfigUtil.compareLong(hostCycleInterval, 20L, 60L);

            jvmInterval = longCfg(original, "jvm.interval", 60L);
            jvmInterval = ConfigUtil.compareLong(jvmInterval, 20L, 60L);

            jvmThreadPoolInterval = longCfg(original, "jvm.threadpool.interval", 20L);
            jvmThreadPoolInterval = ConfigUtil.compareLong(jvmThreadPoolInterval, 20L, 20L);

            monitorInterval = longCfg(original, "monitor.cycle.interval", 5L);
            // monitorInterval is the other value kept in minutes, with limit 1 and default 5.
            monitorInterval = ConfigUtil.compareLong(monitorInterval, 1L, 5L);

            //SQL
            dbcpCycleInterval = longCfg(original, "sql.dbcp.cycle.interval", 60L);
            dbcpCycleInterval = ConfigUtil.compareLong(dbcpCycleInterval, 20L, 60L);

            //grpc
            grpcSendCycleInterval = longCfg(original, "grpc.send.cycle.interval", 10L);
            // The gRPC period passes the lowest limit in this method, 5 seconds, with a default of
            // 10.
            grpcSendCycleInterval = ConfigUtil.compareLong(grpcSendCycleInterval, 5L, 10L);
        } catch (Exception e) {
            // An exception stops the sequence. Fields assigned before it keep their new values,
            // and later fields keep what they held before, which on the first reset is their
            // initialiser.
            log.error("Exception : ", e);
        }
    }

    public long getHeartBeatCycleInterval(){
        // Converts seconds to milliseconds: the default 60 gives 60000.
        return heartBeatCycleInterval * 1000L;
    }

    public long getLicenseCycleInterval(){
        // Converts minutes to milliseconds through two multiplications: the default 3 gives 3 × 60
        // × 1000 = 180000.
        return this.licenseCycleInterval * 60L * 1000L;
    }

    public long getServerConfigCycleInterval(){
        return serverConfigCycleInterval * 1000L;
    }

    public long getLocalConfigCycleInterval(){
        // Returned unchanged, because the field already holds milliseconds and resetConfig never
        // assigns it.
        return localConfigCycleInterval;
    }

    public long getSmartAgentConfigCycleInterval(){
        // Like the local-config period, this is a fixed 30000 ms that resetConfig never changes.
        return smartAgentConfigCycleInterval;
    }

    public long getFuseInterval(){
        return fuseInterval * 1000L;
    }

    public long getFuseBusyInterval(){
        return fuseBusyInterval * 1000L;
    }

    public long getHostCycleInterval(){
        // A stored 20, the limit passed in resetConfig, gives 20000.
        return this.hostCycleInterval * 1000L;
    }

    public long getJvmInterval(){
        return jvmInterval * 1000L;
    }

    public long getJvmThreadPoolInterval(){
        return jvmThreadPoolInterval * 1000L;
    }

    public long getMonitorInterval(){
        // Converts minutes to milliseconds: the default 5 gives 300000.
        return monitorInterval * 60L * 1000L;
    }

    public long getDbcpCycleInterval(){
        return dbcpCycleInterval * 1000L;
    }

    public long getGrpcSendCycleInterval(){
        // The default 10 gives 10000.
        return grpcSendCycleInterval * 1000L;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Empty unless IxnodorLogger.isLogLevel(4L) holds. The printed numbers are the getters'
        // milliseconds, while the trailing notes quote the configured units, so 60 seconds shows
        // as 60000.
        if (IxnodorLogger.isLogLevel(4L)) {
            sb.append("\r\n");
            // Every line prints the getter's result rather than the raw field, so each number
            // shown is in milliseconds.
            sb.append("heartBeatCycleInterval        = [" + this.getHeartBeatCycleInterval() + "]毫秒 ----（心跳检测周期，单位：秒，默认：60秒，最小不能小于20秒）\r\n");
            sb.append("licenseCycleInterval          = [" + this.getLicenseCycleInterval() + "]毫秒 ----（license检测周期，单位：分钟，默认：3分钟，最小不能小于1分钟）\r\n");
            sb.append("serverConfigCycleInterval     = [" + this.getServerConfigCycleInterval() + "]毫秒 ----（云端配置检测周期，单位：秒，默认：60秒，最小不能小于20秒）\r\n");
            sb.append("localConfigCycleInterval      = [" + this.getLocalConfigCycleInterval() + "]毫秒 ----（本地配置文件检测周期，单位：秒，默认：30秒）\r\n");
            sb.append("smartAgentConfigCycleInterval = [" + this.getSmartAgentConfigCycleInterval() + "]毫秒 ----（SmartAgent配置文件检测周期，单位：秒，默认：30秒）\r\n");
            sb.append("fuseInterval                  = [" + this.getFuseInterval() + "]毫秒 ----（熔断检测周期，单位：秒，默认：10秒，最小不能小于10秒）\r\n");
            sb.append("fuseBusyInterval              = [" + this.getFuseBusyInterval() + "]毫秒 ----（某个条件首次达到熔断条件后的检测周期，单位：秒，默认：10秒，最小不能小于10秒）\r\n");
            sb.append("hostCycleInterval             = [" + this.getHostCycleInterval() + "]毫秒 ----（主机注册失败等待时长，单位：秒，默认：60秒，最小不能小于20秒）\r\n");
            sb.append("jvmInterval                   = [" + this.getJvmInterval() + "]毫秒 ----（JVM检测周期，单位：秒，默认：60秒，，最小不能小于20秒）\r\n");
            sb.append("jvmThreadPoolInterval         = [" + this.getJvmThreadPoolInterval() + "]毫秒 ----（线程池数据采集周期，单位：秒，默认：20秒，最小不能小于20秒）\r\n");
            sb.append("monitorInterval               = [" + this.getMonitorInterval() + "]毫秒 ----（状态页打印周期，单位：分钟，默认：5分钟，最小不能小于1分钟）\r\n");
            sb.append("dbcpCycleInterval             = [" + this.getDbcpCycleInterval() + "]毫秒 ----（数据库连接池采集周期，单位：秒，默认：60秒，最小不能小于20秒）\r\n");
            sb.append("grpcSendCycleInterval         = [" + this.getGrpcSendCycleInterval() + "]毫秒 ----（grpc检测链接存活间隔，单位：秒，默认：10秒，最小不能小于5秒）\r\n");
        }

        return sb.toString();
    }
}
