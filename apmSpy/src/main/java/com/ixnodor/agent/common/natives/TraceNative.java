/*
 * Sends the agent's trace calls to a native library through JNI: start-up, identity setters,
 * sampling, the two asyn fuse-state calls, node enter, return and exception reports, and task
 * records. Every method is native, so the class keeps no state, and each call fails with
 * UnsatisfiedLinkError if the library is not linked. Only setNodeEnter and asynSendFuseState
 * return values, and native code produces both.
 */
package com.ixnodor.agent.common.natives;

public class TraceNative implements TraceNativeInterface{

    @Override
    public native void initAgent();

    @Override
    public native void asynFuseState(boolean fuseState);

    @Override
    public native int asynSendFuseState();

    @Override
    public native void setAgentID(long agentId);

    @Override
    public native void setHostID(long hostId);

    @Override
    public native void setAccountID(long accountId);

    @Override
    public native void setAppInfo(String name, long appId);

    @Override
    public native void setSampling(long samping);

    @Override
    public native boolean setNodeEnter(byte[] traceId, byte[] parentId, int startTime, int callType, int appId, int instanceId, int pid, int threadId);

    @Override
    public native void setNodeReturn(byte[] traceId, byte[] parentId, int calledTimeSum, int calledTimeMax, int errCount, int slowCount, int respCode);

    /**
     * Each string comes with a separate length that the Java side does not check against the
     * string.
     */
    @Override
    public native void setNodeException(String exceptionInfo, long exceptionInfoLength, String log, long logLength);

    @Override
    public native void setTaskInfo(long type, String traceId, String method, String taskName, long taskValue, String firstExtra, String secondExtra, String thirdExtra);

}
