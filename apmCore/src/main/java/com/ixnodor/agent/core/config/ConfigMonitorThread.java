/*
 * Periodic task that, while the log model enables level resets, calls IxnodorLogger.resetLogLevel
 * once level 2, 4 or 8 has stayed unchanged for longer than a configured time. It always reports
 * success and runs on a fixed 30000 ms cycle.
 */
package com.ixnodor.agent.core.config;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.base.AbstractBaseThread;

/**
 * 监控配置工作线程
 *
 */
public class ConfigMonitorThread extends AbstractBaseThread {

    private static long cycleInterval = 30000;

    private long preLogLevelResetTime = -1;
    private long preLogLevel = -1;
    private static long logLevelResetTimesDiff = 120000;

    /**
     * ConfigMonitorThread constructor
     *
     * @param servicename thread name
     */
    public ConfigMonitorThread(final String servicename) {
        super(servicename);
    }

    @Override
    public boolean process() throws Exception {
        try {
            // 日志级别
            log.info("CurrentLogLevel = [%s], Log Level process.", IxnodorLogger.getLogLevel());
            if (AgentConfig.getInstance().getLogModel().isLogLevelReset()) {
                if (preLogLevelResetTime == -1) {
                    preLogLevelResetTime = System.currentTimeMillis();
                }
                // Any change of level, including the first pass where preLogLevel is still -1,
                // restarts the timer, so the time is counted from the last change.
                if (preLogLevel != IxnodorLogger.getLogLevel()) {
                    log.info("CurrentLogLevel = [%s], Log Level rollback check start.", IxnodorLogger.getLogLevel());
                    preLogLevel = IxnodorLogger.getLogLevel();
                    preLogLevelResetTime = System.currentTimeMillis();
                }
                if (IxnodorLogger.isLogLevel(2L) || IxnodorLogger.isLogLevel(4L) || IxnodorLogger.isLogLevel(8L)) {
                    // The threshold is 120000 ms plus the configured minutes. Example: a setting
                    // of 10 gives 120000 + 600000 = 720000 ms, so a level held for 12 minutes or
                    // more is reset on the next cycle.
                    long logLevelResetTimes = logLevelResetTimesDiff + AgentConfig.getInstance().getLogModel().getLogLevelResetTimes() * 60L * 1000L;
                    if (preLogLevelResetTime <= System.currentTimeMillis() - logLevelResetTimes) {
                        log.info("CurrentLogLevel = [%s], Log Level reset.", IxnodorLogger.getLogLevel());
                        IxnodorLogger.resetLogLevel();
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Exception = ", ex);
        }

        return true;
    }

    @Override
    public long getCycleInterval() {
        return cycleInterval;
    }
}
