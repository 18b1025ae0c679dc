package com.ixnodor.agent.common.natives;

/**
 * Hands out the native bridges. The real ones are used only when the native agent's library is
 * linked (loaded with -agentpath or by System.load on attach) and native methods are not disabled;
 * otherwise, and before init, the dummies answer, so no caller fails for want of the library.
 */
public final class NativeUtil {

    public static TraceNativeInterface traceNativeImpl = new TraceNativeDummy();
    public static CommonNativeInterface commonNativeImpl = new CommonNativeDummy();
    public static PluginNativeInterface pluginNativeImpl = new PluginNativeDummy();

    private NativeUtil() {
    }

    public static synchronized void init(boolean nativeMethodDisable) {
        if (!nativeMethodDisable && isLinked()) {
            traceNativeImpl = new TraceNative();
            commonNativeImpl = new CommonNative();
            pluginNativeImpl = new PluginNative();
        } else {
            shutdown();
        }
    }

    private static boolean isLinked() {
        try {
            new CommonNative().getSendFuseState();
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    public static TraceNativeInterface getTraceNativeImpl() {
        return traceNativeImpl;
    }

    public static CommonNativeInterface getCommonNativeImpl() {
        return commonNativeImpl;
    }

    public static PluginNativeInterface getPluginNativeImpl() {
        return pluginNativeImpl;
    }

    public static synchronized void shutdown() {
        traceNativeImpl = new TraceNativeDummy();
        commonNativeImpl = new CommonNativeDummy();
        pluginNativeImpl = new PluginNativeDummy();
    }
}
