/*
 * Sends the shared agent settings and log calls of CommonNativeInterface, plus getSendFuseState,
 * to native code through JNI. No method has a Java body, so each call needs the native library
 * loaded and linked first, or the JVM throws UnsatisfiedLinkError. getSendFuseState is declared
 * only here, so code holding a CommonNativeInterface or a CommonNativeDummy cannot reach it.
 */
package com.ixnodor.agent.common.natives;

/**
 * 用于设置/获取常见参数,如Log路径
 */
public class CommonNative implements CommonNativeInterface{

    //设置数据服务器地址
    @Override
    public native void setDataServer(String ip);

    /**
     * 设置Symbolid和Symbolname的映射表
     *
     */
    @Override
    public native void setSymbolIdToMap(long Symbolid, String Symbolname, long len);

    /**
     * 设置配置项
     * @param key  key
     * @param value value
     */
    @Override
    public native void setConfigItem(String key, String value);

    @Override
    public native void printTraceLog(String log);
    @Override
    public native void printDebugLog(String log);
    @Override
    public native void printInfoLog(String log);
    @Override
    public native void printWarnLog(String log);
    @Override
    public native void printErrorLog(String log);
    @Override
    public native void printMonitorLog(String log);

    /**
     * The length is a separate long and is not computed from logPath here, so the native side gets
     * whatever value the caller passes.
     */
    @Override
    public native void setLogPath(String logPath, long logPathLength);
    @Override
    public native void setLogFileName(String logFilePath, long logFilePathLength);

    //获取发送熔断状态
    public native boolean getSendFuseState();

}
