/*
 * Static entry points that hand instrumentation events (submits, method enters, returns and
 * errors) to whichever AbstractIxnodorSpy implementation is installed. All of them share the one
 * static ixnodorSpy field: setIxnodorSpy installs the implementation, the forwarding methods read
 * it, and shutdown releases it. Each forwarding method does nothing while no implementation is
 * installed. It catches any Throwable the implementation throws and logs the message through the
 * native error log instead of rethrowing it. The instrumented caller therefore carries on as if
 * the call had succeeded.
 */
package com.ixnodor.agent.spy;

import com.ixnodor.agent.common.natives.NativeUtil;

public class IxnodorSpy {
    /**
     * Null means calls are not forwarded. It is set through setIxnodorSpy and cleared by
     * shutdown.
     */
    public static AbstractIxnodorSpy ixnodorSpy;

    /**
     * 用来做框架代理的抽象类
     */
    public static abstract class AbstractIxnodorSpy {
        public abstract void submit(int stage, int id, int submitFlags, Object[] vals, int begin, int isStaticMethod);
        /**
         * Each operation has a twin that takes a SkipFlag; the static wrappers pass that flag
         * object through as given and never read or change it themselves.
         */
        public abstract void submit(int stage, int id, int submitFlags, Object[] vals, int begin, int isStaticMethod,SkipFlag flag);
        public abstract void logEnter(int begin, int classId, int methodId, int signatureId, String className, String methodName);
        public abstract void logEnter(int begin, int classId, int methodId, int signatureId, SkipFlag flag, String className, String methodName);
        public abstract void logReturn(int begin, int lineNumber, int whiteList, String className, String methodName, int classId, int methodId);
        public abstract void logReturn(int begin, int lineNumber, int whiteList, SkipFlag flag, String className, String methodName, int classId, int methodId);
        public abstract void logError(Throwable exception, int begin, int whiteList);
        public abstract void logError(Throwable exception, int begin, int whiteList, SkipFlag flag);
        public abstract void shutdown();
    }

    /**
     * Replaces any installed implementation without calling its shutdown; passing null stops
     * forwarding as shutdown does, but the old implementation is not notified.
     */
    public static void setIxnodorSpy(AbstractIxnodorSpy ixnodorSpy) {
        IxnodorSpy.ixnodorSpy = ixnodorSpy;
    }

    public static void submit(int stage, int id, int submitFlags, Object[] vals, int begin, int isStaticMethod) {
        try {
            if (IxnodorSpy.ixnodorSpy != null) {
                ixnodorSpy.submit(stage, id, submitFlags, vals, begin, isStaticMethod);
            }
        }catch (Throwable t) {
            // Only the message is logged, not the stack trace; a Throwable without a message is
            // logged as "...error is null", since String.format renders a null argument as null.
            NativeUtil.getCommonNativeImpl().printErrorLog(String.format("IxnodorSpy submit fail,error is %s",t.getMessage()));
        }
    }

    public static void submit(int stage, int id, int submitFlags, Object[] vals, int begin, int isStaticMethod,SkipFlag flag) {
        try {
            if (IxnodorSpy.ixnodorSpy != null) {
                ixnodorSpy.submit(stage, id, submitFlags, vals, begin, isStaticMethod, flag);
            }
        }catch (Throwable t) {
            NativeUtil.getCommonNativeImpl().printErrorLog(String.format("IxnodorSpy submit fail,error is %s",t.getMessage()));
        }
    }

    public static void logEnter(int begin, int classId, int methodId, int signatureId, String className, String methodName) {
        try {
            if (IxnodorSpy.ixnodorSpy != null) {
                ixnodorSpy.logEnter(begin,classId,methodId,signatureId,className,methodName);
            }
        }catch (Throwable t) {
            NativeUtil.getCommonNativeImpl().printErrorLog(String.format("IxnodorSpy logEnter fail,error is %s",t.getMessage()));
        }
    }

    public static void logEnter(int begin, int classId, int methodId, int signatureId, SkipFlag flag, String className, String methodName) {
        try {
            if (IxnodorSpy.ixnodorSpy != null) {
                ixnodorSpy.logEnter(begin,classId,methodId,signatureId,flag,className,methodName);
            }
        }catch (Throwable t) {
            NativeUtil.getCommonNativeImpl().printErrorLog(String.format("IxnodorSpy logEnter fail,error is %s",t.getMessage()));
        }
    }

    public static void logReturn(int begin, int lineNumber, int whiteList, String className, String methodName, int classId, int methodId) {
        try {
            if (IxnodorSpy.ixnodorSpy != null) {
                ixnodorSpy.logReturn(begin,lineNumber,whiteList,className,methodName,classId,methodId);
            }
        }catch (Throwable t) {
            NativeUtil.getCommonNativeImpl().printErrorLog(String.format("IxnodorSpy logReturn fail,error is %s",t.getMessage()));
        }
    }

    public static void logReturn(int begin, int lineNumber, int whiteList, SkipFlag flag, String className, String methodName, int classId, int methodId) {
        try {
            if (IxnodorSpy.ixnodorSpy != null) {
                ixnodorSpy.logReturn(begin,lineNumber,whiteList,flag,className,methodName,classId,methodId);
            }
        }catch (Throwable t) {
            NativeUtil.getCommonNativeImpl().printErrorLog(String.format("IxnodorSpy logReturn fail,error is %s",t.getMessage()));
        }
    }

    /**
     * The exception passed in is only forwarded, not rethrown here; any Throwable the
     * implementation raises while handling it is caught and logged by this method.
     */
    public static void logError(Throwable exception, int begin, int whiteList) {
        try {
            if (IxnodorSpy.ixnodorSpy != null) {
                ixnodorSpy.logError(exception,begin,whiteList);
            }
        }catch (Throwable t) {
            NativeUtil.getCommonNativeImpl().printErrorLog(String.format("IxnodorSpy logError fail,error is %s",t.getMessage()));
        }
    }

    public static void logError(Throwable exception, int begin, int whiteList, SkipFlag flag) {
        try {
            if (IxnodorSpy.ixnodorSpy != null) {
                ixnodorSpy.logError(exception,begin,whiteList,flag);
            }
        }catch (Throwable t) {
            NativeUtil.getCommonNativeImpl().printErrorLog(String.format("IxnodorSpy logError fail,error is %s",t.getMessage()));
        }
    }

    /**
     * Unlike the other methods this has no try/catch: if the implementation's shutdown throws, the
     * exception reaches the caller and the field stays set.
     */
    public static void shutdown() {
        if (IxnodorSpy.ixnodorSpy != null) {
            ixnodorSpy.shutdown();
            // Cleared only after shutdown returns, so later calls to the forwarding methods become
            // no-ops.
            IxnodorSpy.ixnodorSpy = null;
        }
    }
}
