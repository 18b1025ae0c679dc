package com.ixnodor.agent.common.natives;

/**
 * Every method ignores its arguments and returns at once, so using this class silences all trace
 * native calls. Methods with a result answer false or 0.
 */
public class TraceNativeDummy implements TraceNativeInterface{

    @Override
    public void initAgent() {}

    @Override
    public void asynFuseState(boolean fuseState) {}

    @Override
    public int asynSendFuseState() {
        return 0;
    }

    @Override
    public void setAgentID(long agentId) {}

    @Override
    public void setHostID(long hostId) {}

    @Override
    public void setAccountID(long accountId) {}

    @Override
    public void setAppInfo(String appName, long appId) {}

    @Override
    public void setSampling(long sampling) {}

    @Override
    public boolean setNodeEnter(byte[] traceId, byte[] spanId, int callParam, int nodeType, int appId, int instanceId, int pid, int threadId) {
        return false;
    }

    @Override
    public void setNodeReturn(byte[] traceId, byte[] spanId, int nodeType, int calledTimeMax, int errCount, int slowCount, int respCode) {}

    @Override
    public void setNodeException(String exceptionName, long exceptionNameLength, String exceptionInfo, long exceptionInfoLength) {}

    @Override
    public void setTaskInfo(long type, String taskName, String traceId, String method, long taskValue, String firstExtra, String secondExtra, String thirdExtra) {}
}
