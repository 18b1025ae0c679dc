/*
 * Implements CommonNativeInterface with empty method bodies, so settings and log lines passed to
 * it are thrown away and no native library is needed. It has no getSendFuseState, unlike
 * CommonNative.
 */
package com.ixnodor.agent.common.natives;

/**
 * Holds no fields, so calls on any instance leave nothing behind to read later.
 */
public class CommonNativeDummy implements CommonNativeInterface{

    @Override
    public void setDataServer(String ip) {}

    @Override
    public void setSymbolIdToMap(long Symbolid, String Symbolname, long len) {}

    @Override
    public void setConfigItem(String key, String value) {}

    @Override
    public void printTraceLog(String log) {}

    @Override
    public void printDebugLog(String log) {}

    @Override
    public void printInfoLog(String log) {}

    @Override
    public void printWarnLog(String log) {}

    @Override
    public void printErrorLog(String log) {}

    @Override
    public void printMonitorLog(String log) {}

    @Override
    public void setLogPath(String logPath, long logPathLength) {}

    @Override
    public void setLogFileName(String logFilePath, long logFilePathLength) {}
}
