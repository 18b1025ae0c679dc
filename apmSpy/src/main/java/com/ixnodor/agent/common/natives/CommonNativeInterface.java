/*
 * Declares the common agent calls: data-server address, symbol-id mapping, config items, six
 * levels of log output, and log path and file name. CommonNative implements them natively and
 * CommonNativeDummy as no-ops.
 */
package com.ixnodor.agent.common.natives;

public interface CommonNativeInterface{

    //设置数据服务器地址
    void setDataServer(String ip);

    /**
     * 设置Symbolid和Symbolname的映射表
     *
     */
    void setSymbolIdToMap(long Symbolid, String Symbolname, long len);

    /**
     * 设置配置项
     * @param traceKey  key
     * @param traceValue value
     */
    void setConfigItem(String traceKey, String traceValue);

    //日志等级 log
    void printTraceLog(String log);
    void printDebugLog(String log);
    void printInfoLog(String log);
    void printWarnLog(String log);
    void printErrorLog(String log);
    void printMonitorLog(String log);

    /**
     * Both log location setters take the string and its length as separate arguments.
     */
    void setLogPath(String logPath, long logPathLength);
    void setLogFileName(String logFilePath, long logFilePathLength);
}
