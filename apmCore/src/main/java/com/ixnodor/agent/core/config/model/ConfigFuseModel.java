/*
 * Holds the agent's fuse (circuit-breaker) settings: a master switch, a normal and a busy check
 * interval, and for each of JVM heap, GC time, system memory and system CPU a threshold
 * percentage, a recovery margin and consecutive busy and free count limits, plus exception-count
 * limits for heartbeat and data upload. resetConfig fills every field from a Properties object
 * through the typed readers boolCfg, longCfg, doubleCfg and intCfg, each given a fixed default.
 * The getters hand the values out unchanged, except that the two intervals are converted from
 * seconds to milliseconds. toString lists every setting, but only when the logger is at level 4.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.ConfigUtil;

import java.util.Properties;

/**
 * 熔断配置
 */
public class ConfigFuseModel extends AbstractBaseConfig implements IConfigBase {

    /**
     * Each field below starts at the same value that resetConfig passes as the default for its
     * key, so the starting state and the fallbacks agree.
     */
    private boolean fuseEnable = false;                //熔断 对应配置:fuse
    /**
     * Stored in seconds as read; only getFuseInterval converts it, so code reading the field
     * directly must not treat it as milliseconds.
     */
    private long fuseInterval = 10;                    //每多少时间检测一次熔断情况 对应配置（单位：s）:fuse.cycle.interval

    /**
     * Also kept in seconds and converted to milliseconds only by getFuseBusyInterval.
     */
    private long fuseBusyInterval = 10;                //某个条件首次达到熔断条件后的检测周期（单位：s，默认：10秒）:fuse.cycle.busy.interval

    /**
     * The threshold and recovery percentages are assigned straight from doubleCfg, and resetConfig
     * applies no range check of its own, so a value above 100 or below 0 is kept as read.
     */
    private double fuseJvmMemUsedPercent = 80;         //JVM堆内存使用百分比熔断阀值（单位：%）:fuse.heap.usedpercent
    private double fuseJvmMemRecoveryPercent = 5;      //JVM堆内存使用百分比阀值的恢复判断浮动  :fuse.jvm.heap.recovery.percent
    /**
     * The busy and free counts are likewise taken from intCfg without any bound applied in this
     * class.
     */
    private int fuseJvmMemBusyMaxCount = 3;            //JVM堆内存     连续大于阀值，最大判断次数  :fuse.jvm.heapused.busy.max.count
    private int fuseJvmMemFreeMaxCount = 3;            //JVM堆内存     连续小于阀值，最大判断次数  :fuse.jvm.heapused.free.max.count
    private double fuseJvmGCTimePercent = 10;          //JVM的GC时间在CPU总时间占比  :fuse.gc.timepercent
    private double fuseJvmGCTimeRecoveryPercent = 5;   //JVM的GC时间在CPU总时间占比阀值的恢复判断浮动 :fuse.jvm.gc.recovery.percent
    private int fuseJvmGCTimeBusyMaxCount = 3;         //JVM的GC时间在CPU总时间     连续大于阀值，最大判断次数  :fuse.jvm.gctime.busy.max.count
    private int fuseJvmGCTimeFreeMaxCount = 3;         //JVM的GC时间在CPU总时间     连续小于阀值，最大判断次数  :fuse.jvm.gctime.free.max.count
    private double fuseSysMemUsedPercent = 80;         //系统内存使用百分比熔断阀值（单位：%） :fuse.sysmem.usedpercent
    private double fuseSysMemRecoveryPercent = 5;      //系统内存使用百分比阀值的恢复判断浮动 :fuse.sys.mem.recovery.percent
    private int fuseSysMemBusyMaxCount = 3;            //系统内存      连续大于阀值，最大判断次数  :fuse.sys.memused.busy.max.count
    private int fuseSysMemFreeMaxCount = 3;            //系统内存      连续小于阀值，最大判断次数  :fuse.sys.memused.free.max.count
    private double fuseSysCpuUsedPercent = 80;         //系统CPU使用百分比熔断阀值（单位：%） :fuse.syscpu.timepercent
    private double fuseSysCpuRecoveryPercent = 5;      //系统CPU使用百分比阀值的恢复判断浮动 :fuse.sys.cpu.recovery.percent
    private int fuseSysCpuBusyMaxCount = 3;            //系统CPU       连续大于阀值，最大判断次数 :fuse.sys.cpuused.busy.max.count
    private int fuseSysCpuFreeMaxCount = 3;            //系统CPU       连续小于阀值，最大判断次数 :fuse.sys.cpuused.free.max.count

    /**
     * The exception limits are plain counts with no clamping here; the upload limit defaults to 10
     * while the heartbeat limit defaults to 3.
     */
    private int fuseHeartBeatExcMaxCount = 3;            //心跳接口异常最大检测次数 :fuse.heartbeat.exc.max.count
    private int fuseSendDataExcMaxCount = 10;            //上传数据接口异常最大检测次数 :fuse.senderror.max.count

    /**
     * Reloads every setting from configMap, key by key in the order written; each successful read
     * overwrites the previous value, so a second call with different properties replaces the
     * earlier configuration.
     */
    @Override
    public void resetConfig(Properties configMap) {
        // If any read throws, the catch only logs it: fields assigned before the failing key keep
        // their new values and the later ones keep their old values, so the object can end up
        // holding a mix of old and new settings.
        try {
            //熔断总开关 对应配置:fuse
            fuseEnable = boolCfg(configMap, "fuse", false);
            //熔断检测周期-普通（单位：秒）  最小不能小于10秒
            fuseInterval = longCfg(configMap, "fuse.cycle.interval", 10L);
            // The raw seconds value is passed to ConfigUtil.compareLong with 10 and 10 before it
            // is stored; how an out-of-range value is adjusted is decided there, and the getter
            // multiplies whatever it returns by 1000.
            fuseInterval = ConfigUtil.compareLong(fuseInterval, 10, 10);

            //熔断检测周期-某个条件首次达到熔断条件后的检测周期（单位：秒，默认：10秒）  最小不能小于10秒
            fuseBusyInterval = longCfg(configMap, "fuse.cycle.busy.interval", 10L);
            // Treated with the same compareLong arguments as fuseInterval, so both intervals are
            // bounded identically.
            fuseBusyInterval = ConfigUtil.compareLong(fuseBusyInterval, 10, 10);

            //JVM堆内存使用百分比熔断阀值（单位：%） :fuse.heap.usedpercent
            fuseJvmMemUsedPercent = doubleCfg(configMap, "fuse.heap.usedpercent", 80.0);
            //JVM堆内存使用百分比阀值的恢复判断浮动  :fuse.jvm.heap.recovery.percent
            fuseJvmMemRecoveryPercent = doubleCfg(configMap, "fuse.jvm.heap.recovery.percent", 5.0);
            //JVM堆内存     连续大于阀值，最大判断次数  :fuse.jvm.heapused.busy.max.count
            fuseJvmMemBusyMaxCount = intCfg(configMap, "fuse.jvm.heapused.busy.max.count", 3);
            //JVM堆内存     连续小于阀值，最大判断次数  :fuse.jvm.heapused.free.max.count
            fuseJvmMemFreeMaxCount = intCfg(configMap, "fuse.jvm.heapused.free.max.count", 3);
            //JVM的GC时间在CPU总时间占比  :fuse.gc.timepercent
            fuseJvmGCTimePercent = doubleCfg(configMap, "fuse.gc.timepercent", 10.0);
            //JVM的GC时间在CPU总时间占比阀值的恢复判断浮动 :fuse.jvm.gc.recovery.percent
            fuseJvmGCTimeRecoveryPercent = doubleCfg(configMap, "fuse.jvm.gc.recovery.percent", 5.0);
            //JVM的GC时间在CPU总时间     连续大于阀值，最大判断次数  :fuse.jvm.gctime.busy.max.count
            fuseJvmGCTimeBusyMaxCount = intCfg(configMap, "fuse.jvm.gctime.busy.max.count", 3);
            //JVM的GC时间在CPU总时间     连续小于阀值，最大判断次数  :fuse.jvm.gctime.free.max.count
            fuseJvmGCTimeFreeMaxCount = intCfg(configMap, "fuse.jvm.gctime.free.max.count", 3);

            //系统内存使用百分比熔断阀值（单位：%） :fuse.sysmem.usedpercent
            fuseSysMemUsedPercent = doubleCfg(configMap, "fuse.sysmem.usedpercent", 80.0);
            //系统内存使用百分比阀值的恢复判断浮动 :fuse.sys.mem.recovery.percent
            fuseSysMemRecoveryPercent = doubleCfg(configMap, "fuse.sys.mem.recovery.percent", 5.0);
            //系统内存      连续大于阀值，最大判断次数  :fuse.sys.memused.busy.max.count
            fuseSysMemBusyMaxCount = intCfg(configMap, "fuse.sys.memused.busy.max.count", 3);
            //系统内存      连续小于阀值，最大判断次数  :fuse.sys.memused.free.max.count
            fuseSysMemFreeMaxCount = intCfg(configMap, "fuse.sys.memused.free.max.count", 3);

            //系统CPU使用百分比熔断阀值（单位：%） :fuse.syscpu.timepercent
            fuseSysCpuUsedPercent = doubleCfg(configMap, "fuse.syscpu.timepercent", 80.0);
            //系统CPU使用百分比阀值的恢复判断浮动 :fuse.sys.cpu.recovery.percent
            fuseSysCpuRecoveryPercent = doubleCfg(configMap, "fuse.sys.cpu.recovery.percent", 5.0);
            //系统CPU       连续大于阀值，最大判断次数 :fuse.sys.cpuused.busy.max.count
            fuseSysCpuBusyMaxCount = intCfg(configMap, "fuse.sys.cpuused.busy.max.count", 3);
            //系统CPU       连续小于阀值，最大判断次数 :fuse.sys.cpuused.free.max.count
            fuseSysCpuFreeMaxCount = intCfg(configMap, "fuse.sys.cpuused.free.max.count", 3);

            //心跳接口异常最大检测次数 :fuse.heartbeat.exc.max.count
            fuseHeartBeatExcMaxCount = intCfg(configMap, "fuse.heartbeat.exc.max.count", 3);
            //上传数据接口异常最大检测次数 :fuse.senderror.max.count
            fuseSendDataExcMaxCount = intCfg(configMap, "fuse.senderror.max.count", 10);


        } catch (Exception ex) {
            // Logging and swallowing here means an Exception from a bad property does not reach
            // the caller of resetConfig.
            log.error("Exception : ", ex);
        }
    }


    public boolean isFuseEnable() {
        return fuseEnable;
    }

    /**
     * Converts the stored seconds to milliseconds, e.g. a configured 15 returns 15000 and the
     * default 10 returns 10000.
     */
    public long getFuseInterval() {
        return fuseInterval * 1000;
    }

    /**
     * Same seconds-to-milliseconds conversion as getFuseInterval, e.g. 20 seconds returns 20000.
     */
    public long getFuseBusyInterval() {
        return fuseBusyInterval * 1000;
    }


    public double getFuseJvmMemUsedPercent() {
        return fuseJvmMemUsedPercent;
    }

    public double getFuseJvmMemRecoveryPercent() {
        return fuseJvmMemRecoveryPercent;
    }

    public int getFuseJvmMemBusyMaxCount() {
        return fuseJvmMemBusyMaxCount;
    }

    public int getFuseJvmMemFreeMaxCount() {
        return fuseJvmMemFreeMaxCount;
    }

    public double getFuseJvmGCTimePercent() {
        return fuseJvmGCTimePercent;
    }

    public double getFuseJvmGCTimeRecoveryPercent() {
        return fuseJvmGCTimeRecoveryPercent;
    }

    public int getFuseJvmGCTimeBusyMaxCount() {
        return fuseJvmGCTimeBusyMaxCount;
    }

    public int getFuseJvmGCTimeFreeMaxCount() {
        return fuseJvmGCTimeFreeMaxCount;
    }

    public double getFuseSysMemUsedPercent() {
        return fuseSysMemUsedPercent;
    }

    public double getFuseSysMemRecoveryPercent() {
        return fuseSysMemRecoveryPercent;
    }

    public int getFuseSysMemBusyMaxCount() {
        return fuseSysMemBusyMaxCount;
    }

    public int getFuseSysMemFreeMaxCount() {
        return fuseSysMemFreeMaxCount;
    }

    public double getFuseSysCpuUsedPercent() {
        return fuseSysCpuUsedPercent;
    }

    public double getFuseSysCpuRecoveryPercent() {
        return fuseSysCpuRecoveryPercent;
    }

    public int getFuseSysCpuBusyMaxCount() {
        return fuseSysCpuBusyMaxCount;
    }

    public int getFuseSysCpuFreeMaxCount() {
        return fuseSysCpuFreeMaxCount;
    }

    public int getFuseHeartBeatExcMaxCount() {
        return fuseHeartBeatExcMaxCount;
    }

    public int getFuseSendDataExcMaxCount() {
        return fuseSendDataExcMaxCount;
    }

    /**
     * Returns an empty string unless IxnodorLogger.isLogLevel(4L) holds, so concatenating it into
     * a log message adds nothing at other levels.
     */
    @Override
    public String toString() {
        StringBuilder objValue = new StringBuilder();
        if (IxnodorLogger.isLogLevel(4L)) {
            objValue.append("\r\n");
            objValue.append("fuseEnable                    = [" + fuseEnable + "] ----（本地配置Agent熔断）" + "\r\n");
            // The interval lines print the getter results, so the bracketed number is in
            // milliseconds (10000 for the default) even though the trailing label speaks of
            // seconds.
            objValue.append("fuseInterval                  = [" + getFuseInterval() + "]毫秒 ----（熔断检测周期，单位：秒，默认：10秒，最小不能小于10秒）" + "\r\n");

            objValue.append("fuseBusyInterval              = [" + getFuseBusyInterval() + "]毫秒 ----（某个条件首次达到熔断条件后的检测周期，单位：秒，默认：10秒，最小不能小于10秒）" + "\r\n");

            // From here on the raw fields are printed, so a percentage appears as read, e.g. 80.0
            // for the default heap threshold, followed by a % sign.
            objValue.append("fuseJvmMemUsedPercent         = [" + fuseJvmMemUsedPercent + "]% ----（JVM堆内存使用率，单位：百分比，默认：80%）" + "\r\n");
            objValue.append("fuseJvmMemRecoveryPercent     = [" + fuseJvmMemRecoveryPercent + "]% ----（熔断后JVM堆内存恢复判断浮动百分比，单位：百分比，默认：5%）" + "\r\n");
            objValue.append("fuseJvmMemBusyMaxCount        = [" + fuseJvmMemBusyMaxCount + "]次 ----（JVM内存连续超过阈值最大检测次数，默认：3次）" + "\r\n");
            objValue.append("fuseJvmMemFreeMaxCount        = [" + fuseJvmMemFreeMaxCount + "]次 ----（JVM内存连续低于阈值最大检测次数，默认：3次）" + "\r\n");

            objValue.append("fuseJvmGCTimePercent          = [" + fuseJvmGCTimePercent + "]% ----（GC时间占用CPU时间百分比，单位：百分比，默认：10%）" + "\r\n");
            objValue.append("fuseJvmGCTimeRecoveryPercent  = [" + fuseJvmGCTimeRecoveryPercent + "]% ----（熔断后GC时间占用CPU时间恢复判断浮动百分比，单位：百分比，默认：5%）" + "\r\n");
            objValue.append("fuseJvmGCTimeBusyMaxCount     = [" + fuseJvmGCTimeBusyMaxCount + "]次 ----（GC时间占用CPU时间连续超过阈值最大检测次数，默认：3次）" + "\r\n");
            objValue.append("fuseJvmGCTimeFreeMaxCount     = [" + fuseJvmGCTimeFreeMaxCount + "]次 ----（GC时间占用CPU时间连续低于阈值最大检测次数，默认：3次）" + "\r\n");

            objValue.append("fuseSysMemUsedPercent         = [" + fuseSysMemUsedPercent + "]% ----（系统内存使用率，单位：百分比，默认：80%）" + "\r\n");
            objValue.append("fuseSysMemRecoveryPercent     = [" + fuseSysMemRecoveryPercent + "]% ----（熔断后系统内存恢复判断浮动百分比，单位：百分比，默认：5%）" + "\r\n");
            objValue.append("fuseSysMemBusyMaxCount        = [" + fuseSysMemBusyMaxCount + "]次 ----（系统内存连续超过阈值最大检测次数，默认：3次）" + "\r\n");
            objValue.append("fuseSysMemFreeMaxCount        = [" + fuseSysMemFreeMaxCount + "]次 ----（系统内存连续低于阈值最大检测次数，默认：3次）" + "\r\n");

            objValue.append("fuseSysCpuUsedPercent         = [" + fuseSysCpuUsedPercent + "]% ----（系统CPU使用率，单位：百分比，默认：80%）" + "\r\n");
            objValue.append("fuseSysCpuRecoveryPercent     = [" + fuseSysCpuRecoveryPercent + "]% ----（熔断后系统CPU恢复判断浮动百分比，单位：百分比，默认：5%）" + "\r\n");
            objValue.append("fuseSysCpuBusyMaxCount        = [" + fuseSysCpuBusyMaxCount + "]次 ----（系统CPU连续超过阈值最大检测次数，默认：3次）" + "\r\n");
            objValue.append("fuseSysCpuFreeMaxCount        = [" + fuseSysCpuFreeMaxCount + "]次 ----（系统CPU连续低于阈值最大检测次数，默认：3次）" + "\r\n");

            objValue.append("fuseHeartBeatExcMaxCount      = [" + fuseHeartBeatExcMaxCount + "]次 ----（心跳接口异常最大检测次数，默认：3次）" + "\r\n");
            objValue.append("fuseSendDataExcMaxCount       = [" + fuseSendDataExcMaxCount + "]次 ----（上传数据接口异常最大检测次数，默认：10次）" + "\r\n");

        }
        return objValue.toString();
    }

}
