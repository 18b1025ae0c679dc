/*
 * Holds the sizing and timing of the data-processing queues and batches, read from the Properties
 * by resetConfig and exposed through getters. The defaults passed to the readers match the field
 * initializers except for the batch size. Its key is in KB and is converted to bytes on load, so a
 * fresh instance holds 2048 but holds 2,097,152 after a reset without that key. toString prints
 * the values only at log level 4.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.Properties;

/**
 * <p>
 * 进程配置模型
 * <p>
 * ========================================================================
 * project agent
 * <p>
 * ========================================================================
 */
public class ConfigProcessModel extends AbstractBaseConfig implements IConfigBase {

    /**
     *  处理数据队列个数（即处理数据线程数）
     */
    private int processQueueCount = 5;

    /**
     *  每个数据处理队列大小。
     */
    private int processQueueSize = 1024;

    /**
     *  每处理完一批数据后线程sleep时长，单位：毫秒。
     */
    private long processBatchSleepTime = 5L;

    /**
     *  从队列中取出一条数据最大等待时间,单位：毫秒。
     */
    private long processPolicySleepTime = 2000L;

    /**
     *  一个处理数据线程批量发送最大条数,单位：条。
     */
    private int processBatchCount = 20;

    /**
     * 一个处理数据线程批量发送最大大小,单位：B（配置值单位为KB，不传入单位）。
     */
    private int processBatchSize = 2048;

    public ConfigProcessModel() {
    }

    @Override
    public void resetConfig(Properties p) {
        // If reading one key throws, the fields assigned before it keep their new values, the rest
        // keep their old ones, and the error is only logged.
        try {
            processQueueCount = intCfg(p, "process.queue.count", 5);
            processBatchCount = intCfg(p, "process.batch.count", 20);

            processQueueSize = intCfg(p, "process.queue.size", 1024);
            // The KB value is multiplied by 1024, so the default 2048 gives 2,097,152 bytes. A
            // configured value above 2,097,151 overflows int and wraps.
            processBatchSize = intCfg(p, "process.batch.size", 2048) * 1024;

            processBatchSleepTime = longCfg(p, "process.batch.sleep.time", 5L);
            processPolicySleepTime = longCfg(p, "process.policy.sleep.time", 2000L);
        } catch (Exception e) {
            log.error("Exception : ", e);
        }
    }

    public int getProcessQueueCount() {
        return processQueueCount;
    }

    public int getProcessQueueSize() {
        return processQueueSize;
    }

    public long getProcessBatchSleepTime() {
        return processBatchSleepTime;
    }

    public long getProcessPolicySleepTime() {
        return processPolicySleepTime;
    }

    public int getProcessBatchCount() {
        return processBatchCount;
    }

    public int getProcessBatchSize() {
        return processBatchSize;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        if(IxnodorLogger.isLogLevel(4L)) {
            sb.append("\r\n");
            sb.append("processQueueCount             = [" + processQueueCount + "]个 ----（处理数据队列个数，单位：个）" + "\r\n");
            sb.append("processQueueSize              = [" + processQueueSize + "]个 ----（每个数据处理队列大小，单位：个）" + "\r\n");
            sb.append("processBatchSleepTime         = [" + processBatchSleepTime + "]毫秒 ----（处理完一批数据后线程sleep时长，单位：毫秒）" + "\r\n");
            sb.append("processPolicySleepTime        = [" + processPolicySleepTime + "]毫秒 ----（从队列中取出一条数据最大等待时间，单位：毫秒）" + "\r\n");
            sb.append("processBatchCount             = [" + processBatchCount + "]个 ----（发送一批数据的最大条数，单位：个）" + "\r\n");
            // The batch size is printed through its getter and is already in bytes, which is why
            // the unit shown is B.
            sb.append("processBatchSize              = [" + getProcessBatchSize() + "]B ----（发送一批数据的最大大小，单位：B）" + "\r\n");
        }
        return sb.toString();
    }
}
