/*
 * Holds the agent's logging settings: level, file naming, rotation size and count, queue and batch
 * sizes, and level-reset behaviour. resetConfig reads them all from Properties with the inherited
 * typed helpers, then applies two overrides. When agent.log.valid is false, the level and reset
 * settings fall back to their defaults. When CW_SMARTAGENT is true, the log and app file names are
 * built from appName plus a container or instance ID. The final log file name is then handed to
 * the native layer through NativeUtil, and toString renders the values only at log level 4.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.StringUtil;

import java.util.Properties;

/**
 * 日志配置.
 * 
 */
public class ConfigLogModel extends AbstractBaseConfig implements IConfigBase
{
    /**
     * 日志级别，默认：ERROR
     */
    private String logLevel = "ERROR";

    /**
     * 日志文件名称，默认：nativeagent
     */
    private String logFileName = "nativeagent";

    /**
     * 日志存储队列大小，默认：10000
     */
    private int logQueueSize = 10000;

    /**
     * 日志文件个数，默认：4
     */
    private int logFileNum = 4;

    /**
     * 日志文件大小，50M
     */
    private long logFileSize = 50;

    /**
     * 每次写一批日志的最大条数
     */
    private int logTakeSize = 30;

    /**
     * 每次写完一批日志后线程sleep毫秒数
     */
    private long logTakeSleep = 0;

    /**
     * 是否打印异常堆栈
     */
    private boolean logException = true;

    /**
     * 日志是否立即刷盘，默认：false
     */
    private boolean logFileSync = false;

    /**
     * mismatch打印日志策略，默认：ACCEPT
     */
    private String logMisMatch = "ACCEPT";

    /**
     * 是否打印日志文件，默认：true
     */
    private boolean logFileLog = true;

    /**
     * app文件名称，默认：app
     */
    private String logTxtName = "app";

    /**
     * 是否打印调试日志堆栈
     */
    private boolean logStack = false;

    /**
     * 日志级别是否重置，默认：true
     */
    private boolean logLevelReset = true;

    /**
     * 日志级别重置时长.默认：15分钟
     */
    private long logLevelResetTimes = 15;

    /**
     * 在某些主机名称下日志级别配置才生效
     */
    private boolean logValid = true;

    @Override
    public void resetConfig(Properties properties)
    {
        // All reads share one try block, so an exception stops the remaining reads and the native
        // call at the end; fields set before it keep their new values and the error is only
        // logged.
        try
        {
            logLevel = stringCfg(properties, "agent.log.level", "ERROR");
            logFileName = stringCfg(properties, "agent.log.fname", "nativeagent");
            // The setting is given in megabytes and stored in bytes: the default 50 becomes 50 ×
            // 1024 × 1024 = 52428800. The field initializer is 50, so getLogFileSize returns 50
            // until this method has run.
            logFileSize = longCfg(properties, "agent.log.size", 50L) * 1024 * 1024;
            logFileNum = intCfg(properties, "agent.log.num", 4);
            logFileLog = boolCfg(properties, "agent.filelog.enable", true);
            logException = boolCfg(properties, "agent.log.exceptions", true);
            logFileSync = boolCfg(properties, "agent.log.fsync", false);
            logMisMatch = stringCfg(properties, "agent.log.mismatch", "ACCEPT");
            logQueueSize = intCfg(properties, "agent.log.queue.size", 10000);
            logTakeSize = intCfg(properties, "agent.log.take.size", 30);
            logTakeSleep = longCfg(properties, "agent.log.take.sleep", 0L);
            // Unlike the agent.log.* keys, the app file name comes from the CW_AGENT_TXTNAME key;
            // its value is used as given, while the names built below add a .txt suffix.
            logTxtName = stringCfg(properties, "CW_AGENT_TXTNAME", "app");
            logStack = boolCfg(properties, "agent.log.debug.stack", false);
            logLevelReset = boolCfg(properties, "agent.log.level.reset", true);
            logLevelResetTimes = longCfg(properties, "agent.log.level.reset.times", 15L);
            logValid = boolCfg(properties, "agent.log.valid", true);

            // 日志配置对本主机不生效时，恢复默认日志级别及回滚设置
            if (!logValid)
            {
                // This override has to follow the reads above, or the configured level would
                // replace the reset values.
                logLevel = "ERROR";
                logLevelReset = true;
                logLevelResetTimes = 15;
            }

            boolean smartAgentEnable = boolCfg(properties, "CW_SMARTAGENT", false);
            if (smartAgentEnable)
            {
                // An appName of "[auto]" skips the renaming and leaves the names read above.
                String appName = stringCfg(properties, "appName", "javaApplication");

                if (!"[auto]".equals(appName))
                {
                    /**
                     * 容器ID优先
                     */
                    String containerId = stringCfg(properties, "CW_CONTAINER_ID", null);

                    // With appName "order" and container ID "c1", the names become
                    // "nativeagent_order_c1" and "app_order_c1.txt", and any instance ID is
                    // ignored.
                    if (!StringUtil.isEmpty(containerId))
                    {
                        logFileName = "nativeagent_" + appName + "_" + containerId;
                        logTxtName = "app_" + appName + "_" + containerId + ".txt";
                    }
                    else
                    {
                        /**
                         * 再取VM ID
                         */
                        String instanceId = stringCfg(properties, "CW_INSTANCE_ID", null);

                        // Without either ID the names carry only the app name, for example
                        // "nativeagent_order" and "app_order.txt".
                        if (StringUtil.isEmpty(instanceId))
                        {
                            logFileName = "nativeagent_" + appName;
                            logTxtName = "app_" + appName + ".txt";
                        }
                        else
                        {
                            logFileName = "nativeagent_" + appName + "_" + instanceId;
                            logTxtName = "app_" + appName + "_" + instanceId + ".txt";
                        }
                    }
                }
            }
            // Runs after every renaming branch, so the native layer gets the final name along with
            // its character count, whether or not smart-agent naming applied.
            NativeUtil.commonNativeImpl.setLogFileName(logFileName, logFileName.length());
        }
        catch (Exception e)
        {
            log.error("Exception : ", e);
        }
    }

    public String getLogLevel()
    {
        return this.logLevel;
    }

    public String getLogFileName()
    {
        return this.logFileName;
    }

    public int getLogQueueSize()
    {
        return this.logQueueSize;
    }

    public int getLogFileNum()
    {
        return this.logFileNum;
    }

    public long getLogFileSize()
    {
        return this.logFileSize;
    }

    public int getLogTakeSize()
    {
        return this.logTakeSize;
    }

    public long getLogTakeSleep()
    {
        return this.logTakeSleep;
    }

    public boolean isLogException()
    {
        return this.logException;
    }

    public boolean isLogFileSync()
    {
        return this.logFileSync;
    }

    public String getLogMisMatch()
    {
        return this.logMisMatch;
    }

    public boolean isLogFileLog()
    {
        return this.logFileLog;
    }

    public String getLogTxtName()
    {
        return this.logTxtName;
    }

    public boolean isLogStack()
    {
        return this.logStack;
    }

    public boolean isLogLevelReset()
    {
        return this.logLevelReset;
    }

    public long getLogLevelResetTimes()
    {
        // Minutes, per the level-reset description in toString; returned without conversion.
        return this.logLevelResetTimes;
    }

    public boolean isLogValid()
    {
        return logValid;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // Returns an empty string unless IxnodorLogger.isLogLevel(4L) holds.
        if (IxnodorLogger.isLogLevel(4L))
        {
            sb.append("\r\n");
            sb.append("logLevel                      = [" + this.logLevel + "] ----（日志级别，默认：ERROR）" + "\r\n");
            sb.append("logValid                      = [" + this.logValid + "] ----（生效主机，即云端日志配置可根据主机IP来进行设置，默认：true）" + "\r\n");
            sb.append("logLevelReset                 = [" + this.logLevelReset + "] ----（日志级别为非ERROR时，日志级别是否自动回滚，默认：true）" + "\r\n");
            sb.append("logLevelResetTimes            = [" + this.logLevelResetTimes + "] ----（日志级别为非ERROR时，自动回滚时效，单位：分钟，默认：15分钟）" + "\r\n");
            sb.append("logFileName                   = [" + this.logFileName + "] ----（日志文件名称，默认：javaagent）" + "\r\n");
            sb.append("logQueueSize                  = [" + this.logQueueSize + "] ----（日志存储队列大小，默认：10000）" + "\r\n");
            sb.append("logFileNum                    = [" + this.logFileNum + "] ----（日志文件个数，默认：4个）" + "\r\n");
            // Prints the byte value, so the default shows as 52428800, while the description gives
            // megabytes.
            sb.append("logFileSize                   = [" + this.logFileSize + "]B ----（日志文件大小，单位：M，默认：50M）" + "\r\n");
            sb.append("logTakeSize                   = [" + this.logTakeSize + "]条 ----（每次写一批日志的最大条数）" + "\r\n");
            sb.append("logTakeSleep                  = [" + this.logTakeSleep + "]毫秒 ----（每次写完一批日志后线程sleep时长，单位：毫秒，默认：0毫秒）" + "\r\n");
            sb.append("logException                  = [" + this.logException + "] ----（是否打印异常堆栈日志，默认：true）" + "\r\n");
            // logMisMatch is stored as read; the values ACCEPT and DENY appear only in this
            // description, and resetConfig does not check them.
            sb.append("logMisMatch                   = [" + this.logMisMatch + "] ----（打印日志规则：值可为：ACCEPT、DENY，比如logLevel设置为INFO，是打印INFO、WARN、ERROR级别的日志还是只打印INFO级别的日志，ACCEPT - 打印INFO、WARN、ERROR级别的日志；DENY - 只打印打印INFO级别的日志）" + "\r\n");
            sb.append("logFileLog                    = [" + this.logFileLog + "] ----（是否打印日志文件，默认：true）" + "\r\n");
            sb.append("logTxtName                    = [" + this.logTxtName + "] ----（app日志文件名称，默认：app）" + "\r\n");
            sb.append("logStack                      = [" + this.logStack + "] ----（是否打印调试日志堆栈信息）" + "\r\n");
        }
        return sb.toString();
    }

}
