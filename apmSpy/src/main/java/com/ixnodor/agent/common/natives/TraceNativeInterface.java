/*
 * Declares the trace calls the agent makes: setup and identity setters, sampling, the asyn
 * fuse-state pair, per-node enter, return and exception reports with ids as raw byte arrays, and
 * task records. TraceNative implements it.
 */
package com.ixnodor.agent.common.natives;

public interface TraceNativeInterface {

    //初始化Agent
    void initAgent();
    void asynFuseState(boolean fuseState);
    int asynSendFuseState();

    void setAgentID(long agentId);
    void setHostID(long hostId);
    void setAccountID(long accountId);
    void setAppInfo(String appName, long appId);
    void setSampling(long sampling);

    /**
     * The boolean comes from the implementation; the ids are passed as the caller's byte arrays,
     * with no length or format check here.
     */
    boolean setNodeEnter(byte[] traceId, byte[] spanId, int callParam, int nodeType, int appId, int instanceId, int pid, int threadId); // 设置节点开始调用

    void setNodeReturn(byte[] traceId, byte[] spanId, int nodeType, int calledTimeMax, int errCount, int slowCount, int respCode);
    void setNodeException(String exceptionName, long exceptionNameLength, String exceptionInfo, long exceptionInfoLength);
    void setTaskInfo(long type, String taskName, String traceId, String method, long taskValue, String firstExtra, String secondExtra, String thirdExtra);


}
